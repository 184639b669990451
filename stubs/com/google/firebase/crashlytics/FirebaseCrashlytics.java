// Stand-in for com.google.firebase:firebase-crashlytics (not served here): FirebaseCrashlytics with only
// the member the app calls. Each log message is appended as one line "<time> <message>" to
// <files dir>/firebase-stub/crashlytics.log of the app (the real library also keeps its log in a file,
// sent with the next crash report); a FirebaseApp must be initialised first, as for the real library.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final FirebaseApp app;

    private FirebaseCrashlytics(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseCrashlytics(app);
        }
        return instance;
    }

    public synchronized void log(String message) {
        File file = new File(app.getApplicationContext().getFilesDir(), "firebase-stub/crashlytics.log");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message + "\n");
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Log not stored: " + e);
        }
    }
}
