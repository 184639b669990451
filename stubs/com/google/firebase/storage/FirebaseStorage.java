// Stand-in for com.google.firebase:firebase-storage (not served here): FirebaseStorage with only the
// members the app calls. The bucket is the folder <seed>/storage, where <seed> is named by the system
// property "firebase.stub.dir" (default "stubs/firebase-data", relative to the working directory):
// the object "/ads_images/a.png" is the file <seed>/storage/ads_images/a.png. Downloads copy the file
// (see FileDownloadTask).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "/");
    }

    File bucketFile(String path) {
        return new File(System.getProperty("firebase.stub.dir", "stubs/firebase-data"), "storage" + path);
    }
}
