/*
 * Runs a purchase screen that offers monthly, yearly and lifetime purchases or, when the remote
 * free-trial config is enabled, free access. After inflation it shows a loading state. 300 ms
 * later it registers itself as FreeTrialManager's weakly held listener and asks for the config.
 * onConfigLoaded then shows the free-access offer, shows an error with retry, or subscribes to
 * SubscriptionManager and refreshes purchases. SubscriptionManager calls back onSkuDetailsLoaded
 * to fill in prices or show loading or error, and onPurchasesChanged to close once premium is
 * owned. Purchases, retries and closing go to SubscriptionsListener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ads.FreeTrialManager;
import app.ads.AnalyticsLogger2;
import app.ads.SubscriptionManager;
import app.util.ThemeResolver;
import app.notify.AppSettings;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.LoadingState;
import ru.telrira.drugs.model.OnboardingItem;

/**
 * FreeTrialManager callbacks arrive only after the delayed registration in onFinishInflate;
 * SubscriptionManager callbacks arrive only after onConfigLoaded adds this view as a listener.
 */
public class SubscriptionsView extends RelativeLayout implements SubscriptionManager.SubscriptionListener, FreeTrialManager.Listener {
    // UI
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private MaterialButton monthlyButton;
    private TextView monthlySubtitle;
    private MaterialButton yearlyButton;
    private TextView yearlySubtitle;
    private MaterialButton mainButton;
    private TextView mainButtonSubtitle;
    private ProgressBar progressBar;
    private TextView loadingView;
    private TextView errorView;
    private MaterialButton retryButton;
    private MaterialButton enableFreeTrialButton;

    public ArrayList<OnboardingItem> onboardingItems = new ArrayList<>();
    // Listener
    private SubscriptionsListener listener;

    /**
     * Child views are not inflated yet; they are bound in onFinishInflate, and the UI methods
     * depend on those fields.
     */
    public SubscriptionsView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init() {
    }

    /**
     * Hides the offer texts, price buttons and error controls and shows the spinner;
     * enableFreeTrialButton's visibility is not changed here.
     */
    private void showLoading() {
        this.titleView.setVisibility(View.GONE);
        this.subtitleView.setVisibility(View.GONE);
        this.monthlyButton.setVisibility(View.GONE);
        this.monthlySubtitle.setVisibility(View.GONE);
        this.yearlyButton.setVisibility(View.GONE);
        this.yearlySubtitle.setVisibility(View.GONE);
        this.mainButton.setVisibility(View.GONE);
        this.mainButtonSubtitle.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
    }

