/*
 * Wraps one private SharedPreferences file behind a singleton that init creates. It also works out
 * fixed flags at construction: lite from the package name suffix, an installer-package check, and
 * tablet from the screen size class. Many accessors are aliases that return the same stored value
 * or constant, so their names are interchangeable. The static getters go through instance and so
 * depend on init having run. Writes use apply, which updates memory at once and saves to disk in
 * the background.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * The user's settings and the edition's flags, kept in SharedPreferences. init must run first
 * (App.onCreate).
 */
public class AppSettings {

    /**
     * Compared against the stored whats_new_version; raising it makes isWhatsNewNeeded true again,
     * once for each user.
     */
    private static final int VERSION_CODE = 32000783;
    /** Ads come from AdViewFactory instead of the Yandex views. */
    private static final boolean CUSTOM_ADS = false;

    private static AppSettings instance;

    private final SharedPreferences prefs;
    private final boolean lite;
    private final boolean huawei;
    private final boolean tablet;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        lite = context.getPackageName().endsWith(".lite");
        // True only when the installer name the package manager reports equals this string. An
        // install with no recorded installer gives null, and the equals check is then false.
        huawei = "com.huawei.appmarket".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        // The LARGE and XLARGE size classes count as a tablet; a NORMAL phone layout gives false.
        tablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // install_time is written only on the very first construction and kept across later
        // starts, as a decimal string of epoch milliseconds.
        if (!prefs.contains("install_time")) {
            putString("install_time", String.valueOf(System.currentTimeMillis()));
        }
    }

    public static void init(Context context) {
        // Later calls keep the first instance, so the first context passed is the one used.
        if (instance == null) {
            instance = new AppSettings(context);
        }
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static AppSettings preferences() {
        return instance;
    }

    public static AppSettings current() {
        return instance;
    }

    // Stored values

    /** A key never set gives "". */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply returns before the disk write, but a read straight afterwards through the same
        // prefs already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getInstallTime() {
        return getString("install_time");
    }

    // Text size (sp, 12..20) and theme (1 light, 2 dark)

    public static int getTextSize() {
        // 16 when never set. setTextSize stores whatever value it is given.
        return instance.getInt("text_size", 16);
    }

    public static int getFontSize() {
        return getTextSize();
    }

    public static int getBaseTextSize() {
        return getTextSize();
    }

    public static void setTextSize(int size) {
        instance.putInt("text_size", size);
    }

    public static int getTheme() {
        // 1 (light) until a theme has been stored.
        return instance.getInt("default_theme", 1);
    }

    public static int getMode() {
        return getTheme();
    }

    /** Re-reads the stored theme into Dimens.theme. */
    public void refresh() {
        // Dimens.theme is a separate copy of the stored theme, so after a new theme is stored this
        // has to be called before code reading Dimens.theme sees it.
        Dimens.theme = getTheme();
    }

    public void applySettings() {
        refresh();
    }

    public boolean isBoldTitles() {
        return false;
    }

    // First start, onboarding, what's new

    public static boolean isFirstLaunch() {
        // True until markHelloShown stores hello_shown, and nothing here resets it.
        return !instance.getBoolean("hello_shown", false);
    }

    public static void markHelloShown() {
        instance.putBoolean("hello_shown", true);
    }

    public static boolean isOnboardingEnabled() {
        return !instance.getBoolean("onboarding_shown", false);
    }

    public void markOnboardingShown() {
        putBoolean("onboarding_shown", true);
    }

    public static boolean isWhatsNewNeeded() {
        // A missing value reads as 0, so a fresh install and an upgrade from a lower code both get
        // true until markWhatsNewShown stores VERSION_CODE.
        return instance.getInt("whats_new_version", 0) < VERSION_CODE;
    }

    public static void markWhatsNewShown() {
        instance.putInt("whats_new_version", VERSION_CODE);
    }

    // Edition

    public boolean isLite() {
        // This and the four aliases below all return the same package-suffix flag.
        return lite;
    }

    public boolean isLiteLayout() {
        return lite;
    }

    public boolean isAnalogsApp() {
        return lite;
    }

    public boolean isAnalogsEdition() {
        return lite;
    }

    public boolean isAnalogsMode() {
        return lite;
    }

    public boolean isAtcHidden() {
        return false;
    }

    public static boolean isCompactMode() {
        return false;
    }

    public static boolean isHuawei() {
        return instance.huawei;
    }

    public static boolean isTablet() {
        return instance.tablet;
    }

    public boolean useAlternativeKey() {
        return false;
    }

    public boolean isAnalyticsEnabled() {
        return true;
    }

    // Ads

    public static boolean isAdFree() {
        return false;
    }

    public static boolean isAdsEnabled() {
        // Every ad switch returns the compile-time constant CUSTOM_ADS, so each of them returns
        // false.
        return CUSTOM_ADS;
    }

    public static boolean isStubAds() {
        return CUSTOM_ADS;
    }

    public static boolean useAdViewFactory() {
        return CUSTOM_ADS;
    }

    public static boolean useCustomAds() {
        return CUSTOM_ADS;
    }

    public static boolean isAltLayout() {
        return CUSTOM_ADS;
    }

    public static boolean isSelfAdEnabled() {
        return CUSTOM_ADS;
    }
}
