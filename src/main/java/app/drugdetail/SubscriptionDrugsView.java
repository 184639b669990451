/*
 * Shows one group's drug list below a fixed top row, with one ad entry inserted among the drugs
 * for non-premium users. It also keeps a hidden overlay holding a drug-count message and an
 * access-terms button. Incoming drug lists go through setData, which rewrites the overlay text,
 * keeps a copy for refresh and hands the list to DrugAdapter. The adapter adds an is_adw marker
 * Drug and shifts every entry down by one so that position 0 is the top row. The ad is loaded once
 * at construction and all rows are rebound when it arrives; stub mode reuses a single prebuilt
 * view instead.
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

import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.AnalyticsLogger2;
import app.ads.SubscriptionManager;
import app.lanrero.GradientFactory;
import app.notify.AppSettings;
import app.notify.Dimens;
import app.util.ThemeResolver;

import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.IconTitleView;
import ads.AdViewFactory;

public class SubscriptionDrugsView extends com.google.android.material.internal.ScrimInsetsFrameLayout {
    /**
     * Last list given to setData; refresh() replays it.
     */
    private ArrayList<Drug> drugs = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private DrugPageView.Listener listener;

    /**
     * Overlay layered above the list. Because it is clickable, it takes touches meant for the list
     * while visible; setData hides it on each call.
     */
    private FrameLayout root;
    /**
     * Starts as a loading message; setData replaces it with the drug count.
     */
    private TextView statusText;
    private MaterialButton accessButton;
    private FrameLayout accentBar;
    /**
     * Stub-mode ad view, created once and wrapped by every ad holder.
     */
    private View adView;
    /**
     * When non-null, no native ad is requested and setItems places the ad entry at index 3.
     */
    private AdProfile adProfile;
    private NativeAdLoader adLoader = null;
    /**
     * Null until an ad loads; native ad rows stay INVISIBLE meanwhile.
     */
    private NativeAd nativeAd = null;

    public SubscriptionDrugsView(Context context, DrugPageView.Listener listener) {
        super(context);
        this.listener = listener;
        // The list is added to this layout before the overlay, so the overlay draws on top of it.
        initRecycler();
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        root = new FrameLayout(getContext());
        root.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        // Clickable so that taps on the overlay are consumed and do not reach the list below.
        root.setClickable(true);
        accentBar = new FrameLayout(getContext());
        accentBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(8)));
        accentBar.setBackground(GradientFactory.createTopBottomGradient());
        root.addView(accentBar);
        statusText = new TextView(getContext());
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextColor(0xFFD50000);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        textParams.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        statusText.setLayoutParams(textParams);
        statusText.setText("Загрузка данных ...");
        root.addView(statusText);
        accessButton = new MaterialButton(getContext());
        accessButton.setCornerRadius(Dimens.dp(8));
        accessButton.setBackgroundTintList(ColorStateList.valueOf(0xFF1A73E8));
        accessButton.setTextColor(-1);
        accessButton.setText("Условия доступа");
        // The button reports the "ftg_drugs" action to the listener as a query change.
        accessButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SubscriptionDrugsView.this.dispatchAction("ftg_drugs");
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(56));
        buttonParams.bottomMargin = Dimens.dp(36);
        buttonParams.leftMargin = Dimens.dp(16);
        buttonParams.rightMargin = Dimens.dp(16);
        // Gravity.BOTTOM pins the button to the overlay's lower edge.
        buttonParams.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(buttonParams);
        root.addView(accessButton);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.BOTTOM;
        root.setLayoutParams(rootParams);
        this.addView(root);
        refreshAdBackground();
        // The overlay starts hidden.
        root.setVisibility(View.GONE);

        // Runs before the adapter exists; the load callback touches adapter only when an ad
        // arrives.
        loadAds();

        adapter = new DrugAdapter(true);
        recyclerView.setAdapter(adapter);

        // Premium reported with neither a purchase token nor an order id detaches the adapter, so
        // no rows show. setData still feeds the stored adapter.
        if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) && TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)) {
            if (SubscriptionManager.getInstance().hasPremium()) {
                recyclerView.setAdapter(null);
            }
        }
    }
    /**
     * Reapplies the gradient to the accent bar; the null check covers calls made before the bar is
     * built.
     */
    private void refreshAdBackground() {
        if (accentBar != null) {
            accentBar.setBackground(GradientFactory.createTopBottomGradient());
        }
    }


    /**
     * Forwards an action string through onQueryChanged; does nothing when there is no listener.
     */
    private void dispatchAction(String action) {
        if (this.listener != null) {
            this.listener.onQueryChanged(action);
        }
    }
    /**
     * Makes this layout clickable and adds a full-size RecyclerView as its first child.
     */
    private void initRecycler() {
        this.setClickable(true);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        this.addView(recyclerView);
    }

    private void loadAds() {
        // In stub mode only the shared placeholder is created, lazily, and no request is sent.
        if (AppSettings.isStubAds()) {
            if (adView == null) {
                adView = AdViewFactory.createAdView(getContext());
            }
            return;
        }

        adProfile = AdManager.getInstance().adProfile;
        // With premium or an ad profile no request is made, so nativeAd stays null.
        if (SubscriptionManager.getInstance().hasPremium() || adProfile != null) {
            return;

        }

        adLoader = new NativeAdLoader(getContext());
        adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Log.d("yandex", "native.onAdFailedToLoad " + adRequestError);
            }

            @Override
            public void onAdLoaded(NativeAd loadedAd) {
                Log.d("yandex", "native.onAdLoaded");
                nativeAd = loadedAd;
                // A full rebind, since the ad entry's position is not tracked here; the AD holder
                // then shows the banner.
                adapter.notifyDataSetChanged();
            }
        });
        // Create ad request configuration.
        final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration
                .Builder(AdConfig.getFirstBannerId())
                .build();
        // Load ad by passing ad request configuration.
        adLoader.loadAd(nativeAdRequestConfiguration);
    }

    /**
     * items must be non-null because its size feeds the status text: for example, 12 drugs give "В
     * группе 12 препаратов.".
     */
    private void setData(ArrayList<Drug> items) {
        root.setVisibility(View.GONE);
        statusText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", items.size()));

        // A fresh list is created before copying. So refresh(), which passes the current drugs
        // list, copies from the old list object and not from the list being filled.
        drugs = new ArrayList<>();
        drugs.addAll(items);
        root.setVisibility(View.GONE);
        // The adapter receives the caller's list and makes its own copy.
        adapter.setItems(items);
    }

    public void onDrugsUpdated(int groupID, ArrayList<Drug> drugs) {
        setData(drugs);
    }

    /**
     * Rebuilds from the last stored list and inserts the ad entry again according to the current
     * premium state.
     */
    public void refresh() {
        setData(drugs);
    }


    /**
     * Adapter positions are offset by one: position 0 is the top row and position p > 0 shows
     * items[p - 1]. With 3 drugs, no premium and no profile, items is [d0, d1, d2, ad] and
     * getItemCount is 5; positions 1 to 3 are drugs and 4 is the ad.
     */
    public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.DrugBaseHolder> {
        private ArrayList<Drug> items = new ArrayList<>();

        /**
         * Set to true by the constructor; onBindViewHolder passes showTitle only when it is set.
         */
        private boolean showHeader;

        public DrugAdapter(boolean showHeader) {
            this.showHeader = showHeader;
        }

        /**
         * Ad holder. Stub mode wraps the shared adView; otherwise it wraps a NativeBannerView
         * filled on bind. bind ignores the drug and the flags.
         */
        public class AdHolder extends DrugBaseHolder {
            View view;
            NativeBannerView bannerView;

            AdHolder(View view) {
                super(view);
                if (AppSettings.isStubAds()) {
                    this.view = view;
                } else {
                    bannerView = (NativeBannerView)view;
                }
            }

            @Override
            public void bind(final Drug item, boolean showDivider, boolean showTitle, boolean showBottom) {

                if (AppSettings.isStubAds()) {
                    adView.setVisibility(VISIBLE);
                } else {
                    if (nativeAd != null) {
                        bannerView.setVisibility(VISIBLE);
                        bannerView.setAd(nativeAd);
                    } else {
                        // INVISIBLE keeps the row's layout space until an ad loads.
                        bannerView.setVisibility(INVISIBLE);
                    }
                }
            }
        }

        /**
         * Drug row holder; a tap sends the bound drug to the listener.
         */
        class DrugHolder extends DrugBaseHolder {
            IconTitleView drugView;
            Drug drug;


            DrugHolder(IconTitleView v) {
                super(v);
                drugView = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrugSelected(drug);
                        }
                    }
                });
            }

            @Override
            void bind(Drug item, boolean showDivider, boolean showTitle, boolean showBottom) {
                drug = item;
                String drugName;
                if (item != null) {
                    drugName = item.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                    drugName = "";
                }
                String priceInfo = "";
                // Same price rule as elsewhere: priceFrom 0 with priceTo 150 becomes "150 руб.",
                // and the Drug's priceFrom is overwritten with 150. Differing bounds show as "from
                // - to руб.".
                if (drug.is_active && (drug.priceFrom > 0 || drug.priceTo > 0)) {
                    if(drug.priceFrom == 0)
                        drug.priceFrom = drug.priceTo;
                    if(drug.priceTo == 0)
                        drug.priceTo = drug.priceFrom;
                    priceInfo = drug.priceFrom.equals(drug.priceTo) ? "" + drug.priceFrom : drug.priceFrom + " - " + drug.priceTo;
                    priceInfo += " руб.";
                }

                // A label appears where activity changes from the previous drug, or on an
                // inactive first entry. The inserted ad entry (never at index 0 or 1 when a drug
                // follows it) is skipped.
                int index = items.indexOf(drug);
                Drug previous = index != 0 ? items.get(index - 1) : null;
                if (previous != null && previous.is_adw) {
                    previous = items.get(index - 2);
                }
                // The withdrawn-from-sale label goes above the first drug of each run whose active
                // flag differs from the previous drug; for example [active, inactive, inactive]
                // labels only the second entry.
                String title = (index == 0) ?
                        (!drug.is_active ? "Препараты, выведенные из продажи" : null) :
                        ((previous.is_active != drug.is_active) ?
                                "Препараты, выведенные из продажи"
                                : null);

                // showDivider travels as the last argument; onBindViewHolder sets it only for the
                // final entry.
                drugView.setData(title,
                        drugName, drug.nameRu, priceInfo, drug.is_reference,
                        showDivider);
            }
        }

        /**
         * Base holder with a no-op bind, so every row type can be bound with the same call.
         */
        class DrugBaseHolder extends RecyclerView.ViewHolder {
            DrugBaseHolder(View v) {
                super(v);
            }

            void bind(Drug drug, boolean showDivider, boolean showTitle, boolean showBottom) {
            }
        }

        @Override
        public void onBindViewHolder(DrugBaseHolder holder, int position) {
            boolean last, first;
            boolean lastInSection, firstInSection;
            first  = position == 0;
            last = (position == items.size() - 1);

            // Position 0 is bound with null and no flags, and later positions bind items[position
            // - 1]. showDivider is true only for the last entry, for example position 4 when items
            // has 4 entries. Inside this branch first is false, so showTitle is always false.
            if (position > 0) {
                lastInSection = (position - 1) == items.size() - 1;
                firstInSection = first;
                holder.bind(items.get(position - 1), lastInSection, showHeader ? firstInSection : false, last);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        /**
         * View types: 0 is the top row, 1 a drug and 2 the ad entry, as returned by
         * getItemViewType.
         */
        private final int PREMIUM = 0;
        private final int DRUG = 1;
        private final int AD = 2;

        @Override
        public DrugBaseHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == PREMIUM) {
                ClickableTitleView titleView = new ClickableTitleView(getContext());
                return new PremiumHolder(titleView);
            }
            if (viewType == AD) {
                if (AppSettings.isStubAds()) {
                    Dimens.dp(AdViewFactory.getAdHeight());
                    // Android refuses to add a view that already has a parent, so the shared stub
                    // view is removed from its current parent first.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(params);
                    return new AdHolder(adView);
                } else {
                    NativeBannerView bannerView = new NativeBannerView(getContext());
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerView.setLayoutParams(params);
                    params.topMargin = Dimens.dp(8);
                    params.bottomMargin = Dimens.dp(8);
                    return new AdHolder(bannerView);
                }
            }

            // Any other type, including DRUG, gets a plain drug row.
            IconTitleView drugView = new IconTitleView(parent.getContext());
            return new DrugHolder(drugView);
        }

        /**
         * Copies the given list, then for non-premium users inserts a new Drug with only is_adw
         * set. With an ad profile it goes at index 3 if there are at least 4 drugs, else last.
         * Without one it goes last for up to 5 drugs, else at index 4; 8 drugs give index 4, shown
         * at adapter position 5.
         */
        public void setItems(ArrayList<Drug> items) {
            this.items = new ArrayList<>();
            for (Drug d : items) {
                this.items.add(d);
            }

            if (!SubscriptionManager.getInstance().hasPremium()) {
                final Drug adDrug = new Drug();
                adDrug.is_adw = true;

                if (adProfile != null) {
                    if (this.items.size() >= 4) {
                        this.items.add(3, adDrug);
                    } else {
                        this.items.add(adDrug);
                    }
                } else {
                    if (this.items.size() <= 5) {
                        this.items.add(adDrug);
                    } else {
                        this.items.add(4, adDrug);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row for the top row; with a null list only that row exists.
            return items == null ? 1 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return PREMIUM;
            }
            // The is_adw marker selects AD; everything else is a drug row.
            return items.get(position - 1).is_adw ? AD : DRUG;
        }

        /**
         * Top row holder: a tap logs an analytics event and opens the "ftg_drugs_go_premium"
         * section through the listener.
         */
        class PremiumHolder extends DrugBaseHolder {
            ClickableTitleView premiumView;

            PremiumHolder(ClickableTitleView v) {
                super(v);
                premiumView = v;
                v.setClickable(true);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        listener.onSectionOpened("ftg_drugs_go_premium");
                    }
                });
                String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString content = new SpannableString(title);
                // The underline spans index 2 to length - 2. Since "✨" is one UTF-16 char, this
                // skips "✨ " at the start and " ✨" at the end, underlining only the resource text.
                content.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                v.getTitleView().setText(content);
            }

            @Override
            void bind(Drug drug, boolean append, boolean prepend, boolean last) {
                // Every bind hides the title text, so the top row stays in the list but shows no
                // title.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }
    }
    /**
     * Created in the constructor after loadAds; setData and the ad callback both go through it.
     */
    private DrugAdapter adapter;
}