    /**
     * BOTTOM_TOP puts the first colour at the bottom, so the strip fades from the secondary text
     * colour at the top to transparent at the bottom; onFinishInflate uses it as the toolbar
     * shadow.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int colors[] = {android.graphics.Color.TRANSPARENT, ThemeResolver.getSecondaryTextColor()};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        return gd;
    }

    @Override
    public void onConfigLoaded() {
        // Reads FreeTrialManager's shared loadingState rather than a callback argument, so each
        // call re-renders from the current state; any other state leaves the UI unchanged.
        if (FreeTrialManager.INSTANCE.loadingState == LoadingState.LOADING) {
            this.showLoading();
        } else if (FreeTrialManager.INSTANCE.loadingState == LoadingState.LOADED) {
            if (!FreeTrialManager.INSTANCE.config.isEnabled) {
                // Trial disabled: normal purchase flow, where price data arrives later through
                // onSkuDetailsLoaded.
                SubscriptionManager.getInstance().addListener(this);
                SubscriptionManager.getInstance().refreshPurchases();
            } else {
                // Free-access offer; price buttons keep the hidden state set by showLoading, and
                // only the free-access button is shown.
                titleView.setText("Мы временно открываем доступ к платным функциям!");
                subtitleView.setText("Для этого вам необходимо нажать на кнопку «Подключить бесплатно», при этом деньги списаны не будут и вы сможете пользоваться полной версией приложения.");

                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                enableFreeTrialButton.setVisibility(View.VISIBLE);
            }
        } else if (FreeTrialManager.INSTANCE.loadingState == LoadingState.FAILED) {
            // Same error layout as the error branch of onSkuDetailsLoaded; yearlyButton becomes
            // INVISIBLE rather than GONE.
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            monthlySubtitle.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.INVISIBLE);
            yearlySubtitle.setVisibility(View.GONE);
            mainButton.setVisibility(View.GONE);
            mainButtonSubtitle.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    public void applyTheme() {
        // The toolbar is bound only in onFinishInflate and not at all in edit mode, so theming is
        // skipped before then; onFinishInflate calls this itself.
        if (this.toolbar == null) return;
        this.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        this.titleView.setTextColor(ThemeResolver.getHighlightColor());
        this.toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        this.subtitleView.setTextColor(ThemeResolver.getHighlightColor());
        this.monthlyButton.setTextColor(Color.WHITE);
        this.monthlySubtitle.setTextColor(ThemeResolver.getHighlightColor());
        this.yearlyButton.setTextColor(Color.WHITE);
        this.yearlySubtitle.setTextColor(ThemeResolver.getHighlightColor());
        this.mainButton.setTextColor(Color.WHITE);
        this.mainButtonSubtitle.setTextColor(ThemeResolver.getHighlightColor());
        this.loadingView.setTextColor(ThemeResolver.getHighlightColor());
        this.errorView.setTextColor(ThemeResolver.getHighlightColor());
        this.retryButton.setTextColor(Color.WHITE);
        this.enableFreeTrialButton.setTextColor(Color.WHITE);
    }

    public void close() {
        // The view does not remove itself; closing means whatever the listener does, and without a
        // listener nothing happens.
        if (this.listener != null) {
            this.listener.onClose(this);
        }
    }

    @Override
    public void onPurchasesChanged() {
        // Leaves the screen unchanged unless premium is now owned.
        if (SubscriptionManager.getInstance().hasPremium()) {
            close();
        }
    }

    @Override
    public void onSkuDetailsLoaded(int responseCode, List<SkuDetails> details) {
        boolean isLoading = false;
        boolean isError = false;

        if (details != null) {
            if (responseCode == 0) {
                SkuDetails lifetimeSkuDetails2021 = null;
                SkuDetails lifetimeSkuDetails2020 = null;
                SkuDetails plusSkuDetails = null;
                SkuDetails plusYearSkuDetails = null;

                // Exact id match; other SKUs are ignored, and if an id repeats, the later entry
                // wins.
                for (SkuDetails skuDetails : details) {
                    if (skuDetails.getSku().equals("plus_2021.01")) {
                        plusSkuDetails = skuDetails;
                    } else if (skuDetails.getSku().equals("plus_year_2020.10")) {
                        plusYearSkuDetails = skuDetails;
                    } else if (skuDetails.getSku().equals("lifetime_2021.01")) {
                        lifetimeSkuDetails2021 = skuDetails;
                    } else if (skuDetails.getSku().equals("lifetime_2020.10")) {
                        lifetimeSkuDetails2020 = skuDetails;
                    }
                }

                if (plusSkuDetails == null && plusYearSkuDetails == null && lifetimeSkuDetails2021 == null && lifetimeSkuDetails2020 == null) {
                    isError = true;
                } else {
                    // Only SKUs that were found become visible; the rest keep the GONE state from
                    // showLoading.
                    if (plusSkuDetails != null) {
                        String title = plusSkuDetails.getPrice();
                        monthlyButton.setText(title + " / Месяц");
                        monthlyButton.setVisibility(View.VISIBLE);
                        monthlySubtitle.setVisibility(View.VISIBLE);
                    }
                    if (plusYearSkuDetails != null) {
                        String title = plusYearSkuDetails.getPrice();
                        yearlyButton.setText(title + " / Год");
                        yearlyButton.setVisibility(View.VISIBLE);
                        yearlySubtitle.setVisibility(View.VISIBLE);
                    }

                    // When both lifetime SKUs are present, the price of lifetime_2020.10 is shown,
                    // and lifetime_2021.01 only when the 2020 one is absent. The click handler
                    // picks the SKU by isAnalogsApp instead.
                    if (lifetimeSkuDetails2021 != null || lifetimeSkuDetails2020 != null) {
                        String title = "";
                        if (lifetimeSkuDetails2020 != null) {
                            title = title + lifetimeSkuDetails2020.getPrice();
                        } else {
                            title = title + lifetimeSkuDetails2021.getPrice();
                        }
                        title = title + " / Навсегда";
                        mainButton.setText(title);
                        mainButton.setVisibility(View.VISIBLE);
                        mainButtonSubtitle.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                isError = true;
            }
        } else {
            isLoading = true;
        }

        // Even on success, a premium owner gets close() instead of the offer.
        if (!isLoading && !isError) {
            if (SubscriptionManager.getInstance().hasPremium()) {
                close();
            } else {
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
            }
        } else if (isLoading) {
            showLoading();
        } else {
            // Error layout: everything hidden except the error text and retry button.
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            monthlySubtitle.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.INVISIBLE);
            yearlySubtitle.setVisibility(View.GONE);
            mainButton.setVisibility(View.GONE);
            mainButtonSubtitle.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor no views are bound, no listeners wired and no config requested.
        if (isInEditMode()) return;

        this.toolbar = findViewById(R.id.toolbar);
        // The back arrow in the toolbar closes the screen through the listener.
        this.toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        this.toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        View shadowView = findViewById(R.id.shadow_view);
        shadowView.setBackground(SubscriptionsView.getToolbarGradientDrawable());

        View button = findViewById(R.id.button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });

        this.titleView = findViewById(R.id.title_view);
        this.subtitleView = findViewById(R.id.subtitle_view);
        this.monthlyButton = findViewById(R.id.button_monthly);
        this.monthlySubtitle = findViewById(R.id.button_monthly_subtitle_view);
        this.yearlyButton = findViewById(R.id.button_yearly);
        this.yearlySubtitle = findViewById(R.id.button_yearly_subtitle_view);
        this.mainButton = findViewById(R.id.button);
        this.mainButtonSubtitle = findViewById(R.id.button_subtitle_view);
        this.progressBar = findViewById(R.id.progress_bar_view);
        this.loadingView = findViewById(R.id.loading_view);
        this.errorView = findViewById(R.id.error_view);
        this.retryButton = findViewById(R.id.retry_button);
        this.enableFreeTrialButton = findViewById(R.id.enable_free_trial_button);

        // Stays in the loading state until the config and then the SKU details arrive.
        this.showLoading();

        this.enableFreeTrialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free access: marks the trial enabled, puts placeholder purchase data into
                // SubscriptionManager, then notifies its listeners. The values must be set before
                // notifyListeners so listeners see them. Then it logs the event and closes.
                FreeTrialManager.INSTANCE.enabled = true;
                SubscriptionManager.getInstance().purchaseToken = "[]";
                SubscriptionManager.getInstance().orderId = "free trial";
                SubscriptionManager.getInstance().notifyListeners();
                AnalyticsLogger2.logSubscription("free_trial");
                close();
            }
        });

        this.retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOADED with trial off re-queries purchases; LOADED with trial on does nothing;
                // LOADING or FAILED reloads the config, whose result arrives in onConfigLoaded.
                if (FreeTrialManager.INSTANCE.loadingState == LoadingState.LOADED) {
                    if (!FreeTrialManager.INSTANCE.config.isEnabled) {
                        showLoading();
                        SubscriptionManager.getInstance().refreshPurchases();
                    }
                } else {
                    FreeTrialManager.INSTANCE.loadConfig();
                }
            }
        });

        this.monthlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // "subs" and "inapp" are the billing library's SKU types for subscriptions and
                    // one-time products.
                    listener.onPurchase("plus_2021.01", "subs");
                }
            }
        });

        this.yearlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPurchase("plus_year_2020.10", "subs");
                }
            }
        });

        this.mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The lifetime SKU requested depends on the app variant, not on which lifetime
                    // price was displayed.
                    if (AppSettings.getInstance().isAnalogsApp()) {
                        listener.onPurchase("lifetime_2021.01", "inapp");
                    } else {
                        listener.onPurchase("lifetime_2020.10", "inapp");
                    }
                }
            }
        });

        // Runs here because the fields it colours were only just bound.
        this.applyTheme();

        // new Handler() binds to the UI thread's looper. The weak reference does not keep this
        // view from being collected; if it is collected, the manager has no listener to call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FreeTrialManager.INSTANCE.listener = new WeakReference<FreeTrialManager.Listener>(SubscriptionsView.this);
                FreeTrialManager.INSTANCE.loadConfig();
            }
        }, 300);

        // Texts depend on the app variant: the analogs variant lists three perks, and the other
        // adds a perk about extra information at the top.
        if (AppSettings.getInstance().isAnalogsApp()) {
            this.toolbar.setTitle("Аналоги лекарств");
            titleView.setText("Аналоги лекарств Плюс");
            subtitleView.setText(
                "• Отключение рекламы.\n" +
                "• Неограниченный доступ к аптечке.\n" +
                "• Поддержка проекта."
            );
        } else {
            this.toolbar.setTitle("Справочник лекарств");
            titleView.setText("Справочник лекарств Плюс");
            subtitleView.setText(
                "• Доступ к дополнительной информации.\n" +
                "• Отключение рекламы.\n" +
                "• Неограниченный доступ к аптечке.\n" +
                "• Поддержка проекта."
            );
        }
    }

    // Listener
    public void setListener(SubscriptionsListener listener) {
        // Without a listener, the purchase, close and retry-callback paths do nothing.
        this.listener = listener;
    }

    // Listener
    public interface SubscriptionsListener {
        /**
         * Asked to retry; this view does not call it itself.
         */
        void onRetry();
        /**
         * Called from close(), which runs on back navigation, premium detection and free access.
         */
        void onClose(SubscriptionsView subsView);
        /**
         * sku is one of the four ids above; skuType is "subs" or "inapp".
         */
        void onPurchase(String sku, String skuType);
    }

}
