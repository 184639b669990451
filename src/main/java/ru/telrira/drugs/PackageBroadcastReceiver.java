/*
 * Refreshes subscriptions right away when the system reports that this app's package was replaced;
 * every received intent is logged.
 */
package ru.telrira.drugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ads.SubscriptionManager;

public class PackageBroadcastReceiver extends BroadcastReceiver {
    private final String tag = "PkgBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(tag, "Subscriptions onReceive intent - "+ intent + "; action - " + intent.getAction());

        try {
            // The action is null-checked before it is compared to the package-replaced action;
            // when SubscriptionManager's instance is null, the refresh is skipped and only logged.
            if (intent.getAction() != null && intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                // This is our package.
                if (SubscriptionManager.getInstance() != null) {

                    Log.d(tag, "Subscriptions ok");
                    SubscriptionManager.getInstance().refreshNow();

                } else {
                    Log.d(tag, "Subscriptions not ok");
                }
            }
        }catch (Exception e)
        {
            // Any exception is printed instead of propagating out of onReceive.
            e.printStackTrace();
        }
    }


}
