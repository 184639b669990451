/*
 * Writes usage and analytics records to the Firebase Realtime Database and Firestore, each under a
 * path built from the current date, the build label "release_lite", the subscription state and the
 * caller's data. buildStatInfo assembles the shared device and plan snapshot from
 * SubscriptionManager and AppSettings, so SubscriptionManager.init must have run first, or
 * getInstance returns null and these methods throw. Every path segment taken from data goes
 * through sanitizeKey, because the Realtime Database rejects keys containing certain characters.
 * The instruction logs share one random key stored in AppSettings, so repeated reports for the
 * same drug from one install land on the same node and replace each other.
 */
package app.ads;

import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.notify.AppSettings;
import ru.telrira.drugs.model.StatInfo;

public class AnalyticsLogger2 {

    /**
     * Formats the current local time in English with a year-first date, a 24-hour clock and both a
     * short and a long zone name; if that formatter throws, the fallback is the full date style,
     * which has no time of day.
     */
    public static String formatTimestamp() {
        Calendar now = Calendar.getInstance();
        String date = "";

        try {
            date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z zzzzz", Locale.ENGLISH).format(now.getTime());
        } catch (Exception e) {
            date = DateFormat.getDateInstance(DateFormat.FULL, Locale.ENGLISH).format(now.getTime());
        }
        return date;
    }

    /**
     * Each call builds a fresh StatInfo from live state, so two calls can differ if purchases
     * changed in between; time is filled only when loadTime is true and otherwise keeps whatever
     * StatInfo starts with.
     */
    public static StatInfo buildStatInfo(boolean loadTime) {
        // Without premium the plan is the literal "free"; with premium it is the summary built by
        // onPurchasesUpdated, where each SKU is appended with a leading comma, so one owned SKU
        // "pro_year" gives ", pro_year".
        String skuSummary = "free";
        if (SubscriptionManager.getInstance().hasPremium()) {
            skuSummary = !TextUtils.isEmpty(SubscriptionManager.getInstance().getSkuSummary()) ?
                    SubscriptionManager.getInstance().getSkuSummary() :
                    SubscriptionManager.getInstance().getSkuSummary();
        }
        StatInfo info = new StatInfo();
        info.isAutoRenewEnabled = SubscriptionManager.getInstance().hasPremium();
        info.isF = SubscriptionManager.getInstance().getHasRealOrder();
        info.plan = skuSummary;
        // Empty until the messaging token has been stored in AppSettings under this name.
        info.token = AppSettings.getInstance().getString("fb_messaging_token");
        info.model = Build.MODEL + " - " + android.os.Build.PRODUCT;
        info.os = Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT;
        info.country = Locale.getDefault().getCountry();
        info.lang = Locale.getDefault().getLanguage();
        if (loadTime) {
            info.time = formatTimestamp();
        }
        return info;
    }



    public static void logGoPremium() {
        logAdsEvent("go_premium");
    }

    /**
     * Adds one snapshot under logs/ads/<year>/<month
     * name>/go_premium/days/<day>/<event>/<language>/<push key>, so both go_premium and no_thanks
     * share the go_premium/days branch and differ only at the event segment. The push key is new
     * on every call, so records accumulate and never overwrite each other.
     */
    private static void logAdsEvent(String event) {
        StatInfo info = buildStatInfo(true);

        // One Calendar supplies year, month and day so that the three segments describe the same
        // moment even across midnight.
        Calendar cal = Calendar.getInstance();
        FirebaseDatabase.getInstance().getReference()
                .child("logs/ads")
                .child(sanitizeKey(String.valueOf(cal.get(Calendar.YEAR))))
                .child(sanitizeKey(new SimpleDateFormat("MMMM", Locale.US).format(cal.getTime())))
                .child("go_premium/days")
                .child(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                .child(sanitizeKey(event))
                .child(sanitizeKey(info.lang))
                .child(FirebaseDatabase.getInstance().getReference().push().getKey())
                .setValue(info);
    }

    public static void logNoThanks() {
        logAdsEvent("no_thanks");
    }

    /**
     * Stores one record per event, install and drug under logs/instructions/<event, or "error"
     * when isError>/release_lite/<src>/<install key>__<drugId>. Nothing is written if the source,
     * drug id, form name or hash is empty or null; the form name is only checked here, never
     * stored.
     */
    public static void logInstructionEvent(String event, String src, String drugId, String formName, String sha1,
                                           String appVersion, String dbVersion, boolean isError, String err) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(drugId) || TextUtils.isEmpty(formName) || TextUtils.isEmpty(sha1)) {
            return;
        }

