/*
 * Holds screen size, density and a few derived sizes in static fields that init fills from an
 * activity's display metrics and theme, so any code can read them without a Context. The dp
 * helpers read the stored density, so dpToPx and dp return 0 until init has run. spToPx takes its
 * own Resources and does not depend on init.
 */
package app.notify;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Static screen metrics shared across the app. Every field keeps its default (0, or 1 for theme)
 * until init runs.
 */
public class Dimens {

    public static int theme = 1;
    public static int screenWidth;
    public static int WRAP_WIDTH;
    public static int slideOffset;
    public static int screenHeight;
    public static float density;
    public static int statusBarHeight;
    public static int actionBarHeight;
    public static int toolbarHeight;
    public static int selectableItemBackgroundId;
    public static int selectableBackground;
    public static int itemBackground;

    public static int dpToPx(int size) {
        // Rounds to nearest by adding 0.5 before the cast: density 1.5 and size 3 give 4.5 + 0.5 =
        // 5.0, so 5 pixels.
        return (int) (density * size + 0.5);
    }

    public static int dp(int size) {
        return dpToPx(size);
    }

    public static int getStatusBarHeight(AppCompatActivity activity) {
        int result = 0;
        // Looks up the platform's status bar dimension by name; an id of 0 means it was not found,
        // and the height stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static float spToPx(Resources res, int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    public static int getMinScreenSize() {
        return screenWidth < screenHeight ? screenWidth : screenHeight;
    }

    public static void init(AppCompatActivity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        theme = AppSettings.getMode();

        screenWidth = metrics.widthPixels;
        WRAP_WIDTH = slideOffset = screenWidth;
        screenHeight = metrics.heightPixels;
        density = metrics.density;

        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the final resource id; an
        // unresolved attribute stores 0 instead.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
            selectableItemBackgroundId = typedValue.resourceId;
        } else {
            selectableItemBackgroundId = 0;
        }
        selectableBackground = itemBackground = selectableItemBackgroundId;
        toolbarHeight = actionBarHeight = dpToPx(56);
        statusBarHeight = getStatusBarHeight(activity);
    }

    public static int getAccentColor() {
        return 0xFF0B8043;
    }
}
