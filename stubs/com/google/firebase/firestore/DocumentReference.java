// Stand-in for com.google.firebase:firebase-firestore's DocumentReference (not served here): reads and
// writes one document of the in-memory stand-in store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get(Source source) {
        return firestore.get(path, source);
    }

    public Task<Void> set(Object data) {
        return firestore.set(path, data);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, checkPath(path + "/" + collectionPath, 1));
    }

    // Collections have an odd number of path segments, documents an even one; empty segments are
    // not allowed (as Firestore checks them).
    static String checkPath(String path, int parity) {
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        }
        if (segments.length % 2 != parity) {
            throw new IllegalArgumentException("Invalid " + (parity == 0 ? "document" : "collection") + " reference. "
                    + (parity == 0 ? "Document" : "Collection") + " references must have an " + (parity == 0 ? "even" : "odd")
                    + " number of segments, but " + path + " has " + segments.length);
        }
        return path;
    }
}
