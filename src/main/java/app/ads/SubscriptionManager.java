/*
 * Keeps the app-wide subscription state built from Google Play Billing data supplied by
 * BillingDataSource. init creates the single instance once, and getInstance returns null until
 * then. Purchase lists passed to onPurchasesUpdated rebuild ownedSkus, the SKU summary and the
 * last purchase's token, order id and JSON, while product details passed to onSkuDetailsResponse
 * fill the price and details maps; both then post listener callbacks to the main thread. A Handler
 * asks the billing source to refresh every four hours, and each change in its purchased-SKU
 * LiveData triggers another refresh.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import androidx.lifecycle.MediatorLiveData;
import lb.ServiceConfig;
import ru.telrira.drugs.utils.billing.BillingDataSource;

public class SubscriptionManager {
    /**
     * Passed to BillingDataSource as its first SKU array.
     */
    final static String[] lifetimeSkus = new String[]{
            "lifetime_2019.11",
            "lifetime_2021.01",
            "lifetime_2020.01",
            "lifetime_2020.10"
    };
    /**
     * Passed to BillingDataSource as its second SKU array; the third array is empty.
     */
    final static String[] subscriptionSkus = new String[]{
            "pro_monthly049",
            "pro_year",
            "plus_2018.09",
            "plus_2019.04",
            "plus_2019.09",
            "plus_2021.01",
            "plus_year_2019.11",
            "plus_year_2020.10"
    };
    private static SubscriptionManager instance;
    /**
     * Values from the last purchase processed; with several purchases in one update, earlier ones
     * are overwritten.
     */
    public String purchaseToken = "";
    public String orderId = "";
    public String originalJson = "";

    /**
     * Weak references, so a registered screen can be collected without being removed; cleared
     * entries stay in the list and are skipped when notifying.
     */
    private ArrayList<WeakReference<SubscriptionListener>> listeners = new ArrayList<>();

    /**
     * Matches 19 digits not starting with zero, a dot, then 16 digits; once any processed order id
     * matches, hasRealOrder becomes true, and no code here sets it back.
     */
    Pattern orderIdPattern = Pattern.compile("[1-9][0-9]{18}\\.[0-9]{16}");

    /**
     * Created without a Looper argument, so init must run on a thread that has one, normally the
     * main thread.
     */
    private Handler handler = new Handler();
    /**
     * Each run schedules the next one, so refreshes repeat for the life of the process.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            billingSource.refreshPurchases();
            scheduleRefresh();
        }
    };

    BillingDataSource billingSource = null;

    final MediatorLiveData<Integer> purchaseUpdates = new MediatorLiveData<>();

    final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SubscriptionManager(Context context) {
        Log.d("Subscriptions", "private Subscriptions()");

        billingSource = BillingDataSource.getInstance(
                context,
                lifetimeSkus,
                subscriptionSkus,
                new String[0]);

        this.observePurchases();
        this.scheduleRefresh();
    }

    public static SubscriptionManager getInstance() {
        return instance;
    }

    /**
     * Only the first call has any effect; later calls ignore both the context and the host.
     */
    public static void init(Context context, String host) {
        if (instance == null) {
            ServiceConfig.host = host;
            instance = new SubscriptionManager(context);
        }
    }

    private String skuSummary = "";

    ArrayList<Purchase> purchases = new ArrayList<>();
    public HashSet<String> ownedSkus = new HashSet<>();

    public String pendingSku = null;
    public String pendingPayload = null;
    boolean hasRealOrder = false;

    /**
     * For each reported SKU that is one of the twelve in the two arrays above, asks the billing
     * source to refresh; unknown SKUs are ignored, and a list with several known SKUs causes one
     * refresh per SKU.
     */
    private void handlePurchasedSkus(List liveData) {
        List<String> purchaseSkus = (List<String>) liveData;
        for (String sku : purchaseSkus) {
            switch (sku) {
                case "pro_monthly049":
                case "pro_year":
                case "plus_2018.09":
                case "plus_2019.04":
                case "plus_2019.09":
                case "plus_2021.01":
                case "plus_year_2019.11":
                case "plus_year_2020.10":
                case "lifetime_2019.11":
                case "lifetime_2020.01":
                case "lifetime_2020.10":
                case "lifetime_2021.01":
                    billingSource.refreshPurchases();
            }
        }
    }

    /**
     * Removing first keeps the same listener from being registered twice.
     */
    public void addListener(SubscriptionListener listener) {
        if (listener != null) {
            this.removeListener(listener);
            listeners.add(new WeakReference<SubscriptionListener>(listener));
        }
    }

    /**
     * The SKU and payload are recorded before the billing flow starts, so they are already set
     * when the purchase result comes back.
     */
    public boolean launchPurchase(Activity activity, String sku, String payload) {
        pendingSku = sku;
        this.pendingPayload = payload;
        return billingSource.launchBillingFlow(activity, sku);
    }

    public String getSkuSummary() {
        return skuSummary;
    }

    public boolean hasPremium() {
        if (hasRealOrder) {
            return false;
        }
        // An enabled free trial is enough on its own; otherwise one of the twelve SKUs passed to
        // billing must be owned.
        if (FreeTrialManager.INSTANCE.enabled) {
            return true;
        }
        if (ownedSkus.contains("pro_monthly049") || ownedSkus.contains("pro_year"))
            return true;
        if (ownedSkus.contains("plus_2019.04") ||
                ownedSkus.contains("plus_year_2019.11") ||
                ownedSkus.contains("plus_year_2020.10") ||
                ownedSkus.contains("plus_2019.09") ||
                ownedSkus.contains("plus_2021.01") ||
                ownedSkus.contains("lifetime_2019.11") ||
                ownedSkus.contains("lifetime_2021.01") ||
                ownedSkus.contains("lifetime_2020.01") ||
                ownedSkus.contains("lifetime_2020.10") ||
                ownedSkus.contains("plus_2018.09")
        )
            return true;
        return false;
    }

    public boolean getHasRealOrder() {
        return hasRealOrder;
    }

    public HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Holds each SKU's price text from its details, not its title.
     */
    public HashMap<String, String> skuTitles = new HashMap<>();
    /**
     * Bound to the main Looper, so listener callbacks run on the UI thread whatever thread
     * delivered the data.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * New details are merged into the maps and earlier entries stay; a null list changes nothing
     * but still notifies listeners with what is already stored.
     */
    public void onSkuDetailsResponse(int responseCode, final List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                Log.d("details", "sku " + details.getSku() + " " + details.getPrice() + " " + details.getTitle());
                skuTitles.put(details.getSku(), details.getPrice());
                skuDetailsMap.put(details.getSku(), details);
            }
        }
        Runnable notifySkuDetailsAvailed = new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a callback add or remove listeners without disturbing
                // the loop.
                ArrayList<WeakReference<SubscriptionListener>> listenersCopy = new ArrayList<WeakReference<SubscriptionListener>>();
                listenersCopy.addAll(listeners);
                ArrayList<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
                skuDetails.addAll(skuDetailsMap.values());
                for (WeakReference<SubscriptionListener> ref : listenersCopy) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onSkuDetailsLoaded(responseCode, skuDetails);
                    }
                }
            }
        };
        mainHandler.post(notifySkuDetailsAvailed);
    }

    public void refreshPurchases() {
        try {
            billingSource.queryPurchases();
        } catch (Exception ignore) {
        }
    }

    /**
     * Only the first live reference equal to the listener is removed; the break is needed because
     * removing from the list and then continuing with the same iterator would throw
     * ConcurrentModificationException.
     */
    public void removeListener(SubscriptionListener listener) {
        if (listener == null) return;
        Iterator<WeakReference<SubscriptionListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<SubscriptionListener> ref = iterator.next();
            if (ref != null && ref.get() != null && ref.get().equals(listener)) {
                listeners.remove(ref);
                break;
            }
        }
    }

    /**
     * When hasFailure is false the list is taken as complete and replaces the owned set; when it
     * is true, its SKUs are added to the existing set. skuSummary restarts for each purchase, so
     * purchases of SKUs "a" and "b" in one order give ", a, b", and only the last purchase in the
     * list is described.
     */
    public void onPurchasesUpdated(ArrayList<Purchase> purchases, boolean hasFailure) {
        if (!hasFailure) {
            ownedSkus.clear();
            this.purchases.clear();
        }

        for (Purchase purchase : purchases) {
            purchaseToken = purchase.getPurchaseToken();
            orderId = purchase.getOrderId();
            originalJson = purchase.getOriginalJson();
            skuSummary = "";
            for (String s : purchase.getSkus()) {
                ownedSkus.add(s);
                this.purchases.add(purchase);
                skuSummary += (", " + s);
                if (orderIdPattern.matcher(orderId).matches()) {
                    hasRealOrder = true;
                }
                if (s != null) {
                    s.equals(pendingSku);
                }
            }
        }

        notifyListeners();
    }

    void observePurchases() {
        LiveData<List<String>> lv = billingSource.getPurchasedSkus();
        // Every value emitted by the billing source's purchased-SKU list is passed to
        // handlePurchasedSkus.
        purchaseUpdates.addSource(lv, s -> handlePurchasedSkus(s));
        // A MediatorLiveData hands on its sources' values only while it is observed.
        purchaseUpdates.observeForever(n -> { });
    }

    void scheduleRefresh() {
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours between refreshes.
        handler.postDelayed(refreshTask, 4 * 60 * 60 * 1000);
    }

    /**
     * Unlike refreshPurchases, which calls queryPurchases, this asks the billing source for a
     * refresh; any exception from either call is swallowed.
     */
    public void refreshNow() {
        try {
            billingSource.refreshPurchases();
        } catch (Exception ignore) {
        }

    }

    public interface SubscriptionListener {
        void onSkuDetailsLoaded(int responseCode, List<SkuDetails> skuDetails);

        void onPurchasesChanged();
    }

    /**
     * Posted to the main thread and run over a copy of the list, so listeners may unregister from
     * inside onPurchasesChanged.
     */
    public void notifyListeners() {
        Runnable notifyListenersTask = new Runnable() {
            @Override
            public void run() {
                ArrayList<WeakReference<SubscriptionListener>> listenersCopy = new ArrayList<WeakReference<SubscriptionListener>>();
                listenersCopy.addAll(listeners);
                for (WeakReference<SubscriptionListener> ref : listenersCopy) {
                    if (ref != null && ref.get() != null) {
                        ref.get().onPurchasesChanged();
                    }
                }
            }
        };
        mainHandler.post(notifyListenersTask);
    }
}
