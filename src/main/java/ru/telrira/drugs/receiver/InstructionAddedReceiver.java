/*
 * Handles notification actions for instructions. A click opens the main activity with the drug id.
 * For any action whose intent carries a drug id, the instruction is dismissed from the cache and
 * its removal is reported to background sync.
 */
package ru.telrira.drugs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.notify.InstructionCache;

import ru.telrira.drugs.App;
import ru.telrira.drugs.MainActivity;

public class InstructionAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("action_on_click".equals(intent.getAction())) {

            Intent openIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.putExtra("drug_id", intent.getStringExtra("drug_id"));
            context.startActivity(openIntent);

        } else if("action_on_cancel".equals(intent.getAction())) {
        }

        // Runs after either branch and for any other action. It checks drug_id but passes on
        // instructions_v1_key, so both extras are expected to arrive together.
        if (!TextUtils.isEmpty(intent.getStringExtra("drug_id"))) {
            InstructionCache.getInstance(context).dismiss(intent.getStringExtra("instructions_v1_key"));
            App.instanceRef.get().backgroundSync.reportInstructionRemoval(intent.getStringExtra("instructions_v1_key"));
        }

    }
}
