/*
 * Opens an SQLCipher helper over a scratch database file and hands the paths of two versioned
 * database files to a native library. The constructor first deletes the scratch file, so the
 * superclass is given the path of a file that will be created fresh. It then stores the context
 * and passes the drugs and prices paths, both built for version 280, to the native call. The
 * static path helpers turn a version number into a file name under the app's database directory. A
 * private routine logs an error message and stores it, with collected statistics, as a document in
 * a Firestore collection.
 */
package ru.telrira.drugs.datamodel.drugsdb;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import app.ads.AnalyticsLogger2;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class DrugsOpenHelper extends SQLiteOpenHelper {

    private Context appContext;
    DrugsOpenHelper(Context context, String key)
    {
        // The helper's own database is the scratch file, not the versioned drugs or prices files,
        // and the schema version passed in is 280.
        super(context, deleteTempDbAndGetPath(context, 280), null, 280);
        // This must run before the native call below, because getContext() returns this field and
        // would be null otherwise.
        appContext = context;
        Log.d("drugs_jni1","isDebuggerConnected: " + Debug.isDebuggerConnected() + " ");
        // Here version 280 gives drugs_280.db and drugs_p_280.db under the database directory. The
        // returned string is not kept.
        stringFromJNI(getDrugsDbPath(getContext(), 280), getPricesDbPath(getContext(), 280));

    }
    static {
        // The library is loaded when the class is initialized, so it is in place before any
        // constructor reaches the native call.
        System.loadLibrary("native-lib");
    }
    public native String stringFromJNI(String drugs_path, String prices_path);

    private void reportException(String exceptionMes)
    {
        Log.e("error", "ex \n===============================================\n===============================================\n" + exceptionMes + "\n===============================================\n===============================================");

        // push().getKey() creates a unique key on the device. It is used only as the Firestore
        // document id.
        final String token = FirebaseDatabase.getInstance().getReference().push().getKey();

        String data = exceptionMes;

        final Map<String, Object> docData = new HashMap<>();

        String info = new Gson().toJson(AnalyticsLogger2.buildStatInfo(true));

        // The message is stored with the prefix "EXCEPTION ", and the info field holds the
        // statistics object serialized to JSON with Gson.
        docData.put("email", "");
        docData.put("message", "EXCEPTION " + data);
        docData.put("info", info);

        // The write runs asynchronously, so the method returns before either listener is called.
        // Success or failure is only logged.
        FirebaseFirestore.getInstance()
                .collection("feedback")
                .document(token)
                .set(docData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("===", "DocumentSnapshot successfully written! " + token);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("===", "Error writing document", e);
                    }
                });
    }

    private Context getContext()
    {
        return appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DrugsList", "DrugsOpenHelper onUpgrade");
    }

    /**
     * For example, version 280 gives <database dir>/drugs_p_280.db. Only the path is built; the
     * file's existence is not checked.
     */
    public static String getPricesDbPath(Context appContext, int version) {
        String path = appContext.getDatabasePath("drugs_p_" + String.valueOf(version) + ".db").getAbsolutePath();
        return path;
    }

    /**
     * For example, version 280 gives <database dir>/drugs_280.db.
     */
    public static String getDrugsDbPath(Context appContext, int version) {
        String path = appContext.getDatabasePath("drugs_" + String.valueOf(version) + ".db").getAbsolutePath();
        return path;
    }

    public static String deleteTempDbAndGetPath(Context appContext, int version) {
        try {
            // File.delete() returns false when the file is missing. The catch swallows exceptions
            // such as a SecurityException, so the path is returned whether or not the delete
            // worked.
            appContext.getDatabasePath("drugs_" + "d" + ".db").delete();
        } catch (Exception ex) {

        }
        String path = appContext.getDatabasePath("drugs_" + "d" + ".db").getAbsolutePath();
        return path;
    }

}
