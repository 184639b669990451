/*
 * Shows an ATC group's drugs as a RecyclerView list with a header row and, without premium, one
 * native ad row placed among the drugs. Data arrives through updateDrugs or refresh, both going
 * through setData, which keeps a plain copy of the drugs and gives DrugAdapter a second copy into
 * which setDrugs inserts an ad placeholder item. The adapter maps position 0 to the header and
 * position i to list item i-1, using the ad row for placeholder items. Ad content comes from
 * loadAds, either one view built by AdViewFactory or a Yandex native ad that arrives
 * asynchronously and triggers a rebind. An overlay with a status text and an access-conditions
 * button sits above the list and is kept hidden.
 */
package app.drugdetail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;

import ads.AdViewFactory;
import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.AnalyticsLogger2;
import app.ads.SubscriptionManager;
import app.lanrero.GradientFactory;
import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;

import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.IconTitleView;

public class DrugListWithAdsView extends com.google.android.material.internal.ScrimInsetsFrameLayout {
    private FrameLayout accentBar;
    private FrameLayout adContainer;
    /**
     * Read from AdManager only when the ad-factory path is off; when non-null no Yandex ad is
     * requested and setDrugs puts the placeholder at index 3 rather than 4.
     */
    private AdProfile adProfile;
    private NativeAdLoader adLoader = null;
    /**
     * Null until the Yandex loader delivers an ad; ad rows bound before then stay invisible.
     */
    private NativeAd nativeAd = null;
    private MaterialButton conditionsButton;
    /**
     * The drugs as last received, without any placeholder; refresh sends this list through setData
     * again.
     */
    private ArrayList<Drug> drugs = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private DrugPageView.Listener listener;
    /**
     * Single view from AdViewFactory, shared by every ad row in factory mode and moved between
     * holders as they are created.
     */
    private View nativeAdView;
    private TextView statusText;
    private DrugAdapter adapter;
    private RecyclerView recyclerView;

    public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.BaseHolder> {
        /**
         * The adapter's own list, which may hold a placeholder Drug with is_adw set; element i is
         * shown at adapter position i+1.
         */
        private ArrayList<Drug> drugs = new ArrayList<>();

        private boolean headerAdEnabled;

        public DrugAdapter(boolean headerAdEnabled) {
            this.headerAdEnabled = headerAdEnabled;
        }

        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View view) {
                super(view);
            }

