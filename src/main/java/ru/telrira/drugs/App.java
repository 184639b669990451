/*
 * Performs app-wide startup only in the main process, which isMainProcess detects by matching this
 * pid's process name against the package name. Firebase and the ads SDK start, and startTime is
 * stamped, before super.onCreate. After that, settings, logging, the background data thread,
 * caches, subscriptions, Firestore caching, token sync and a network receiver are set up in order.
 * Static fields share the start time, the billing key and a weak instance reference with other
 * classes.
 */
package ru.telrira.drugs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.notify.AppSettings;
import app.notify.InstructionCache;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.messaging.FirebaseMessaging;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.DrugsDataThread;
import app.ads.LogWriter;
import app.ads.SubscriptionManager;

import app.imageloader.ImageLoader;

import java.lang.ref.WeakReference;

import androidx.multidex.MultiDex;
import ads.AdViewFactory;
import network.NetworkChangeReceiver;

public class App extends Application {

    /**
     * Wall-clock millis set at main-process start; it stays 0 in other processes.
     */
    public static long startTime;

    /**
     * Billing public key handed to SubscriptionManager.init; onCreate may replace it before that
     * call when the alternative-key setting is on.
     */
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjiLh4+eKcuxqs9B7Vk4T8eh/Gsy+9JNyUOEeh4LJUazyJO4nqMah3yE9SA4c+gJw4iJg1NiR9FbrMbd7VAMjSaOShlWOqavxRhq/U5laE5GMJr5c/USOoO16au+gOzNhdF+8q1ByRg7lrrdBGec31uGoPwyyG6yYq72EZUEQspXKOKmUKV6BHFuUxlIomG0vwS/AdvB4vcyEK3IjEcKzBKyfYeBRcViNP6zJV63Ie62uOustPwAJ1L7i4fJkXa5w7XYN5fr7AI6hHFc/Z2WIFexqcFPrurU/3LVeJ8f3vk+9gurJgooimwiVca0Zou4po6zGeFHtRUBwJSiMH9JmwwIDAQAB";

    /**
     * Set only in main-process onCreate; FbMessagingService dereferences it to reach
     * backgroundSync.
     */
    public static WeakReference<App> instanceRef;
    private NetworkChangeReceiver networkReceiver;
    public DrugsDataThread backgroundSync;

    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // Reached when no running process matches this pid; isMainProcess then returns false,
        // because equals(null) is false.
        return null;
    }

    private boolean isMainProcess() {
        return this.getPackageName().equals(this.getCurrentProcessName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        if (isMainProcess()) {
            // Firebase init
            FirebaseApp.initializeApp(this);
            MobileAds.initialize(this, new InitializationListener() {
                @Override
                public void onInitializationCompleted() {
                    // Завершение инициализации SDK
                    Log.d("yandex", "SDK initialized");
                }
            });
            Log.d("test", "Subscriptions App.onCreate release_lite");
            startTime = System.currentTimeMillis();
        }

        super.onCreate();

        if (isMainProcess()) {

            AppSettings.init(this.getApplicationContext());
            // AppSettings.init comes before every AppSettings use below; the ad view factory is
            // prepared only when ads are enabled.
            if (AppSettings.isAdsEnabled()) AdViewFactory.init(this);
            instanceRef = new WeakReference<>(this);

            LogWriter.init(this.getApplicationContext());
            LogWriter.getInstance().start();

            // Kept in a field because onTrimMemory and FbMessagingService use it later.
            backgroundSync = new DrugsDataThread(this.getApplicationContext());
            backgroundSync.start();

            AdConfig.init();
            InstructionCache.getInstance(this.getApplicationContext());

            // The key swap must happen before SubscriptionManager.init, which receives
            // App.publicKey's value at the moment of that call.
            if (AppSettings.getInstance().useAlternativeKey()) {
                // Alternative billing public key
                publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgjYvlM9T15VucicWIPbaeomyW8D75+M7FgGJrasuLNmBvZ+3YhLg1AeVhvxWIec55Yy6HHFlHz/xsa5TTF8Lx7MRsJtc8PerHPg3M8nncg7oFqyVNXZagYpC8IupPBFHWCxGXsryQyHkE11Fw9KkP78LCZQ/fxL5yR+/8OWx2QAB9tG1CR4lca2lHt2JAaZzh9S64dpi4jXXLPI4mkPPEG8fsskSsUCad8GXXc5rsqUE6egobcVIAZagmc5qQ7Mje1D//6g7IsJWxF5kn0KNJxCUEw8zMtDVNsjAITkgcWqc9cKuYDCM7XzYZoXIuSmC9ncOYBC+mi1Ihd2lYsTdmwIDAQAB";
            }
            SubscriptionManager.init(this.getApplicationContext(), App.publicKey);

            // Firestore settings
            final FirebaseFirestoreSettings firestoreSettings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(true)
                    .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                    .build();
            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // Applied before syncTokenToServers writes to Firestore below, since Firestore accepts
            // settings only before the instance is first used; persistence with an unlimited cache
            // keeps data available offline.
            firestore.setFirestoreSettings(firestoreSettings);

            // This call and the one after enabling auto-init both write nothing unless a messaging
            // token is already stored in settings.
            FbMessagingService.syncTokenToServers();

            final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.setAutoInitEnabled(true);

            AdManager.getInstance().getAdProfile();

            FbMessagingService.syncTokenToServers();

            networkReceiver = new NetworkChangeReceiver();
            this.registerReceiver(networkReceiver, networkReceiver.getIntentFilter());
        }

    }


    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

        // backgroundSync is created only in the main process, so this guard keeps other processes
        // from touching a null field.
        if(isMainProcess()) {
            try {
                // A failure here is swallowed so that clearing the sync caches still runs.
                ImageLoader.getInstance().clearMemoryAsync();
            } catch (Exception ex) {
            }

            backgroundSync.clearCaches();
        }

    }

}