        // Source "pb", in any letter case, is logged only for errors; its successful events return
        // here without writing.
        if ("pb".equals(src.toLowerCase())) {
            if (!isError) {
                return;
            }
        }

        // The install key is made once from a push key and kept in AppSettings, so every later
        // call, here or in the report methods, reuses the same value.
        String key = AppSettings.getInstance().getString("instructions_log_key");
        if (TextUtils.isEmpty(key)) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            AppSettings.getInstance().putString("instructions_log_key", key);
        }

        Map<String, String> data = new HashMap<>();
        // The drug id and hash are sanitized in the stored values as well, so "a.b/c" is saved as
        // "a_b_c".
        data.put("drug_id", sanitizeKey(drugId));
        data.put("sha1", sanitizeKey(sha1));
        data.put("app_version", appVersion);
        data.put("db_version", dbVersion);
        data.put("source", src);
        data.put("build_type", "release_lite");
        data.put("err", err);

        // An exception while building the path, such as a null event on a non-error call reaching
        // sanitizeKey, is swallowed; the setValue result is never observed, so write failures are
        // not reported either.
        try {
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                    .child("logs/instructions")
                    .child(sanitizeKey(isError ? "error" : event))
                    .child(sanitizeKey("release_lite"))
                    .child(sanitizeKey(src))
                    .child(sanitizeKey(key + "__" + drugId));

            ref.setValue(data);
        } catch (Exception ignore) {
        }
    }

    /**
     * Adds a snapshot under logs/subscriptions/<label>/<event>/<push key>, where the label gains
     * "_f" once an order id has matched SubscriptionManager's order-id pattern, keeping those
     * installs in their own branch.
     */
    public static void logSubscription(String event) {
        String key;
        if (SubscriptionManager.getInstance().getHasRealOrder()) {
            key = "release_lite" + "_f";
        } else {
            key = "release_lite";
        }
        FirebaseDatabase.getInstance().getReference()
                .child("logs/subscriptions")
                .child(sanitizeKey(key))
                .child(sanitizeKey(event))
                .child(FirebaseDatabase.getInstance().getReference().push().getKey())
                .setValue(buildStatInfo(true));
    }



    /**
     * Registers this device's messaging token under the Firestore group
     * notify_about_new_instructions/<tokenSubscribe>, then records the request in the Realtime
     * Database under
     * logs/report_adding_instructions/release_lite/<plan>/data/<tokenSubscribe>__<drugId>___<install
     * key>.
     */
    public static void reportAddingInstructions(String drugId, String drugName, String formName, String tokenSubscribe) {
        String token = AppSettings.getInstance().getString("fb_messaging_token");
        Map<String, Object> data = new HashMap<>();
        // serverTimestamp is a marker that Firestore replaces with its own time when the write is
        // applied, so the stored time does not depend on the device clock.
        data.put("timestamp", FieldValue.serverTimestamp());
        data.put("drug_name", drugName);
        data.put("form_name", formName);
        // Only the later write sits inside try, so exceptions from this Firestore call reach the
        // caller. Before the messaging token is stored there is no document to write.
        if (!TextUtils.isEmpty(token)) {
            FirebaseFirestore.getInstance().collection("notification_tokens_by_groups").
                    document("notify_about_new_instructions")
                    .collection(tokenSubscribe).
                    document(token).set(data);
        }


        String plan = "free";
        if (SubscriptionManager.getInstance().hasPremium()) {
            plan = !TextUtils.isEmpty(SubscriptionManager.getInstance().getSkuSummary()) ?
                    SubscriptionManager.getInstance().getSkuSummary() :
                    SubscriptionManager.getInstance().getSkuSummary();
        }
        // Dots become underscores, so a plan of ", plus_2019.04" turns into ", plus_2019_04".
        final String skuSummary = plan.replace(".","_");

        String key = AppSettings.getInstance().getString("instructions_log_key");
        if (TextUtils.isEmpty(key)) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            AppSettings.getInstance().putString("instructions_log_key", key);
        }

        try {
            StatInfo info = buildStatInfo(true);
            info.drug_id = sanitizeKey(drugId);
            info.instruction_key = sanitizeKey(tokenSubscribe);
            info.drug_name = drugName;
            info.form_name = formName;
            FirebaseDatabase.getInstance().getReference()
                    .child("logs/report_adding_instructions")
                    .child(sanitizeKey("release_lite".replace(".","_")))
                    .child(sanitizeKey(skuSummary))
                    .child("data")
                    .child(sanitizeKey(tokenSubscribe + "__" + drugId + "___" + key))
                    .setValue(info);
        } catch (Exception ignore) {
        }
    }

    /**
     * Follows the same steps as reportAddingInstructions but for PDFs: the Firestore group is
     * notify_about_new_pdf_instructions and the log goes under
     * logs/report_adding_pdf_instructions. The drug, form and group are first added to the
     * Crashlytics log, so they appear with any crash report that follows.
     */
    public static void reportAddingPdfInstructions(String drugId, String drugName, String formName, String tokenSubscribe) {
        String token = AppSettings.getInstance().getString("fb_messaging_token");
        Map<String, Object> data = new HashMap<>();
        data.put("timestamp", FieldValue.serverTimestamp());
        data.put("drug_name", drugName);
        data.put("form_name", formName);
        FirebaseCrashlytics.getInstance().log("drugName - "+drugName+"; formName - "+formName+"; instructionKey - "+tokenSubscribe+"; token - "+token);
        // An empty token skips only the Firestore subscription; the log record below is still
        // written.
        if (!TextUtils.isEmpty(token)) {
            FirebaseFirestore.getInstance().collection("notification_tokens_by_groups").
                    document("notify_about_new_pdf_instructions")
                    .collection(tokenSubscribe).
                    document(token).set(data);
        }

        String plan = "free";
        if (SubscriptionManager.getInstance().hasPremium()) {
            plan = !TextUtils.isEmpty(SubscriptionManager.getInstance().getSkuSummary()) ?
                    SubscriptionManager.getInstance().getSkuSummary() :
                    SubscriptionManager.getInstance().getSkuSummary();
        }
        final String skuSummary = plan.replace(".","_");

        String key = AppSettings.getInstance().getString("instructions_log_key");
        if (TextUtils.isEmpty(key)) {
            key = FirebaseDatabase.getInstance().getReference().push().getKey();
            AppSettings.getInstance().putString("instructions_log_key", key);
        }

        try {
            StatInfo info = buildStatInfo(true);
            info.drug_id = sanitizeKey(drugId);
            info.instruction_key = sanitizeKey(tokenSubscribe);
            info.drug_name = drugName;
            info.form_name = formName;
            FirebaseDatabase.getInstance().getReference()
                    .child("logs/report_adding_pdf_instructions").child(sanitizeKey("release_lite".replace(".","_")))
                    .child(sanitizeKey(skuSummary))
                    .child("data")
                    .child(sanitizeKey(tokenSubscribe + "__" + drugId + "___" + key))
                    .setValue(info);
        } catch (Exception ignore) {
        }
    }



    /**
     * Replaces each of . $ # [ ] and / with an underscore, the characters the Realtime Database
     * does not allow in keys; "a.b$c" becomes "a_b_c". A null argument throws
     * NullPointerException.
     */
    static String sanitizeKey(String key) {
        return key.replace(".", "_")
                .replace("$", "_")
                .replace("#", "_")
                .replace("[", "_")
                .replace("]", "_")
                .replace("/", "_");
    }


}
