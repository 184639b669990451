/*
 * Displays a scrollable list of drugs for one molecule request, with a leading header row and, for
 * users without premium, one ad row placed among the drugs. The constructor builds a RecyclerView
 * with an overlay panel on top of it and starts an ad request. Drug data arrives later through
 * setDrugsForId, which accepts only the request id given at construction and passes the list to
 * the inner adapter. The adapter rebuilds its item list on every setDrugs call, reading premium
 * state and the ad profile at that moment, and maps adapter position p to item p - 1. Phone native
 * ads finish asynchronously and trigger a full rebind, so the banner row shows the loaded ad.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.ScrimInsetsFrameLayout;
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
import app.ads.AnalyticsLogger;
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
import ru.telrira.drugs.view.ThirdPartyAdView;

public class MoleculeInfoView2 extends ScrimInsetsFrameLayout {

    /**
     * Shared tablet ad view, created once in loadNativeAd; onCreateViewHolder reuses this single
     * instance for every tablet ad row.
     */
    private View placeholderView;
    /**
     * Overlay panel added after the RecyclerView, so it draws on top of the list while it is
     * visible.
     */
    private FrameLayout container;
    private TextView messageView;
    private Button accessButton;
    private FrameLayout backgroundView;

    private String title, source;
    /**
     * Read from AdManager in loadNativeAd; when non-null, the ad row uses a ThirdPartyAdView and a
     * different insert position instead of a native banner.
     */
    private AdProfile adProfile;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;
    private NativeAdLoader adLoader = null;
    /**
     * Stays null until the native ad listener reports a load; BannerViewHolder keeps its banner
     * invisible while it is null.
     */
    private NativeAd nativeAd = null;
    private DrugPageView.Listener listener;
    /**
     * Starts as an empty list, so refreshDrugs before any data arrives binds an empty list rather
     * than failing.
     */
    ArrayList<Drug> drugs = new ArrayList<Drug>();
    /**
     * Identifies which data request this view belongs to; setDrugsForId drops lists delivered for
     * any other id.
     */
    private int requestId;

    public MoleculeInfoView2(Context context, int requestId, String source, String title, DrugPageView.Listener listener) {
        super(context);
        // Must run before the layout manager and adapter are set below, because it creates the
        // recyclerView field they use.
        setupRecyclerView();
        this.source = source;
        this.requestId = requestId;
        this.title = title;
        this.listener = listener;

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        container = new FrameLayout(getContext());
        container.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        container.setClickable(true);

        backgroundView = new FrameLayout(getContext());
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(8)));
        backgroundView.setBackground(GradientFactory.createTopBottomGradient());
        container.addView(backgroundView);

        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextColor(0xffd50000);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        messageView.setLayoutParams(messageParams);
        // Initial loading text; setDrugs later replaces it with a message that includes the drug
        // count.
        messageView.setText("Загрузка данных ...");
        container.addView(messageView);

        accessButton = new Button(getContext());
        accessButton.setBackgroundResource(R.drawable.button_blue);
        accessButton.setTextColor(0xffffffff);
        accessButton.setText("Условия доступа");
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAccessButtonClick();
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.bottomMargin = Dimens.dp(36);
        buttonParams.leftMargin = Dimens.dp(16);
        buttonParams.rightMargin = Dimens.dp(16);
        buttonParams.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(buttonParams);
        container.addView(accessButton);
        // The button is added to the panel but starts hidden; its click forwards to
        // onAccessButtonClick.
        accessButton.setVisibility(View.GONE);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerParams.gravity = Gravity.BOTTOM;
        container.setLayoutParams(containerParams);

        // Added after the RecyclerView, so in this FrameLayout the panel covers the list.
        addView(container);

        applyBackground();

        // The panel is shown only when the user has no premium.
        container.setVisibility(SubscriptionManager.getInstance().hasPremium() == false ? View.VISIBLE : View.GONE);
        loadNativeAd();

        // premium without purchase token and order id: show no list
        if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken)
                && TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)
                && SubscriptionManager.getInstance().hasPremium()) {
            // With the adapter removed, the RecyclerView shows no rows at all for this premium
            // state.
            recyclerView.setAdapter(null);
        }

    }

    /**
     * Replaces the thin gradient strip's background with a fresh gradient; the null check covers
     * calls made before the constructor has created the strip.
     */
    private void applyBackground() {
        if (backgroundView != null) {
            backgroundView.setBackground(GradientFactory.createTopBottomGradient());
        }
    }

    private void onAccessButtonClick() {
        if(listener != null) {
            // Passes a fixed section key to the host listener; nothing happens when no listener
            // was given.
            listener.onSectionOpened("atc_drugs");
        }
    }

    private RecyclerView recyclerView;

    private void setupRecyclerView() {
        setClickable(true);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);

        addView(recyclerView);

    }

    /**
     * Tablets get one shared ad view created lazily. Phones request a native ad only when the user
     * has no premium and there is no ad profile; otherwise no request is made and the banner row
     * stays invisible.
     */
    private void loadNativeAd() {
        if(AppSettings.isTablet()) {
            if (placeholderView == null) {
                placeholderView = AdViewFactory.createAdView(getContext());
            }
        } else {
            this.adProfile = AdManager.getInstance().adProfile;
            if (SubscriptionManager.getInstance().hasPremium() == false && adProfile == null) {
                this.adLoader = new NativeAdLoader(getContext());
                adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    @Override
                    public void onAdFailedToLoad(@androidx.annotation.NonNull AdRequestError adRequestError) {
                        Log.d("yandex", "native.onAdFailedToLoad " + adRequestError);
                    }

                    @Override
                    public void onAdLoaded(@androidx.annotation.NonNull NativeAd nativeAd) {
                        Log.d("yandex", "native.onAdLoaded");
                        MoleculeInfoView2.this.nativeAd = nativeAd;
                        // Rebinds every row so an already created BannerViewHolder sees the newly
                        // stored nativeAd.
                        adapter.notifyDataSetChanged();
                    }
                });
                // The request is built from the first banner id in AdConfig; the result is
                // delivered to the listener set above.
                NativeAdRequestConfiguration configuration = new NativeAdRequestConfiguration.Builder(AdConfig.getFirstBannerId()).build();
                adLoader.loadAd(configuration);
            }
        }
    }

    /**
     * Ignores the call unless id matches this view's requestId. The list is copied into the drugs
     * field for later refreshDrugs calls, and the adapter builds its own item list from it.
     */
    public void setDrugsForId(int id, ArrayList<Drug> drugs) {
        if(requestId == id) {
            ArrayList<Drug> items = new ArrayList<Drug>();
            this.drugs = items;
            items.addAll(drugs);
            adapter.setDrugs(drugs);
        }
    }

    /**
     * Rebuilds the adapter items from the last stored list, which re-evaluates premium state and
     * ad placement at the time of the call.
     */
    public void refreshDrugs() {
        adapter.setDrugs(drugs);
    }

    /**
     * Adapter position 0 is always the header row of view type 0; positions 1 to items.size() show
     * items.get(position - 1), where a Drug flagged is_adw becomes the ad row of type 2 and every
     * other Drug a type 1 drug row.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {
        private ArrayList<Drug> items = new ArrayList<Drug>();
        private boolean divided;

        public DrugsAdapter(boolean divided) {
            this.divided = divided;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            boolean isFirst = position == 0;
            boolean isLast = position == items.size() - 1;
            if(position > 0) {
                boolean dividerVisible = position - 1 == items.size() - 1;
                holder.bind(items.get(position - 1), dividerVisible, divided ? isFirst : false, isLast);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 is the header row, type 2 the ad row, and any other type a drug row, matching
            // getItemViewType.
            if (viewType == 0) {
                ClickableTitleView ctv = new ClickableTitleView(getContext());
                return new PremiumViewHolder(ctv);
            } else if(viewType == 2) {
                if (adProfile != null) {
                    try {
                        // A failure while inflating or configuring the ad layout falls back to an
                        // empty placeholder holder instead of crashing the list.
                        ThirdPartyAdView adView = (ThirdPartyAdView) LayoutInflater.from(getContext()).inflate(R.layout.firestore_ad_view, null);
                        adView.setTrackingIds(AnalyticsLogger.KEY_MOLECULE, source, "", "");
                        return new ThirdPartyAdViewHolder(adView);
                    } catch (Exception e) {
                        return new FallbackViewHolder(new View(getContext()));
                    }
                } else {
                    if (AppSettings.isTablet()) {
                        Dimens.dp(AdViewFactory.getAdHeight());
                        // the shared ad view may still be attached to an earlier holder
                        if (placeholderView.getParent() != null) {
                            ViewGroup parentView = (ViewGroup) placeholderView.getParent();
                            parentView.removeView(placeholderView);
                        }
                        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        placeholderView.setLayoutParams(params);
                        return new BannerViewHolder(placeholderView);
                    } else {
                        NativeBannerView bannerView = new NativeBannerView(getContext());
                        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        bannerView.setLayoutParams(params);
                        // The margins are set on the params object already attached to the banner,
                        // so they still take effect.
                        params.topMargin = Dimens.dp(8);
                        params.bottomMargin = Dimens.dp(8);
                        return new BannerViewHolder(bannerView);
                    }
                }
            } else {
                IconTitleView view = new IconTitleView(parent.getContext());
                return new DrugViewHolder(view);
            }
        }

        /**
         * Rebuilds the item list from scratch on each call, so repeated calls never accumulate ad
         * placeholders. The panel ends up hidden after every call.
         */
        public void setDrugs(ArrayList<Drug> drugs) {
            container.setVisibility(SubscriptionManager.getInstance().hasPremium() == false ? View.VISIBLE : View.GONE);
            // Shows the total count of drugs passed in, before any ad placeholder is added.
            messageView.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", drugs.size()));
            container.setVisibility(View.GONE);
            items = new ArrayList<Drug>();
            for (Drug drug : drugs) {
                items.add(drug);
            }
            // insert a placeholder item where the ad row is shown
            if (SubscriptionManager.getInstance().hasPremium() == false) {
                // A blank Drug with is_adw set stands for the ad row; getItemViewType turns it
                // into type 2.
                Drug drugW = new Drug();
                drugW.is_adw = true;
                if (adProfile != null) {
                    // With an ad profile, the ad goes at index 3 when there are at least 4 drugs,
                    // otherwise at the end. Example: 10 drugs puts it at index 3, adapter position
                    // 4.
                    if (items.size() >= 4) {
                        items.add(3, drugW);
                    } else {
                        items.add(drugW);
                    }
                } else {
                    // Without a profile, lists of up to 5 drugs get the ad at the end; longer
                    // lists get it at index 4. Example: 5 drugs puts it at index 5, 6 drugs at
                    // index 4.
                    if (items.size() <= 5) {
                        items.add(drugW);
                    } else {
                        items.add(4, drugW);
                    }
                }

            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The extra row is the header at position 0, which exists even when items is null or
            // empty.
            if (items == null) return 1;
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                Drug currentDrug = items.get(position - 1);
                if (currentDrug.is_adw) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        abstract class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Default bind does nothing; subclasses that need data override it.
             */
            void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) {

            }
        }

        class DrugViewHolder extends BaseViewHolder {

            IconTitleView drugView;
            Drug drug;

            DrugViewHolder(IconTitleView itemView) {
                super(itemView);
                this.drugView = itemView;
                drugView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Uses the drug stored by the most recent bind, so a recycled view
                            // reports its current item.
                            listener.onDrugSelected(drug);
                        }
                    }
                });
            }

            @Override
            public void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) {
                this.drug = item;
                String price = "";
                String drugName = "";
                if(item != null) {
                    drugName = item.nameRu;
                } else {
                    Log.e("MoleculeInfoView", "mItem.drug.isNull");
                }

                // A price is shown only for active drugs with a positive bound. A missing bound is
                // copied from the other, and the fields of the Drug object itself are changed.
                // Example: 0 and 150 gives "150 руб.", 120 and 300 gives "120 - 300 руб.".
                if (drug.is_active && (drug.priceFrom > 0 || drug.priceTo > 0)) {
                    if (drug.priceFrom == 0) {
                        drug.priceFrom = drug.priceTo;
                    }
                    if (drug.priceTo == 0) {
                        drug.priceTo = drug.priceFrom;
                    }
                    // The bounds are compared with equals, so they are compared as objects and not
                    // by reference.
                    if (drug.priceFrom.equals(drug.priceTo)) {
                        price += drug.priceFrom;
                    } else {
                        price += drug.priceFrom + " - " + drug.priceTo;
                    }
                    price += " руб.";
                }

                // header shown where the list switches between active and withdrawn drugs
                String activeGroup = null;
                // The withdrawn-drugs header is shown above the first item when it is inactive, or
                // whenever is_active differs from the previous drug. The ad placeholder is skipped
                // by stepping back one more index.
                if (items.indexOf(drug) == 0) {
                    if (drug.is_active == false) {
                        activeGroup = "Препараты, выведенные из продажи";
                    }
                } else {
                    Drug prevDrug = items.get(items.indexOf(drug) - 1);
                    if (prevDrug.is_adw) {
                        prevDrug = items.get(items.indexOf(drug) - 2);
                    }
                    if (prevDrug.is_active != drug.is_active) {
                        activeGroup = "Препараты, выведенные из продажи";
                    }
                }

                // The last argument shows the divider; the group title is null when no header
                // applies.
                drugView.setData(activeGroup, drugName, drug.nameRu, price, drug.is_reference, dividerVisible);
            }
        }

        class PremiumViewHolder extends BaseViewHolder {

            ClickableTitleView premiumView;

            PremiumViewHolder(ClickableTitleView itemView) {
                super(itemView);
                this.premiumView = itemView;
                itemView.setClickable(true);
                this.premiumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger2.logGoPremium();
                        // Reports the upsell click to analytics first, then opens the premium
                        // section through the host listener.
                        listener.onSectionOpened("molecule_drugs_go_premium");
                    }
                });

                String label = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString premiumText = new SpannableString(label);
                // The underline spans from index 2 to length - 2, covering only the localized text
                // and leaving the leading sparkle plus space and the trailing space plus sparkle
                // plain.
                premiumText.setSpan(new UnderlineSpan(), 2, label.length() - 2, 0);
                this.premiumView.getTitleView().setText(premiumText);
            }

            @Override
            public void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) {
                // Every bind hides the title, so the header row shows no title.
                this.premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        public class BannerViewHolder extends BaseViewHolder {
            NativeBannerView bannerView;
            View placeholder;

            /**
             * Tablets store the shared placeholder view; phones cast the view to the native banner
             * created in onCreateViewHolder.
             */
            BannerViewHolder(View view) {
                super(view);
                if(AppSettings.isTablet()) {
                    placeholder = view;
                } else {
                    this.bannerView = (NativeBannerView) view;
                }
            }

            @Override
            public void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) {
                // Tablet rows use the shared placeholderView field rather than this holder's own
                // reference.
                if(AppSettings.isTablet()) {
                    placeholderView.setVisibility(View.VISIBLE);
                } else {
                    if (nativeAd != null) {
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.setAd(nativeAd);
                    } else {
                        // INVISIBLE keeps the banner's space in the layout until the ad arrives
                        // and the rebind makes it visible.
                        bannerView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        public class ThirdPartyAdViewHolder extends BaseViewHolder {
            ThirdPartyAdView adView;

            ThirdPartyAdViewHolder(View view) {
                super(view);
                this.adView = (ThirdPartyAdView) view;
            }

            @Override
            void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) { }
        }

        class FallbackViewHolder extends BaseViewHolder {
            /**
             * Holds the empty view used when ad inflation fails; binding defers to the base class,
             * which does nothing.
             */
            FallbackViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Drug item, boolean dividerVisible, boolean groupVisible, boolean repeat) {
                super.bind(item, dividerVisible, groupVisible, repeat);
            }
        }
    }
}
