/*
 * Sends Firebase Analytics events for bookmarks, instruction opens, screen views, third-party ad
 * views and clicks, and user type. Each method fills a Bundle with its own parameters,
 * addCommonParams then appends the messaging token, install time, order id, purchase token and
 * premium state, and the event is logged through the App instance's context. The enabled flag
 * governs only the Logcat echo, and events are sent whatever its value.
 */
package app.ads;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.notify.AppSettings;
import ru.telrira.drugs.App;

public class AnalyticsLogger {

    /**
     * KEY_DRUG and KEY_DRUG_NAME both hold "drug", so either key writes the same bundle entry.
     */
    public static String KEY_DRUG = "drug";
    public static String KEY_DRUG_FORM = "drug_form";
    public static String KEY_FTG = "ftg";
    public static String KEY_ATC = "atc";
    public static String KEY_SUBSCRIPTIONS = "subscriptions";
    public static String KEY_MOLECULE = "molecule";
    public static String KEY_TITLE = "title";
    public static String KEY_SUBTITLE = "subtitle";
    public static String KEY_FROM = "from";
    public static String KEY_GROUP_NAME = "group_name";
    public static String KEY_DRUG_NAME = "drug";
    public static String KEY_FORM = "form";
    public static String KEY_SHA1 = "sha1";
    public static String KEY_SOURCE = "source";
    public static String KEY_PROFILE_ID = "profile_id";
    /**
     * Gates only the Log.d lines, and nothing here changes it from true.
     */
    private static boolean enabled = true;


    public static void logAddBookmarksGroup(String groupName) {
        if (enabled)
            Log.d("analytics", "add_bookmarks_group '"+groupName+"'");
        Bundle bundle = new Bundle();
        bundle.putString(KEY_GROUP_NAME, groupName);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("add_bookmarks_group", bundle);
    }

    public static void logAddToBookmarks(String drugName) {
        if (enabled)
            Log.d("analytics", "add_to_bookmaks '"+drugName+"'");
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DRUG_NAME, drugName);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("add_to_bookmaks", bundle);
    }

    public static void logInstructionOpen(String drugName, String drugForm, String sha1, String source) {
        // A null or empty source becomes "", so the event always carries a string source.
        if (TextUtils.isEmpty(source)) source = "";
        if (enabled)
            Log.d("analytics", "instruction_open '"+drugName+"', '"+drugForm+"', '"+sha1+"', '"+source+"'");
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DRUG_NAME, drugName);
        bundle.putString(KEY_FORM, drugForm);
        bundle.putString(KEY_SHA1, sha1);
        bundle.putString(KEY_SOURCE, source);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("instruction_open", bundle);
    }

    public static void logScreenView(String screenName, String screenClass, String title, String subtitle, String from) {
        if (enabled)
            Log.d("analytics", "screen_view '"+screenName+"', '"+screenClass+"', '"+title+"', '"+subtitle+"', '"+from+"'");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_SUBTITLE, subtitle);
        bundle.putString(KEY_FROM, from);
        addCommonParams(bundle);
        // The event name is built from screenName, for example "search" gives "search_view", and
        // the same name also goes in the SCREEN_NAME parameter.
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent(screenName+"_view", bundle);
    }

    /**
     * Sends the same parameters as logThirdPartyAdView under a different event name, and writes no
     * Logcat line.
     */
    public static void logThirdPartyAdClick(String adProfile, String screen, String title, String subtitle, String from) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_SUBTITLE, subtitle);
        bundle.putString(KEY_FROM, from);
        bundle.putString(KEY_PROFILE_ID, adProfile);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("third_party_ad_click", bundle);
    }

    public static void logThirdPartyAdView(String adProfile, String screen, String title, String subtitle, String from) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_SUBTITLE, subtitle);
        bundle.putString(KEY_FROM, from);
        bundle.putString(KEY_PROFILE_ID, adProfile);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("third_party_ad_view", bundle);
    }

    public static void logUserType(String userType) {
        Bundle bundle = new Bundle();
        bundle.putString("type", userType);
        addCommonParams(bundle);
        FirebaseAnalytics.getInstance(App.instanceRef.get())
                .logEvent("user_type", bundle);
    }

    /**
     * Reads the shared state from AppSettings and SubscriptionManager at call time. The messaging
     * token and the purchase token both pass through truncate.
     */
    private static void addCommonParams(Bundle bundle) {
        bundle.putString("fcm_registration_token", truncate(AppSettings.getInstance().getString("fb_messaging_token")));
        bundle.putString("install_time", AppSettings.getInstance().getInstallTime());
        bundle.putString("order_id", SubscriptionManager.getInstance().orderId);
        bundle.putString("original_json", truncate(SubscriptionManager.getInstance().purchaseToken));
        // The value sent under is_auto_renew_enabled is the result of hasPremium.
        bundle.putBoolean("is_auto_renew_enabled", SubscriptionManager.getInstance().hasPremium());
    }

    /**
     * Caps the length at 100. A 150-character value keeps its first 97 characters plus "...",
     * which gives 100, and a value of 100 or fewer passes unchanged. A null value throws on the
     * length call.
     */
    private static String truncate(String value) {
        if (value.length() > 100) return value.substring(0, 97) + "...";
        return value;
    }

}
