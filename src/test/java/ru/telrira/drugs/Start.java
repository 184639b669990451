/*
 * Boots the app from the launch intent its manifest declares, at 360×640 dp and xxhdpi, and gives
 * startup two seconds. It then clicks through the first-start overlays, measures and lays out the
 * decor view, and draws it into a 1080×1920 bitmap saved as PNG. settle alternates real sleeps
 * with looper time, so background threads can post their results.
 */
package ru.telrira.drugs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.view.HelloView;
import ru.telrira.drugs.view.OnBoardingView;
import ru.telrira.drugs.view.WhatsNewView;
import java.io.FileOutputStream;

/**
 * Starts the program as Android does (the Application and the launcher activity named in the manifest) under
 * Robolectric and writes what the screen shows to a PNG: `mvn -q test -Dtest=Start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The connectivity broadcast that a device delivers to the app's receiver as it registers.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Null if the manifest names no launcher activity; getComponent below would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        // A first start shows its overlays over the main screen: go through them as a user does.
        View root = activity.getWindow().getDecorView();
        // Each overlay type is scanned only after the previous clicks, so an overlay shown when an
        // earlier one closes is still found, provided it appears without the looper running.
        for (View overlay : Screens.find(root, OnBoardingView.class)) {
            overlay.findViewById(R.id.button).performClick();
        }
        for (View overlay : Screens.find(root, WhatsNewView.class)) {
            overlay.findViewById(R.id.button).performClick();
        }
        for (View overlay : Screens.find(root, HelloView.class)) {
            overlay.findViewById(R.id.patient).performClick();
            overlay.findViewById(R.id.button).performClick();
        }
        settle();
        // 360×640 dp at xxhdpi's factor of 3 is 1080×1920 px, so the bitmap matches the configured
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreen.png sets the file. Its directory must already exist, or FileOutputStream
        // throws.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    /**
     * Twenty rounds of a 100 ms sleep and 100 ms of looper time: two seconds of each.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
