/*
 * Drives MainActivity in Robolectric tests. The main looper is advanced in 50 ms steps with short
 * real sleeps, so the data thread can post back, and waitFor repeats that until a condition holds.
 * tap joins waitFor, clickable, text and find to click what a user would click. listens reads the
 * data thread's listener list by reflection. reset clears static singletons, so it must run after
 * each test.
 */
package ru.telrira.drugs;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import app.ads.AdManager;
import app.ads.DrugsDataThread;
import app.ads.FreeTrialManager;
import app.ads.SubscriptionManager;
import app.notify.AppSettings;
import app.notify.InstructionCache;
import ru.telrira.drugs.view.LinkTextView;
import ru.telrira.drugs.utils.billing.BillingDataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: start MainActivity as the launcher does, let the main looper and the data thread run, find views. */
public final class Screens {

    private Screens() {
    }

    /**
     * setup() takes the activity through create, start and resume. The following 300 ms are six
     * looper steps, for work posted during startup.
     */
    public static MainActivity start() {
        connectivityChanged();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return activity;
    }

    /**
     * Clears the singletons a test leaves behind: a new process starts without them, and the next App.onCreate makes
     * them for its own context.
     */
    public static void reset() {
        FirebaseApp.clearInstancesForTest();
        for (Class<?> type : new Class<?>[]{AppSettings.class, InstructionCache.class, SubscriptionManager.class,
                BillingDataSource.class, AdManager.class}) {
            // Each listed class must declare a static field named instance; ReflectionHelpers
            // throws at run time if one is missing.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Replaced rather than nulled: tests read and set FreeTrialManager.INSTANCE directly, so
        // it must exist between tests.
        FreeTrialManager.INSTANCE = new FreeTrialManager();
    }

    /** What the system sends on a connectivity change (and, sticky, to a receiver as it registers). */
    public static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for about ms milliseconds of real and looper time. */
    public static void idle(long ms) {
        // ms is rounded up to whole 50 ms steps: idle(300) takes six steps, idle(120) takes three
        // (150 ms of looper time), and idle(0) takes none.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (the data thread answers through it); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round is one idle(50), which is a 50 ms looper step and a 10 ms sleep, so 1000
        // rounds give about 10 s of real time.
        for (int i = 0; i < 1000; i++) {
            // Checked before any idling, so a condition already true returns at once. tap relies
            // on each check also storing the view it found.
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** Whether the app-wide data thread still calls one of the view's own listener fields. */
    public static boolean listens(View view) {
        List<WeakReference<DrugsDataThread.DrugsListener>> held = ReflectionHelpers.getField(App.instanceRef.get().backgroundSync, "listeners");
        for (Field f : view.getClass().getDeclaredFields()) {
            // Only fields declared on the view's own class with exactly the DrugsListener type are
            // read; inherited fields are not. A listener matches by identity, and a weak reference
            // already cleared gives null, which never matches.
            Object own = f.getType() == DrugsDataThread.DrugsListener.class ? ReflectionHelpers.getField(view, f.getName()) : null;
            if (own != null && held.stream().anyMatch(ref -> ref.get() == own)) {
                return true;
            }
        }
        return false;
    }

    /** Taps what is shown with this text as a finger would: the view or row that takes the click. */
    public static void tap(View root, String text) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = clickable(root, text)) != null);
        found[0].performClick();
        idle(400);
    }

    /**
     * Takes the first shown view, in depth-first order, whose text contains the given text, then
     * climbs toward the root to the first view with a click listener. null keeps tap's waitFor
     * polling.
     */
    private static View clickable(View root, String text) {
        for (View v : find(root, View.class)) {
            if (v.isShown() && text(v) != null && text(v).contains(text)) {
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    // For a direct child of a RecyclerView, every view in that row is tried, the
                    // row itself first, so a listener on a sibling of the label also counts.
                    // Elsewhere only the view itself is tried.
                    List<View> inRow = p.getParent() instanceof RecyclerView ? find(p, View.class) : Collections.singletonList(p);
                    for (View c : inRow) {
                        if (c.hasOnClickListeners()) {
                            return c;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The text a view shows: a TextView's, or a LinkTextView's laid-out text; null for other views. */
    public static String text(View v) {
        // Checked before TextView: a LinkTextView gives its layout's text, or an empty string
        // until it is laid out, so tap keeps waiting for it.
        if (v instanceof LinkTextView) {
            return ((LinkTextView) v).getLayout() == null ? "" : ((LinkTextView) v).getLayout().getText().toString();
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Pre-order walk that includes root and hidden views. isInstance also matches subclasses, so
     * View.class returns every view.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
