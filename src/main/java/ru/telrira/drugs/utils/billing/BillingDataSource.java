/*
 * Connects to the billing service once at construction and then runs every query as a chain: the
 * in-app callback starts the matching subscription query, so both halves end up in one report.
 * queryPurchases first starts the SKU details chain, then the owned-purchases chain, acknowledging
 * paid but unacknowledged purchases along the way. Failures are folded into response codes or a
 * failure flag rather than thrown. Purchase-flow results travel separately, through the
 * purchasedSkus LiveData.
 */
package ru.telrira.drugs.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.SubscriptionManager;

/**
 * The app's wrapper over the Play billing library. It is the one caller of
 * SubscriptionManager.onSkuDetailsResponse and onPurchasesUpdated; both are posted to the main
 * looper, because getInstance runs inside SubscriptionManager's constructor, before
 * SubscriptionManager.getInstance() is set. Without a Play store the library answers
 * BILLING_UNAVAILABLE, so no price loads and nothing is owned.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingDataSource";
    /**
     * Created lazily by getInstance and never replaced after that.
     */
    private static BillingDataSource instance;

    private final BillingClient billingClient;
    /**
     * Arrays.asList gives lists backed by the caller's arrays, and these are reused for every
     * details query.
     */
    private final List<String> inappSkus;
    private final List<String> subsSkus;
    /**
     * SKUs of the purchases the purchase flow reports (not of the queries, which would make
     * SubscriptionManager's refresh on each of them loop).
     */
    private final MutableLiveData<List<String>> purchasedSkus = new MutableLiveData<>();
    /**
     * Posts every report to the main thread, whatever thread the library callback runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingDataSource(Context context, String[] inappSkus, String[] subsSkus, String[] autoConsumeSkus) {
        this.inappSkus = Arrays.asList(inappSkus);
        this.subsSkus = Arrays.asList(subsSkus);
        // The library needs enablePendingPurchases before build. Passing this as the listener
        // routes purchase-flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // The connection result arrives in onBillingSetupFinished, which starts the first query.
        billingClient.startConnection(this);
    }

    public static BillingDataSource getInstance(Context context, String[] inappSkus, String[] subsSkus, String[] autoConsumeSkus) {
        if (instance == null) {
            // Uses the application context so the singleton holds no activity. Later calls return
            // this instance and ignore their arguments.
            instance = new BillingDataSource(context.getApplicationContext(), inappSkus, subsSkus, autoConsumeSkus);
        }
        return instance;
    }

    public LiveData<List<String>> getPurchasedSkus() {
        return purchasedSkus;
    }

    public void refreshPurchases() {
        queryPurchases();
    }

    /**
     * Asks the store for the SKU details and the owned purchases; while not connected it connects
     * first, and onBillingSetupFinished asks or reports the failure.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            // Returns without querying. On success, the setup callback calls queryPurchases again,
            // so the caller does not have to retry.
            billingClient.startConnection(this);
            return;
        }
        // The details chain and the purchases chain run independently, so their reports can reach
        // the main thread in either order.
        querySkuDetails();
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult inappResult, List<Purchase> inappPurchases) {
                // Shared by both callbacks: the in-app purchases go in first, and the subscription
                // ones are added in the nested callback.
                final ArrayList<Purchase> owned = new ArrayList<>();
                // Captured before the nested query so that an in-app failure still marks the
                // combined report. For example, in-app ERROR with subscriptions OK gives
                // hasFailure true.
                final boolean inappFailed = inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
                addPurchased(owned, inappPurchases);
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchases) {
                        addPurchased(owned, subsPurchases);
                        // One report per chain, holding everything found plus a flag that is set
                        // if either half failed.
                        reportPurchases(owned, inappFailed || subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK);
                    }
                });
            }
        });
    }

    /**
     * Returns false when the SKU's details have not loaded or the library refuses the flow.
     */
    public boolean launchBillingFlow(Activity activity, String sku) {
        // The SKU's details come from SubscriptionManager's map, and a SKU with no entry there
        // gets no flow.
        SkuDetails details = SubscriptionManager.getInstance().skuDetailsMap.get(sku);
        if (details == null) {
            Log.d(TAG, "launchBillingFlow: no details for " + sku);
            return false;
        }
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        Log.d(TAG, "launchBillingFlow " + sku + ": " + result.getResponseCode() + " " + result.getDebugMessage());
        // OK means only that the flow was launched; the purchase outcome comes later, in
        // onPurchasesUpdated.
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Success starts the full chain of details and purchases.
            queryPurchases();
        } else {
            // On failure both reports go out at once with empty lists, so SubscriptionManager
            // learns the outcome instead of waiting. The details report carries the setup code,
            // and the purchases report is flagged as failed.
            reportSkuDetails(billingResult.getResponseCode(), new ArrayList<SkuDetails>());
            reportPurchases(new ArrayList<Purchase>(), true);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next queryPurchases connects again.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * The purchase flow's answer: the SKUs bought go to getPurchasedSkus, whose observer has the
     * purchases read again from the store.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Cancelled or failed flows post nothing, and so does an OK that comes with null
        // purchases.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            ArrayList<String> skus = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // A purchase can carry several SKUs, and all of them are flattened into one list.
                skus.addAll(purchase.getSkus());
            }
            // postValue is used because this callback need not run on the main thread. LiveData
            // then delivers only the latest value on the main thread, so two quick posts can merge
            // into one.
            purchasedSkus.postValue(skus);
        }
    }

    private void querySkuDetails() {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inappSkus).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult inappResult, List<SkuDetails> inappDetails) {
                // The first non-OK code wins. In-app ERROR reports ERROR whatever the
                // subscriptions return, and in-app OK with subscriptions ERROR reports ERROR.
                final int inappCode = inappResult.getResponseCode();
                final ArrayList<SkuDetails> details = new ArrayList<>();
                // Null lists are skipped, so a failed half adds nothing while the other half's
                // details are still reported.
                if (inappDetails != null) details.addAll(inappDetails);
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(subsSkus).build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult subsResult, List<SkuDetails> subsDetails) {
                        if (subsDetails != null) details.addAll(subsDetails);
                        reportSkuDetails(inappCode != BillingClient.BillingResponseCode.OK ? inappCode : subsResult.getResponseCode(), details);
                    }
                });
            }
        });
    }

    /**
     * Only purchases the store reports as paid count; a paid one not yet acknowledged is
     * acknowledged, as the library requires.
     */
    private void addPurchased(ArrayList<Purchase> owned, List<Purchase> purchases) {
        if (purchases == null) return;
        for (Purchase purchase : purchases) {
            // Pending and unspecified purchases are neither counted nor acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            owned.add(purchase);
            if (!purchase.isAcknowledged()) {
                // The acknowledgement result is only logged, and the purchase counts as owned
                // either way.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                Log.d(TAG, "acknowledgePurchase: " + result.getResponseCode());
                            }
                        });
            }
        }
    }

    private void reportSkuDetails(final int responseCode, final List<SkuDetails> details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SubscriptionManager.getInstance().onSkuDetailsResponse(responseCode, details);
            }
        });
    }

    /**
     * The merged list is handed over as it is; the query chain does not touch it after this.
     */
    private void reportPurchases(final ArrayList<Purchase> purchases, final boolean hasFailure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SubscriptionManager.getInstance().onPurchasesUpdated(purchases, hasFailure);
            }
        });
    }
}
