/*
 * Keeps incoming push messages in memory and mirrors them as status-bar notifications: one
 * inbox-style group summary under id 1, plus a child notification for each instruction message,
 * keyed by the hash of its instructions key. onMessageReceived parses a data map into a
 * PushMessage, appends it both to a per-type list and to an arrival-ordered list, and reposts
 * everything through showSummary. dismiss takes messages for a key back out of both lists, cancels
 * their notifications and reposts the rest without sound. A single static instance built from the
 * application context holds both lists and one reused summary builder.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.telrira.drugs.MainActivity;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.receiver.InstructionAddedReceiver;

public class InstructionCache {

    private static final String TAG = "d";
    private Context context;
    private String channelId;
    /**
     * Reused for every summary post, so settings made in one call stay on it for the next unless
     * overwritten.
     */
    private NotificationCompat.Builder builder;
    /**
     * All accepted messages in arrival order; showSummary reads it for the badge count and the
     * inbox lines.
     */
    private ArrayList<PushMessage> messages;
    /**
     * The same messages grouped by PushMessage type code; showSummary posts children from it and
     * treats an empty map as nothing to show.
     */
    private HashMap<Integer, ArrayList<PushMessage>> messagesByType;

    private InstructionCache(Context context) {
        // Runs before context is stored, so it uses the parameter; on versions before O it returns
        // early and channelId stays null.
        createChannel(context);
        this.context = context;
        this.messagesByType = new HashMap<>();
        this.messages = new ArrayList<>();
        this.builder = new NotificationCompat.Builder(this.context, this.channelId);
    }

    static InstructionCache instance = null;

    /**
     * Returns null until getInstance has created the instance.
     */
    public static InstructionCache peekInstance() {
        return instance;
    }

    public static InstructionCache getInstance(Context context) {
        if (InstructionCache.instance == null) {
            // The application context is kept rather than the caller's; once the instance exists,
            // later context arguments are ignored.
            InstructionCache.instance = new InstructionCache(context.getApplicationContext());
        }
        return InstructionCache.instance;
    }

    private HashMap<String, Map<String, String>> cache = new HashMap<>();

    private Intent createCancelIntent() {
        Intent intentDismiss = new Intent();
        intentDismiss.setClass(this.context, InstructionAddedReceiver.class);
        intentDismiss.setAction("action_on_cancel");
        return intentDismiss;
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        this.channelId = "new_instructions_channel";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(this.channelId,
                "Уведомление о новых инструкциях",
                NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose id already exists does not add a second one, so this can run
        // each time the instance is built.
        notificationManager.createNotificationChannel(notificationChannel);

    }

    /**
     * Removes one message with this key from each type list and one from the arrival list, then
     * calls itself again for further duplicates with the same key.
     */
    public synchronized void dismiss(String instructionsKey) {

        // Emptied type keys are collected and removed after the loop, because removing from the
        // map while iterating its entry set would throw ConcurrentModificationException.
        ArrayList<Integer> indexesToDelete = new ArrayList<>();
        boolean found = false;
        for (Map.Entry<Integer, ArrayList<PushMessage>> entry : this.messagesByType.entrySet()) {
            ArrayList<PushMessage> msgs = entry.getValue();
            for (PushMessage msg : msgs) {
                // Only instruction and PDF messages can match, so version and service messages are
                // never removed here.
                if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(msg.getType()) ||
                        PushMessage.TYPE_PDF_INSTRUCTION_ADDED.equals(msg.getType())) {
                    if (msg.instructionsKey.equals(instructionsKey)) {
                        msgs.remove(msg);
                        found = true;
                        if (msgs.size() == 0) {
                            indexesToDelete.add(entry.getKey());
                        }
                        // Breaking right after remove stops the for-each before its iterator sees
                        // the changed list; at most one message per type list goes per call.
                        break;
                    }
                }
            }
        }
        for (Integer index : indexesToDelete) {
            this.messagesByType.remove(index);
        }


        for (PushMessage msg : this.messages) {
            if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(msg.getType()) ||
                    PushMessage.TYPE_PDF_INSTRUCTION_ADDED.equals(msg.getType())) {
                if (msg.instructionsKey.equals(instructionsKey)) {
                    // Same single removal and immediate break as above, for the same iterator
                    // reason.
                    this.messages.remove(msg);
                    found = true;
                    break;
                }
            }
        }

        // сразу грохаем уведомления
        int instructionAddedNotificationId = instructionsKey.hashCode();

        // Both notifications for the key (instruction and PDF) are cancelled even when no cached
        // message matched.
        NotificationManagerCompat.from(this.context).cancel(instructionAddedNotificationId);
        // These are the same hashes the two show methods notify under, so whichever child was
        // posted for the key is removed.
        NotificationManagerCompat.from(this.context).cancel((instructionsKey + "_pdf").hashCode());

        if (found) {
            // A key pushed twice is held twice; the copy left would be reposted.
            dismiss(instructionsKey);
            // Each level that found a match reposts after the deeper levels return: a key held
            // twice gives two showSummary(false) calls, and by then the map may be empty, which
            // cancels the summary.
            showSummary(false);
        }
    }

    /**
     * Posts or cancels the group summary under id 1 from the current lists, then reposts a child
     * for each instruction message; sound decides whether this round alerts.
     */
    void showSummary(boolean sound) {
        Intent intent = new Intent(this.context, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every summary post share one PendingIntent
        // to the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With no message of any type left, the group is gone, so the summary is cancelled instead
        // of rebuilt.
        if (this.messagesByType.size() == 0) {
            NotificationManagerCompat.from(this.context).cancel(1);
        } else {
            this.builder.setSmallIcon(R.drawable.ic_new_instructions)
                    .setContentTitle("Справочник лекарств")
                    .setGroupSummary(true)
                    .setColor(0xff1a73e8)
                    .setGroup("cloud_messages").setContentIntent(pendingIntent);

            this.builder.setVibrate(new long[]{0, 0});
            this.builder.setLights(0xff1a73e8, 1000, 1000);

            this.builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

            if (sound) {

                this.builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            } else {
                // отключаем весь звук
                this.builder.setDefaults(0);
                this.builder.setSound(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The summary leaves alerting to its children, and silent children leave it to
                    // the summary, so a quiet repost on O and later makes no sound at all.
                    this.builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                }
            }

            // The badge count is the total number of held messages, not the number of types.
            this.builder.setNumber(this.messages.size());


            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // общий заголовок
            inboxStyle.setBigContentTitle("Справочник лекарств");

            // With 10 messages, lineCount is 7: adding the 8th line makes 8 > 7 and drops the
            // first, so messages 4 to 10 remain; with 7 or fewer, nothing is dropped.
            int lineCount = Math.min(7, this.messages.size());
            ArrayList<String> lines = new ArrayList<>();

            for (int i = 0; i < this.messages.size(); i++) {
                lines.add(this.messages.get(i).getTitle() + ": " + this.messages.get(i).getBody());
                if (lines.size() > lineCount) {
                    lines.remove(0);
                }
            }

            for (int i = 0; i < lines.size(); i++) {
                inboxStyle.addLine(lines.get(i));
            }
            this.builder.setContentText("Новые инструкции");
            inboxStyle.setSummaryText("Новые инструкции");

            this.builder.setStyle(inboxStyle);

            // The fixed id 1 means each call replaces the previous summary.
            NotificationManagerCompat.from(this.context).notify(1, this.builder.build());

            // Children are reposted for every held message, including ones already shown; version
            // and service messages only reach the log here, though they still count in the badge
            // and appear as inbox lines above.
            for (Map.Entry<Integer, ArrayList<PushMessage>> entry : this.messagesByType.entrySet()) {
                ArrayList<PushMessage> msgs = entry.getValue();
                for (PushMessage msg : msgs) {
                    if (PushMessage.TYPE_INSTRUCTION_ADDED.equals(msg.getType())) {
                        showInstructionNotification(msg, sound);
                    } else if (PushMessage.TYPE_PDF_INSTRUCTION_ADDED.equals(msg.getType())) {
                        showPdfNotification(msg, sound);
                    } else {
                        Log.e(TAG, "fb11 invalid code " + msg.getType());
                    }
                }
            }
        }
    }

    /**
     * Posts the child for one PDF message under the hash of the key plus "_pdf", so it can stand
     * beside a plain instruction notification for the same key.
     */
    private void showPdfNotification(PushMessage message, boolean sound) {

        // сгенерить PendingIntent, который будет заупущен при клике по уведомлению
        Intent intent = new Intent();
        intent.putExtra("drug_id", message.drugId);
        intent.putExtra("instructions_v1_key", message.instructionsKey);

        intent.setClass(this.context, InstructionAddedReceiver.class);
        intent.setAction("action_on_click");

        // The tap and delete intents share this request code and extras but differ in action, so
        // the platform keeps them as two separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context,
                (message.instructionsKey + "_pdf").hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        Intent intentDismiss = createCancelIntent();
        intentDismiss.putExtra("drug_id", message.drugId);
        intentDismiss.putExtra("instructions_v1_key", message.instructionsKey);

        // Same group as the summary, so the platform nests this child under id 1.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, this.channelId)
                .setSmallIcon(R.drawable.ic_new_instructions)
                .setGroup("cloud_messages")
                .setColor(0xffff0000)
                .setGroupSummary(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(
                        PendingIntent.getBroadcast(
                                this.context,
                                (message.instructionsKey + "_pdf").hashCode(),
                                intentDismiss,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Without sound, O and later defer alerts to the summary, which is itself silent then;
        // before O, defaults and sound are cleared directly.
        if (!sound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                // отключаем весь звук
                mBuilder.setDefaults(0);
                mBuilder.setSound(null);
            }
        }
        mBuilder.setContentTitle(message.getTitle());

        NotificationManagerCompat.from(this.context).cancel((message.instructionsKey + "_pdf")
                .hashCode());

        Person creationUser = new Person.Builder()
                .setName(message.getTitle())
                .build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(creationUser);
        messagingStyle.setConversationTitle("PDF-инструкция, которую Вы ждали");
        // The single message gets timestamp 0, and the message title doubles as the sender name.
        messagingStyle.addMessage(message.getBody(), 0, creationUser);
        mBuilder.setNumber(1);
        mBuilder.setStyle(messagingStyle);

        NotificationManagerCompat.from(this.context).notify((message.instructionsKey + "_pdf").hashCode(), mBuilder.build());
    }

    /**
     * Same flow as showPdfNotification, but keyed by the bare hash of instructionsKey, with its
     * own color and conversation title; dismiss cancels both ids.
     */
    private void showInstructionNotification(PushMessage message, boolean sound) {
        // сгенерить PendingIntent, который будет заупущен при клике по уведомлению
        Intent intent = new Intent();
        intent.putExtra("drug_id", message.drugId);
        intent.putExtra("instructions_v1_key", message.instructionsKey);

        intent.setClass(this.context, InstructionAddedReceiver.class);
        intent.setAction("action_on_click");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context,
                message.instructionsKey.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        Intent intentDismiss = createCancelIntent();
        intentDismiss.putExtra("drug_id", message.drugId);
        intentDismiss.putExtra("instructions_v1_key", message.instructionsKey);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, this.channelId)
                .setSmallIcon(R.drawable.ic_new_instructions)
                .setGroup("cloud_messages")
                .setColor(0xff1a73e8)
                .setGroupSummary(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(
                        PendingIntent.getBroadcast(
                                this.context,
                                message.instructionsKey.hashCode(),
                                intentDismiss,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (!sound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                // отключаем весь звук
                mBuilder.setDefaults(0);
                mBuilder.setSound(null);
            }
        }
        mBuilder.setContentTitle(message.getTitle());

        NotificationManagerCompat.from(this.context).cancel(message.instructionsKey.hashCode());

        Person creationUser = new Person.Builder()
                .setName(message.getTitle())
                .build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(creationUser);
        messagingStyle.setConversationTitle("Инструкция, которую Вы ждали");
        messagingStyle.addMessage(message.getBody(), 0, creationUser);
        mBuilder.setNumber(1);
        mBuilder.setStyle(messagingStyle);

        NotificationManagerCompat.from(this.context).notify(message.instructionsKey.hashCode(), mBuilder.build());
    }

    /**
     * Entry point for a push data map; maps with an unknown message id, and version info that is
     * not newer, are dropped before anything is stored.
     */
    public void onMessageReceived(Map<String, String> data) {

        // ignore if we don't have data in the message
        if (data == null) {
            Log.d(TAG, "invalid notification data");
            return;
        }
        // PushMessage reads every field from data in its constructor, so the null check above has
        // to come first.
        PushMessage msg = new PushMessage(this.context, data);
        if (PushMessage.TYPE_UNKNOWN.equals(msg.getType())) {
            Log.e(TAG, "fb11 unknown message type " + msg.messageId);
            return;
        }

        // skip version info that is not newer than the installed version code
        if (PushMessage.TYPE_VERSION_INFO.equals(msg.getType())) {
            // A missing or unparsable version_code leaves versionCode at -1, so such a message is
            // skipped; version_code 32000800 is greater and is kept.
            if (32000783 >= msg.versionCode) {
                return;
            }
        }
        // получаем элемент кэша из HashMap
        ArrayList<PushMessage> messages;
        // Type codes are boxed Integers compared by equals in the HashMap, so every message of one
        // type lands in the same list.
        if (this.messagesByType.containsKey(msg.getType())) {
            messages = this.messagesByType.get(msg.getType());
        } else {
            messages = new ArrayList<>();
            this.messagesByType.put(msg.getType(), messages);
        }
        this.messagesByType.put(msg.getType(), messages);
        // Added to both lists here, and dismiss takes it out of both, which keeps the lists in
        // step.
        messages.add(msg);
        this.messages.add(msg);
        // New arrivals alert with sound, unlike the silent repost after dismiss.
        this.showSummary(true);
    }
}