            /**
             * Does nothing here; the header holder is bound with a null item and all flags false.
             */
            void bind(Drug mItem, boolean even, boolean headerAdEnabled, boolean footerAdEnabled) {
            }
        }

        class DrugHolder extends BaseHolder {
            Drug drug;
            IconTitleView view;

            DrugHolder(IconTitleView view) {
                super(view);
                this.view = view;
                // Reports the Drug from the latest bind, so a recycled row reports the item it
                // currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugListWithAdsView.this.listener != null) {
                            DrugListWithAdsView.this.listener.onDrugSelected(DrugHolder.this.drug);
                        }
                    }
                });
            }

            @Override
            void bind(Drug item, boolean even, boolean headerAdEnabled, boolean footerAdEnabled) {
                this.drug = item;
                String title = "";
                String price = "";
                if (item != null) {
                    title = item.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                // A price is shown only for active drugs with at least one non-zero bound: from 0
                // and to 150 gives "150 руб.", from 100 and to 250 gives "100 - 250 руб.", and
                // both zero gives no price.
                if (this.drug.is_active && (this.drug.priceFrom.intValue() > 0 || this.drug.priceTo.intValue() > 0)) {
                    if (this.drug.priceFrom.intValue() == 0) {
                        // These writes go into the Drug object itself; the adapter's list is a
                        // shallow copy, so the filled-in bound stays on the item.
                        this.drug.priceFrom = this.drug.priceTo;
                    }
                    if (this.drug.priceTo.intValue() == 0) {
                        this.drug.priceTo = this.drug.priceFrom;
                    }
                    if (this.drug.priceFrom.equals(this.drug.priceTo)) {
                        price = price + this.drug.priceFrom;
                    } else {
                        price = price + this.drug.priceFrom + " - " + this.drug.priceTo;
                    }
                    price = price + " руб.";
                }
                String message = null;

                // A section header is shown where the item's active state differs from the previous
                // one. The ad placeholder (never at index 0 or 1 when a drug follows it) is skipped.
                int index = DrugAdapter.this.drugs.indexOf(this.drug);
                Drug previous = index != 0 ? DrugAdapter.this.drugs.get(index - 1) : null;
                if (previous != null && previous.is_adw) {
                    previous = DrugAdapter.this.drugs.get(index - 2);
                }
                boolean sectionChanged = previous != null ?
                                previous.is_active != this.drug.is_active :
                                !this.drug.is_active;

                if (sectionChanged) {
                    message = "Препараты, выведенные из продажи";
                }
                // even is the flag onBindViewHolder passes second, true only for the last drug.
                this.view.setData(message, title, this.drug.nameRu, price, this.drug.is_reference, even);
            }
        }

        public class NativeAdHolder extends BaseHolder {
            View plainView;
            NativeBannerView bannerView;

            NativeAdHolder(View view) {
                super(view);
                // Must follow the same AppSettings.useAdViewFactory value that onCreateViewHolder
                // used, since the other branch casts the view to NativeBannerView.
                if (AppSettings.useAdViewFactory()) {
                    this.plainView = view;
                } else {
                    this.bannerView = (NativeBannerView) view;
                }
            }

            @Override
            public void bind(Drug mItem, boolean even, boolean headerAdEnabled, boolean footerAdEnabled) {
                // In factory mode the shared view only needs to be shown; otherwise the banner
                // gets the loaded ad, or stays INVISIBLE so the row keeps its space until an ad
                // arrives.
                if (AppSettings.useAdViewFactory()) {
                    DrugListWithAdsView.this.nativeAdView.setVisibility(View.VISIBLE);
                } else if (DrugListWithAdsView.this.nativeAd != null) {
                    this.bannerView.setVisibility(View.VISIBLE);
                    this.bannerView.setAd(DrugListWithAdsView.this.nativeAd);
                } else {
                    this.bannerView.setVisibility(View.INVISIBLE);
                }
            }
        }

        class AdHeaderHolder extends BaseHolder {
            ClickableTitleView premiumView;

            AdHeaderHolder(ClickableTitleView view) {
                super(view);
                this.premiumView = view;
                view.setClickable(true);
                this.premiumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The section key "atc_drugs_go_premium" tells the listener which section
                        // to open.
                        AnalyticsLogger2.logGoPremium();
                        DrugListWithAdsView.this.listener.onSectionOpened("atc_drugs_go_premium");
                    }
                });
                String premMessage = "✨ " + DrugListWithAdsView.this.getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spanString = new SpannableString(premMessage);
                // The resource text is wrapped in "✨ " and " ✨", two chars each, so the underline
                // covers just that text: for a 10-char string the message is 14 chars and the span
                // runs from 2 to 12.
                spanString.setSpan(new UnderlineSpan(), 2, premMessage.length() - 2, 0);
                this.premiumView.getTitleView().setText(spanString);
            }

            @Override
            void bind(Drug mItem, boolean even, boolean headerAd, boolean footerAd) {
                if (AdConfig.shouldShowAds()) {
                    this.premiumView.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    this.premiumView.getTitleView().setVisibility(View.GONE);
                }
                this.premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Positions are shifted by one for the header, so position 3 binds list index 2.
            boolean isLast = false;
            boolean topIndex = position == 0;
            boolean bottomIndex = position == this.drugs.size() - 1;
            if (position > 0) {
                int index = position - 1;
                Drug item = this.drugs.get(index);
                // True only for the last list item, and passed as the second bind argument.
                if (index == this.drugs.size() - 1) {
                    isLast = true;
                }
                holder.bind(item, isLast, !this.headerAdEnabled ? false : topIndex, bottomIndex);
                return;
            }
            holder.bind(null, isLast, false, false);
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is the header, 2 an ad row and any other value a drug row, matching
            // getItemViewType.
            if (viewType == 0) {
                ClickableTitleView premiumHeaderView = new ClickableTitleView(DrugListWithAdsView.this.getContext());
                return new AdHeaderHolder(premiumHeaderView);
            }
            if (viewType == 2) {
                if (AppSettings.useAdViewFactory()) {
                    Dimens.dp(AdViewFactory.getAdHeight());
                    // The one shared ad view may still sit in an earlier holder's parent, and a
                    // View can have only one parent, so it is detached before being handed to a
                    // new holder.
                    if (DrugListWithAdsView.this.nativeAdView.getParent() != null) {
                        ((ViewGroup) DrugListWithAdsView.this.nativeAdView.getParent()).removeView(DrugListWithAdsView.this.nativeAdView);
                    }
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    DrugListWithAdsView.this.nativeAdView.setLayoutParams(params);
                    return new NativeAdHolder(DrugListWithAdsView.this.nativeAdView);
                } else {
                    NativeBannerView bannerView = new NativeBannerView(DrugListWithAdsView.this.getContext());
                    RecyclerView.LayoutParams params2 = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerView.setLayoutParams(params2);
                    // Same params object set on the banner above, so these margins still apply.
                    params2.topMargin = Dimens.dp(8);
                    params2.bottomMargin = Dimens.dp(8);
                    return new NativeAdHolder(bannerView);
                }
            } else {
                IconTitleView drugView = new IconTitleView(parent.getContext());
                return new DrugHolder(drugView);
            }
        }

        /**
         * Keeps the passed list itself and, without premium, inserts the placeholder into it
         * before rebinding everything.
         */
        public void setDrugs(ArrayList<Drug> drugs) {
            if (drugs != null) {
                this.drugs = drugs;
            } else {
                this.drugs = new ArrayList<>();
            }
            // Without premium a placeholder item marks where the native ad goes
            if (!SubscriptionManager.getInstance().hasPremium()) {
                Drug adw = new Drug();
                adw.is_adw = true;
                if (DrugListWithAdsView.this.adProfile != null) {
                    // With adProfile, 6 drugs get the placeholder at index 3 and 2 drugs get it
                    // appended; without it, 10 drugs get it at index 4 and 5 drugs get it appended
                    // at index 5.
                    if (this.drugs.size() >= 4) {
                        this.drugs.add(3, adw);
                    } else {
                        this.drugs.add(adw);
                    }
                } else if (this.drugs.size() <= 5) {
                    this.drugs.add(adw);
                } else {
                    this.drugs.add(4, adw);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The extra row is the header, so an empty list still shows one row.
            if (this.drugs == null) {
                return 1;
            }
            return this.drugs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            // position - 1 undoes the header offset; placeholder items become ad rows.
            return this.drugs.get(position - 1).is_adw ? 2 : 1;
        }
    }

    public DrugListWithAdsView(Context context, DrugPageView.Listener listener) {
        super(context);
        this.listener = listener;
        // The list is added first, so the adContainer overlay added later draws above it.
        initRecyclerView();
        this.layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Full-size overlay holding an 8dp gradient bar, a status line and the access-conditions
        // button at the bottom.
        this.adContainer = new FrameLayout(getContext());
        this.adContainer.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        this.adContainer.setClickable(true);
        this.accentBar = new FrameLayout(getContext());
        this.accentBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(8)));
        this.accentBar.setBackground(GradientFactory.createTopBottomGradient());
        this.adContainer.addView(this.accentBar);
        this.statusText = new TextView(getContext());
        this.statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.statusText.setTextColor(-2818048);
        this.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        this.statusText.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams layoutParamsStatus = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsStatus.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsStatus.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        this.statusText.setLayoutParams(layoutParamsStatus);
        this.statusText.setText("Загрузка данных ...");
        this.adContainer.addView(this.statusText);
        this.conditionsButton = new MaterialButton(getContext());
        this.conditionsButton.setBackgroundTintList(ColorStateList.valueOf(-15043608));
        this.conditionsButton.setTextColor(-1);
        this.conditionsButton.setCornerRadius(Dimens.dp(8));
        this.conditionsButton.setText("Условия доступа");
        this.conditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrugListWithAdsView.this.openConditions();
            }
        });
        FrameLayout.LayoutParams layoutParamsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(56));
        layoutParamsButton.bottomMargin = Dimens.dp(36);
        layoutParamsButton.leftMargin = Dimens.dp(16);
        layoutParamsButton.rightMargin = Dimens.dp(16);
        layoutParamsButton.gravity = Gravity.BOTTOM;
        this.conditionsButton.setLayoutParams(layoutParamsButton);
        this.adContainer.addView(this.conditionsButton);
        FrameLayout.LayoutParams layoutParamsContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParamsContainer.gravity = Gravity.BOTTOM;
        this.adContainer.setLayoutParams(layoutParamsContainer);
        addView(this.adContainer);
        applyBackground();
        // The overlay starts hidden, and setData hides it again on each update.
        this.adContainer.setVisibility(View.GONE);
        this.layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Ads are requested before the adapter exists; onAdLoaded calls notifyDataSetChanged on
        // the adapter.
        loadAds();
        this.adapter = new DrugAdapter(true);
        this.recyclerView.setAdapter(this.adapter);
        // The list is left without an adapter, showing no rows, when hasPremium is true yet
        // SubscriptionManager has neither a purchase token nor an order id.
        if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) && TextUtils.isEmpty(SubscriptionManager.getInstance().orderId) && SubscriptionManager.getInstance().hasPremium()) {
            this.recyclerView.setAdapter(null);
        }
    }

    /**
     * Re-applies the accent bar's gradient; skipped while accentBar is null.
     */
    private void applyBackground() {
        if (this.accentBar != null) {
            this.accentBar.setBackground(GradientFactory.createTopBottomGradient());
        }
    }

    /**
     * Reports the key "atc_drugs" through onQueryChanged; nothing happens without a listener.
     */
    private void openConditions() {
        if (this.listener != null) {
            this.listener.onQueryChanged("atc_drugs");
        }
    }

    /**
     * Creates the list at full size as the first child of this view.
     */
    private void initRecyclerView() {
        setClickable(true);
        this.recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.recyclerView.setLayoutParams(params);
        addView(this.recyclerView);
    }

    /**
     * Factory mode builds its ad view once and keeps it over later calls; otherwise a Yandex
     * native ad is requested only without premium and without an adProfile.
     */
    private void loadAds() {
        if (AppSettings.useAdViewFactory()) {
            if (this.nativeAdView == null) {
                this.nativeAdView = AdViewFactory.createAdView(getContext());
                return;
            }
            return;
        }
        this.adProfile = AdManager.getInstance().adProfile;
        if (!SubscriptionManager.getInstance().hasPremium() && this.adProfile == null) {
            this.adLoader = new NativeAdLoader(getContext());
            this.adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    Log.d("yandex", "native.onAdFailedToLoad " + error);
                }

                @Override
                public void onAdLoaded(NativeAd nativeAd) {
                    Log.d("yandex", "native.onAdLoaded");
                    // Storing the ad and rebinding all rows lets an ad row that was bound while
                    // invisible show the ad.
                    DrugListWithAdsView.this.nativeAd = nativeAd;
                    DrugListWithAdsView.this.adapter.notifyDataSetChanged();
                }
            });
            // The ad unit id comes from AdConfig.getFirstBannerId.
            NativeAdRequestConfiguration configuration = new NativeAdRequestConfiguration.Builder(AdConfig.getFirstBannerId()).build();
            this.adLoader.loadAd(configuration);
        }
    }

    /**
     * Rebuilds both copies of the list from the given drugs and rebinds the adapter.
     */
    private void setData(ArrayList<Drug> drugs) {
        this.adContainer.setVisibility(View.GONE);
        // The count is taken before any placeholder is added: 12 drugs give "В группе 12
        // препаратов."
        this.statusText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", Integer.valueOf(drugs.size())));
        // setDrugs adds the placeholder to the list it is given, so it gets its own copy: the
        // caller's list is the data thread's cached one, and this.drugs is what refresh re-sends.
        // Placeholders therefore don't pile up over reopens or refreshes.
        this.drugs = new ArrayList<>();
        // When called from refresh, drugs still points at the old this.drugs, so reassigning the
        // field first does not lose the contents copied here.
        this.drugs.addAll(drugs);
        this.adContainer.setVisibility(View.GONE);
        this.adapter.setDrugs(new ArrayList<>(drugs));
    }

    /**
     * atcId is not checked here; AtcGroupView only forwards results whose id matches its own.
     */
    public void updateDrugs(int atcId, ArrayList<Drug> drugs) {
        setData(drugs);
    }

    /**
     * Re-renders the last received drugs, for instance after a premium change alters whether a
     * placeholder is added.
     */
    public void refresh() {
        setData(this.drugs);
    }
}
