// Stand-in for com.google.firebase:firebase-firestore (not served here): FirebaseFirestore with only the
// members the app calls. Documents live in memory; a read from the server that finds no written
// document reads the seed file <seed>/firestore/<collection>/<document>.json (a JSON object), where
// <seed> is the folder named by the system property "firebase.stub.dir" (default "stubs/firebase-data",
// relative to the working directory). Writes are kept in memory for the life of the FirebaseApp.
// Source.CACHE serves only documents this instance has written or read from the server (as the real
// offline cache does) and fails otherwise; Source.SERVER fails with "client is offline" while the
// network is disabled or the device has no connected network. Tasks are real play-services Tasks.
package com.google.firebase.firestore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    private final Map<String, Map<String, Object>> written = new HashMap<>();
    // path -> last known data; a present key with a null value is a document known not to exist
    private final Map<String, Map<String, Object>> cache = new HashMap<>();
    private boolean networkEnabled = true;
    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, DocumentReference.checkPath(collectionPath, 1));
    }

    public synchronized Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> enableNetwork() {
        networkEnabled = true;
        return Tasks.forResult(null);
    }

    synchronized Task<DocumentSnapshot> get(String path, Source source) {
        if (source == Source.CACHE) {
            if (!cache.containsKey(path)) {
                return Tasks.forException(new FirebaseException("Failed to get document from cache. (However, this document may exist on the server. Run again without setting source to CACHE to attempt to retrieve the document from the server.)"));
            }
            return Tasks.forResult(new DocumentSnapshot(copy(cache.get(path))));
        }
        if (!networkEnabled || !isOnline()) {
            return Tasks.forException(new FirebaseException("Failed to get document because the client is offline."));
        }
        Map<String, Object> data = written.containsKey(path) ? written.get(path) : readSeed(path);
        cache.put(path, data);
        return Tasks.forResult(new DocumentSnapshot(copy(data)));
    }

    synchronized Task<Void> set(String path, Object data) {
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        Map<String, Object> value = (Map<String, Object>) toPlain(data);
        written.put(path, value);
        cache.put(path, value);
        return Tasks.forResult(null);
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static Map<String, Object> readSeed(String path) {
        File file = new File(System.getProperty("firebase.stub.dir", "stubs/firebase-data"), "firestore/" + path + ".json");
        if (!file.isFile()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return (Map<String, Object>) toPlain(GSON.fromJson(reader, Map.class));
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed document " + file, e);
        }
    }

    private static Map<String, Object> copy(Map<String, Object> data) {
        return data == null ? null : (Map<String, Object>) toPlain(data);
    }

    // Values as Firestore keeps them: maps, lists, strings, numbers, booleans, dates; objects are
    // mapped by their fields; FieldValue.serverTimestamp() becomes the write time.
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof FieldValue) return new Date();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(toPlain(item));
            return list;
        }
        return toPlain(GSON.fromJson(GSON.toJsonTree(value), Map.class));
    }
}
