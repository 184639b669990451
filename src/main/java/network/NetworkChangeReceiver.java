/*
 * Reads the active network on every connectivity broadcast and passes a single connected flag to
 * the app's background sync. getIntentFilter supplies the filter to register this receiver with.
 * showNoNetworkMessage is a separate helper that shows a long toast.
 */
package network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import ru.telrira.drugs.App;

/**
 * Hands every connectivity change to the data thread (DrugsDataThread.setNetworkState), which
 * pauses PDF downloads and tells the screens whether the network is there.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does a network that exists but is not
        // connected yet.
        App.instanceRef.get().backgroundSync.setNetworkState(info != null && info.isConnected());
    }

    public static void showNoNetworkMessage(Activity activity) {
        Toast.makeText(activity, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
    }
}
