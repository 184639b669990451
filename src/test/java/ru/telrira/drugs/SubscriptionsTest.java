/*
 * Tests the subscription overlay, purchases, the free trial, premium status and ads through the
 * real MainActivity views and the SubscriptionManager, BillingDataSource, AdManager and
 * FreeTrialManager singletons. Purchases go straight into SubscriptionManager.onPurchasesUpdated
 * through buy. Results are read back from view visibility, adapter item counts and log lines, with
 * Screens.idle or waitFor letting the main looper run between steps. Some tests start no activity
 * and use only the singletons. tearDown resets them after every test, so premium and trial state
 * start afresh.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.FreeTrialManager;
import app.ads.SubscriptionManager;
import app.drugdetail.AtcGroupView;
import app.drugdetail.DrugFormView2;
import app.drugdetail.DrugListWithAdsView;
import app.drugdetail.MainBottomBarLayout;
import app.drugdetail.SearchStackLayout;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.utils.billing.BillingDataSource;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.ThirdPartyAdView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // tall, so a form page lays out its ATC link
public class SubscriptionsTest {

    /**
     * These only change while counter is added as a listener. Each test compares with a value read
     * just before its step, so earlier answers don't count.
     */
    private int skuAnswers, purchaseAnswers;
    private final SubscriptionManager.SubscriptionListener counter = new SubscriptionManager.SubscriptionListener() {
        public void onSkuDetailsLoaded(int code, List<SkuDetails> details) { skuAnswers++; }
        public void onPurchasesChanged() { purchaseAnswers++; }
    };

    @After
    public void tearDown() throws Exception {
        // Runs even for tests that start no activity, so singletons made there by getInstance are
        // cleared as well.
        Screens.reset();
    }

    /**
     * The overlay is opened twice: from the settings self-ad and from the first row of an ATC
     * group list. Both times, closing it leaves the screen below in place. The premium section
     * reaches its error state with retry on its own and offers no trial.
     */
    @Test
    public void overlayOpensFromSelfAdAndPremiumSectionShowsErrorRetriesAndCloses() {
        MainActivity a = Screens.start();
        View selfAd = selfAd(a);
        selfAd.performClick();
        SubscriptionsView v = overlay(a);
        Screens.waitFor(() -> shown(v, R.id.error_view) && shown(v, R.id.retry_button));
        assertFalse(shown(v, R.id.enable_free_trial_button));
        v.findViewById(R.id.retry_button).performClick();
        // Read before any idling: right after the click, retry shows the progress bar, and the
        // error comes back once the looper runs.
        assertTrue(shown(v, R.id.progress_bar_view));
        Screens.waitFor(() -> shown(v, R.id.error_view));
        close(v);
        assertTrue(Screens.find(decor(a), SubscriptionsView.class).isEmpty());
        assertTrue(selfAd.isShown());

        RecyclerView list = openAtcGroup(a);
        // The first row of the group's list opens the same overlay. Afterwards the list is still
        // attached, so closing removes only the overlay.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        close(overlay(a));
        assertTrue(Screens.find(decor(a), SubscriptionsView.class).isEmpty());
        assertTrue(list.isAttachedToWindow());
    }

    /**
     * The full purchase path: product details fill the monthly button, a tap records the pending
     * SKU and logs the billing launch, and a reported purchase must turn premium on, close the
     * overlay, hide the self-ad and take the list from 5 to 4 items.
     */
    @Test
    public void buyingReachesBillingAndAPurchaseTurnsPremiumOnHidesAdsAndReloadsLists() throws Exception {
        MainActivity a = Screens.start();
        RecyclerView list = openAtcGroup(a);
        assertEquals(5, list.getAdapter().getItemCount());
        View selfAd = selfAd(a);
        selfAd.performClick();
        SubscriptionsView v = overlay(a);
        Screens.waitFor(() -> shown(v, R.id.error_view));
        SubscriptionManager sm = SubscriptionManager.getInstance();
        // A product answer fed by hand, with response code 0 (the billing library's OK) and one
        // SKU parsed from JSON. The overlay builds the monthly button's text from its price.
        sm.onSkuDetailsResponse(0, Collections.singletonList(new SkuDetails(
                "{\"productId\":\"plus_2021.01\",\"type\":\"subs\",\"price\":\"99 ₽\"}")));
        Screens.idle(100);
        TextView monthly = v.findViewById(R.id.button_monthly);
        assertEquals("99 ₽ / Месяц", monthly.getText().toString());
        monthly.performClick();
        assertEquals("plus_2021.01", sm.pendingSku);
        // Matched by prefix, so whatever the log adds after the colon does not matter.
        assertTrue(logged("BillingDataSource", "launchBillingFlow plus_2021.01: "));

        buy("plus_2021.01", "GPA.1234-5678-9012-34567", "token");
        assertTrue(sm.hasPremium());
        assertTrue(Screens.find(decor(a), SubscriptionsView.class).isEmpty());
        assertEquals(View.GONE, selfAd.getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /**
     * Turning isEnabled on in the ft_config document must bring up the trial button. Pressing it
     * grants premium without a purchase, with the same effects on the overlay, the self-ad and the
     * list as a purchase.
     */
    @Test
    public void freeTrialFromFtConfigIsOfferedAndGivesPremium() {
        MainActivity a = Screens.start();
        // The write is not awaited; the waitFor below polls until the overlay reflects it.
        FirebaseFirestore.getInstance().collection("ft_config").document("ft_config") // the stand-in's seed has it off
                .set(Collections.singletonMap("isEnabled", true));
        View selfAd = selfAd(a);
        selfAd.performClick();
        SubscriptionsView v = overlay(a);
        Screens.waitFor(() -> shown(v, R.id.enable_free_trial_button));
        assertFalse(SubscriptionManager.getInstance().hasPremium());
        v.findViewById(R.id.enable_free_trial_button).performClick();
        Screens.idle(400);
        assertTrue(SubscriptionManager.getInstance().hasPremium());
        assertTrue(Screens.find(decor(a), SubscriptionsView.class).isEmpty());
        assertEquals(View.GONE, selfAd.getVisibility());
        assertEquals(4, openAtcGroup(a).getAdapter().getItemCount());
    }

    /**
     * Once AdManager has a profile, a drug page is opened and its list scrolled to the end until a
     * third-party ad row is bound. The ad's headline, its image, a logged native-ad failure, and
     * its button opening the profile's link are then checked.
     */
    @Test
    public void drugPageReservesItsAdSlotAsksYandexAndShowsTheThirdPartyProfile() {
        MainActivity a = Screens.start();
        Screens.waitFor(() -> AdManager.getInstance().adProfile != null);
        Screens.find(decor(a), SearchStackLayout.class).get(0).showDrug(-1, "d_celaprofen");
        Screens.waitFor(() -> {
            // Scrolling to the last position each round makes the RecyclerView bind its bottom
            // rows. A ThirdPartyAdView is only in the tree once its row is bound.
            RecyclerView rv = Screens.find(Screens.find(decor(a), DrugFormView2.class).get(0), RecyclerView.class).get(0);
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            return !Screens.find(rv, ThirdPartyAdView.class).isEmpty();
        });
        ThirdPartyAdView ad = Screens.find(decor(a), ThirdPartyAdView.class).get(0);
        assertEquals("Справочник лекарств: тестовое объявление",
                ((TextView) ad.findViewById(R.id.headline_view)).getText().toString());
        Screens.waitFor(() -> ((ImageView) ad.findViewById(R.id.image)).getDrawable() != null);
        assertTrue(logged("yandex", "native.onAdFailedToLoad"));
        ad.findViewById(R.id.button).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/", opened.getDataString());
    }

    /**
     * Three bytes that are not an image are written under the profile's image name, and the app
     * starts offline. The ad profile is then set, emptied during a pending download and set again
     * while connectivity is toggled. The test passes once AdManager names the image, which means
     * it was fetched again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
    public void adImageIsFetchedAgainAfterABadFileAndAfterTheProfileWentDuringItsDownload() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("ads"), "local_demo.png").toPath(), new byte[]{1, 2, 3});
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the app sees itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Screens.start(); // offline, so no profile yet; the screen sets the density the image is scaled to
        DocumentReference config = FirebaseFirestore.getInstance().collection("config").document("ad.ru.telrira.drugs.lite");
        config.set(Collections.singletonMap("ad_profile", "local_demo"));
        FirebaseFirestore.getInstance().collection("ad_profile").document("local_demo").set(Collections.singletonMap("image", "local_demo.png"));
        AdManager ads = AdManager.getInstance();
        ads.getAdProfile(); // as an ad view asks for it: the bad file does not decode
        Screens.idle(300);
        ads.getAdProfile(); // the image is downloaded again, once online
        Screens.idle(300);
        config.set(Collections.singletonMap("ad_profile", ""));
        ads.getAdProfile(); // the profile goes while the download waits
        Screens.idle(300);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online with the profile empty, 1500 ms lets the waiting download run or be dropped
        // before the profile returns.
        Screens.idle(1500);
        config.set(Collections.singletonMap("ad_profile", "local_demo"));
        ads.getAdProfile();
        Screens.waitFor(() -> "local_demo.png".equals(ads.adImageName));
    }

    /**
     * A package-replaced broadcast must make SubscriptionManager report a purchases change exactly
     * once more. Premium from the earlier buy is still on after that refresh.
     */
    @Test
    public void appReplacedRefreshesPurchasesAndAFailedAnswerKeepsWhatIsOwned() throws Exception {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        sm.addListener(counter);
        buy("pro_year", "GPA.1", "token");
        int before = purchaseAnswers;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Screens.idle(100);
        assertEquals(before + 1, purchaseAnswers);
        assertTrue(sm.hasPremium());
    }

    @Test
    public void premiumComesOnlyFromKnownSkusAndDecidesAds() throws Exception {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        buy("other_app_sku", "GPA.2", "token");
        assertFalse(sm.hasPremium());
        assertTrue(AdConfig.shouldShowAds());
        buy("pro_monthly049", "GPA.3", "token");
        assertTrue(sm.hasPremium());
        assertFalse(AdConfig.shouldShowAds());
        buy("lifetime_2020.10", "GPA.4", "token");
        assertTrue(sm.hasPremium());
    }

    @Test
    public void fakeOrderIdWithdrawsPremiumEvenWithTheTrialAndForGood() throws Exception {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        // An order id of this digits-dot-digits shape withdraws premium. Neither a trial enabled
        // afterwards nor a later purchase with a GPA order id brings premium back.
        buy("pro_year", "1234567890123456789.1234567890123456", "token");
        assertFalse(sm.hasPremium());
        FreeTrialManager.INSTANCE.enabled = true;
        assertFalse(sm.hasPremium());
        buy("pro_year", "GPA.5", "token");
        assertFalse(sm.hasPremium());
    }

    @Test
    public void premiumWithEmptyTokenAndOrderWithholdsTheGroupsDrugs() throws Exception {
        MainActivity a = Screens.start();
        buy("pro_year", "GPA.6", "token");
        assertEquals(4, openAtcGroup(a).getAdapter().getItemCount());
        buy("pro_year", "", "");
        assertNull(openAtcGroup(a).getAdapter());
    }

    @Test
    public void reopeningAnAtcGroupShowsOneAdRow() {
        MainActivity a = Screens.start();
        assertEquals(5, openAtcGroup(a).getAdapter().getItemCount());
        assertEquals(5, openAtcGroup(a).getAdapter().getItemCount());
    }

    /**
     * A successful purchase update in BillingDataSource must bring SubscriptionManager's listener
     * exactly one more SKU answer. The reported purchase itself must not grant premium.
     */
    @Test
    public void aPurchaseFromTheBillingFlowHasThePurchasesReadAgain() throws Exception {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        sm.addListener(counter);
        // Lets the startup answers arrive first, so only the update's answer is compared.
        Screens.idle(100);
        int before = skuAnswers;
        BillingDataSource.getInstance(null, null, null, null).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), purchases("plus_2021.01", "GPA.7", "token"));
        Screens.idle(100);
        assertEquals(before + 1, skuAnswers);
        assertFalse(sm.hasPremium());
    }

    /**
     * One Purchase with purchaseState 0 and a fixed signature. The fields are joined into JSON
     * without escaping, so sku, orderId and token must not contain quotes or backslashes.
     */
    private static ArrayList<Purchase> purchases(String sku, String orderId, String token) throws Exception {
        ArrayList<Purchase> list = new ArrayList<>();
        list.add(new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "signature"));
        return list;
    }

    /** What BillingDataSource hands on when the store reports a purchase. */
    private static void buy(String sku, String orderId, String token) throws Exception {
        SubscriptionManager.getInstance().onPurchasesUpdated(purchases(sku, orderId, token), false);
        Screens.idle(400);
    }

    private static View decor(MainActivity a) { return a.getWindow().getDecorView(); }

    /**
     * The id must exist under root, or getVisibility throws. Only the view's own visibility is
     * read, not its ancestors'.
     */
    private static boolean shown(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }

    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    /** Opens the settings tab and returns its self-ad. */
    private static View selfAd(MainActivity a) {
        MainBottomBarLayout bar = Screens.find(decor(a), MainBottomBarLayout.class).get(0);
        bar.getShowSettingsImageView().performClick();
        for (TextView t : Screens.find(bar.getSettingsView(), TextView.class)) {
            // Found by its exact label. The label's parent is the view that the tests click.
            if (t.getText().toString().equals("Отключите рекламу")) return (View) t.getParent();
        }
        throw new AssertionError("no self-ad in settings");
    }

    private static SubscriptionsView overlay(MainActivity a) {
        // 400 ms for the overlay to be added, then exactly one is required, so a duplicate overlay
        // fails the test.
        Screens.idle(400);
        List<SubscriptionsView> found = Screens.find(decor(a), SubscriptionsView.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void close(SubscriptionsView v) {
        // The toolbar's first ImageButton is used as its close button.
        Screens.find(v.findViewById(R.id.toolbar), ImageButton.class).get(0).performClick();
        Screens.idle(100);
    }

    /** The drug's tablets form (as a search hit opens the drug), then its ATC link to M01AX (3 drugs): the group's list. */
    private static RecyclerView openAtcGroup(MainActivity a) {
        Screens.find(decor(a), SearchStackLayout.class).get(0).showDrug(-1, "d_celaprofen");
        Screens.idle(400);
        List<DrugFormView2> pages = Screens.find(decor(a), DrugFormView2.class);
        // Several pages can be stacked; the last one in tree order is taken as the newest.
        DrugFormView2 page = pages.get(pages.size() - 1);
        Screens.tap(page, "таблетки");
        Screens.tap(page, "M01AX Прочие нестероидные средства");
        List<AtcGroupView> groups = Screens.find(decor(a), AtcGroupView.class);
        assertEquals(1, groups.size());
        RecyclerView rv = Screens.find(Screens.find(groups.get(0), DrugListWithAdsView.class).get(0), RecyclerView.class).get(0);
        // Ends on a null adapter (drugs withheld) or on more than one item. A single item is
        // treated as not yet loaded.
        Screens.waitFor(() -> rv.getAdapter() == null || rv.getAdapter().getItemCount() > 1);
        return rv;
    }
}
