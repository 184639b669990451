// Stand-in for com.google.firebase:firebase-firestore's Source (not served here): where a read of the
// stand-in store (see FirebaseFirestore) is served from.
package com.google.firebase.firestore;

/**
 * There is no DEFAULT constant here, unlike Firestore's Source.
 */
public enum Source {
    SERVER,
    CACHE
}
