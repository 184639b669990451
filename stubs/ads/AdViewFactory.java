// Stand-in for the app's AdViewFactory, the alternative (custom) ad network's view factory, which the tree does
// not hold. It loads no ad and reports no fill: the view it hands out is an empty container that never receives
// an ad.
package ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class AdViewFactory {
    private AdViewFactory() {
    }

    /**
     * Nothing to set up: there is no ad network here.
     */
    public static void init(Context context) {
    }

    /**
     * An empty container, so callers can place and size the ad slot; no ad is ever put into it.
     */
    public static View createAdView(Context context) {
        return new FrameLayout(context);
    }

    /**
     * Height of the ad slot in dp (the smallest banner height).
     */
    public static int getAdHeight() {
        return 50;
    }
}
