// Stand-in for com.google.firebase:firebase-database (not served here): FirebaseDatabase with only the
// members the app calls. The tree of written values is kept in memory and, after every write, saved as
// JSON to <files dir>/firebase-stub/database.json of the app (so what was written can be looked at);
// a FirebaseApp must be initialised first, as for the real library.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();
    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private Object root;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // Objects are stored as the tree of their fields; null removes the value.
    synchronized void setValue(String path, Object value) throws IOException {
        root = set(root, path.isEmpty() ? new String[0] : path.split("/"), 0,
                value == null ? null : GSON.fromJson(GSON.toJsonTree(value), Object.class));
        File file = new File(app.getApplicationContext().getFilesDir(), "firebase-stub/database.json");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            GSON.toJson(root == null ? new LinkedHashMap<>() : root, writer);
        }
    }

    private static Object set(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = set(map.get(keys[index]), keys, index + 1, value);
        if (child == null) map.remove(keys[index]); else map.put(keys[index], child);
        return map.isEmpty() ? null : map;
    }
}
