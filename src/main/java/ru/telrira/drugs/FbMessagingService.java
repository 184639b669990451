/*
 * Stores the device's push token and routes incoming data messages. onNewToken saves the token in
 * AppSettings and posts syncTokenToServers, which registers it in Firestore and Realtime Database
 * under paths keyed by the token. App.onCreate also calls the sync, so the token is re-registered
 * on every main-process start. Messages reporting an added instruction go to the App's background
 * sync thread; all other messages go to InstructionCache.
 */
package ru.telrira.drugs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.notify.AppSettings;
import app.notify.InstructionCache;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.ads.AnalyticsLogger2;

import java.util.HashMap;
import java.util.Map;

public class FbMessagingService extends FirebaseMessagingService {

    public static void syncTokenToServers() {
        try {
            final AppSettings appInfo = AppSettings.getInstance();

            final String fbToken = appInfo.getString("fb_messaging_token");

            // With no stored token nothing is written; App.onCreate can reach this before the
            // first onNewToken.
            if(fbToken != null && !fbToken.isEmpty()) {
                //store token!

                Map<String, Object> tokenData = new HashMap<>();
                // Firestore fills in this timestamp on the server at write time, not from the
                // device clock.
                tokenData.put("timestamp", FieldValue.serverTimestamp());

                FirebaseFirestore db = FirebaseFirestore.getInstance();

                // all tokens are stored here
                db.collection("notification_tokens_all")
                        .document(fbToken)
                        .set(tokenData);

                // tokens of anonymous users are stored here
                db.collection("notification_tokens_anonymous")
                        .document(fbToken)
                        .set(tokenData);

                // The Realtime Database mirror uses four children under notification_tokens, each
                // keyed by the token: anonymous and all store true, while info and total store the
                // stat info.
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

                DatabaseReference anonymousRef = firebaseDatabase
                        .getReference()
                        .child("notification_tokens")
                        .child("anonymous")
                        .child(fbToken);
                anonymousRef.setValue(true);

                firebaseDatabase
                        .getReference()
                        .child("notification_tokens")
                        .child("all")
                        .child(fbToken).setValue(true);

                firebaseDatabase
                        .getReference()
                        .child("notification_tokens")
                        .child("info")
                        .child(fbToken).setValue(AnalyticsLogger2.buildStatInfo(false));

                firebaseDatabase
                        .getReference()
                        .child("notification_tokens")
                        .child("total")
                        .child(fbToken).setValue(AnalyticsLogger2.buildStatInfo(false));
            }

        } catch (Exception e) {
            // Only exceptions thrown while building or issuing the writes land here and are
            // logged; the writes complete asynchronously, so their later failures never reach this
            // catch.
            Log.e("FbMessaging", "fb11 " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only instruction_added and pdf_instruction_added go to the sync thread; messages without
        // message_id, or with any other value, go to InstructionCache.
        if (remoteMessage.getData().containsKey("message_id") &&
                (remoteMessage.getData().get("message_id").equals("instruction_added") ||
                remoteMessage.getData().get("message_id").equals("pdf_instruction_added")))
        {
            // Depends on App.instanceRef, which App.onCreate sets in the main process.
            App.instanceRef.get().backgroundSync.updateInstructionMap(remoteMessage.getData());
        } else
            InstructionCache.getInstance(getApplicationContext()).onMessageReceived(remoteMessage.getData());

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Persisted before the sync so that syncTokenToServers reads this token from settings.
        AppSettings.getInstance().putString("fb_messaging_token", token);

        // The sync is posted to the main thread instead of running on the thread that delivers
        // onNewToken.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                FbMessagingService.syncTokenToServers();
            }
        });
    }
}
