// Stand-in for com.google.firebase:firebase-storage's StorageReference (not served here): an object path
// in the stand-in bucket (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        // An empty pathString gives back this same path here, unlike Firebase Storage, which
        // throws IllegalArgumentException.
        return new StorageReference(storage, child.isEmpty() ? path : (path.equals("/") ? "" : path) + "/" + child);
    }

    public String getPath() {
        return path;
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }
}
