// Stand-in for com.google.firebase:firebase-firestore's FirebaseFirestoreSettings (not served here):
// holds the two options the app sets; the in-memory stand-in store (see FirebaseFirestore) does not use them.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final long CACHE_SIZE_UNLIMITED = -1;

    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = 100 * 1024 * 1024;

        public Builder setPersistenceEnabled(boolean value) {
            persistenceEnabled = value;
            return this;
        }

        public Builder setCacheSizeBytes(long value) {
            // Any value is stored here, unlike Firestore, which throws IllegalArgumentException
            // for a size below 1 MB other than CACHE_SIZE_UNLIMITED.
            cacheSizeBytes = value;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
