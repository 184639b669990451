// Stand-in for com.google.firebase:firebase-firestore's FieldValue (not served here): the server-timestamp
// marker, which the stand-in store (see FirebaseFirestore) replaces by the write time.
package com.google.firebase.firestore;

public class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
