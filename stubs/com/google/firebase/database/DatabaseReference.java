// Stand-in for com.google.firebase:firebase-database's DatabaseReference (not served here): a path in the
// stand-in tree (see FirebaseDatabase); push() makes chronological keys like the real push ids.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null || !pathString.matches("[^.#$\\[\\]]*")) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + pathString
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        if (child.isEmpty()) return this;
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    // 8 characters of the time in milliseconds, then 12 random ones.
    public DatabaseReference push() {
        char[] id = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 8; i < 20; i++) id[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return child(new String(id));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        try {
            database.setValue(path, value);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
