/*
 * Shows one drug's screen: a toolbar with bookmark add/remove buttons over a RecyclerView that
 * lists the drug's name, price, dosage forms (on sale first, then not active) and an ad row. The
 * constructor builds the views, registers drugListener with the app's background sync, asks it for
 * the drug and starts ad loading. When onDrugInfoLoaded delivers the drug whose str_id matches,
 * showDrug fills FormsAdapter once and the loading overlay is removed. Tapping a form card opens a
 * full or lite detail overlay, which then receives the download and instruction-state events until
 * closeForm removes it; unsubscribe detaches the listener.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;
import app.ads.SubscriptionManager;
import app.lanrero.GradientFactory;
import app.lanrero.LoadingView;
import app.lanrero.SpacerView;
import app.lanrero.TitleView;
import app.util.TextFormatUtils;
import app.util.ThemeResolver;

import app.notify.AppSettings;
import app.notify.Dimens;

import ads.AdViewFactory;

import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.ContentView;
import ru.telrira.drugs.view.DividerView;
import ru.telrira.drugs.view.ExpandableItemView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.SpacedDividerView;
import ru.telrira.drugs.view.TextTitleView;
import ru.telrira.drugs.view.ThirdPartyAdView;

public class DrugFormView2 extends FrameLayout
{
    /**
     * A 4 dp strip with a gradient background, placed by buildViews just below the toolbar.
     */
    private View divider;
    private ImageView bookmarkAddButton;
    private ImageView bookmarkRemoveButton;
    /**
     * Inflated in the constructor only when AdConfig.shouldShowAds() holds, using the lite or full
     * layout to match AppSettings. It starts GONE and sends clicks to callback.onLinkOpened.
     */
    private View selfAdView;
    /**
     * Starts as the id passed to the constructor; showDrug replaces it with the loaded drug's own
     * id.
     */
    private int drugId;
    /**
     * Key compared with every drug delivered to drugListener, since the sync listener also
     * receives loads requested by other screens.
     */
    private String drugStrId;
    private boolean isAttached = false;
    /**
     * Set by the first showDrug call so later deliveries of the same drug do not append a second
     * set of rows to the adapter.
     */
    private boolean drugLoaded = false;
    /**
     * Receives navigation, bookmark and link events from the toolbar, the buttons and the list
     * rows.
     */
    private DrugPageView.Listener callback;
    private Toolbar toolbar;
    /**
     * Detail overlay for the full layout; non-null exactly while such an overlay is open. showForm
     * replaces it and closeForm clears it.
     */
    private DrugDetailView2 formView;
    /**
     * Null until showDrug runs; the bookmark buttons, the form cards and the type 42 ad row all
     * read it.
     */
    private Drug drug;
    /**
     * Detail overlay used instead of formView when the lite layout is active; managed the same
     * way.
     */
    private BookmarkToolbar formViewLite;
    private RecyclerView recyclerView;
    private FormsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Full-screen overlay added when the view is built with loading=true; removed and nulled when
     * the matching drug arrives.
     */
    private LoadingView loadingView;

    /**
     * Passed to every ExpandableItemView the adapter creates; link clicks are ignored.
     */
    private ExpandableItemView.DetailLinkListener formsActionListener = new ExpandableItemView.DetailLinkListener()
    {
        @Override
        public void onLinkClick(String url)
        {
        }
    };
    /**
     * Registered with the background sync in the constructor and removed in unsubscribe. Only the
     * drug-info, file, PDF and instruction-state callbacks do anything; each forwards to whichever
     * detail overlay is open.
     */
    private DrugsDataThread.DrugsListener drugListener = new DrugsDataThread.DrugsListener()
    {

        @Override
        public void onInitialized()
        {

        }

        @Override
        public void onSearchComplete(SearchResult result)
        {
        }

        @Override
        public void onSearchHistoryLoaded()
        {
        }

        @Override
        public void onHistoryLoaded()
        {
        }

        @Override
        public void onBookmarksLoaded()
        {

        }

        @Override
        public void onBookmarksGroupsChanged()
        {

        }

        @Override
        public void onBookmarksGroupChanged(String groupKey, String groupName)
        {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug)
        {
            // The listener is shared, so a drug with another str_id means someone else's request
            // and is only logged below.
            if (drug.str_id.equals(drugStrId))
            {
                Log.d("DrugsList", DrugFormView2.this.hashCode() + " DrugFormView onDrugLoaded Viewdrug Drug - " + drug.nameRu);
                // The list is filled before the loading overlay is removed, so the overlay never
                // uncovers an empty list.
                showDrug(drug);
                if (loadingView != null)
                {
                    removeView(loadingView);
                    loadingView = null;
                }
            }
            else
            {
                Log.e("DrugsList", "onDrugLoaded " + drug.str_id + " " + drugStrId);
            }
        }

        // Failed, finished and in-progress downloads all follow this pattern. Each open overlay is
        // updated separately, and nothing happens when no form is open.
        @Override
        public void onFileDownloadFailed(FileData file)
        {
            if (formView != null)
            {
                formView.setFileData(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setFileData(file);
            }
        }

        @Override
        public void onPdfDownloadFailed(PdfFile file)
        {
            if (formView != null)
            {
                formView.setPdfFile(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setPdfFile(file);
            }
        }

        // A finished PDF marks the file in the full overlay and refreshes the options in the lite
        // one.
        @Override
        public void onPdfDownloadSuccess(PdfFile file)
        {
            if (formView != null)
            {
                formView.setPdfFileMark(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setPdfOptions(file);
            }
        }

        @Override
        public void onFileDownloadSuccess(FileData file)
        {
            if (formView != null)
            {
                formView.setFileDataMark(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setFileStatus(file);
            }
        }

        @Override
        public void onFileDownloadProgress(FileData file)
        {
            if (formView != null)
            {
                formView.setFileDataStatus(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setFileInfo(file);
            }
        }

        @Override
        public void onPdfDownloadProgress(PdfFile file)
        {
            if (formView != null)
            {
                formView.setPdfFileStatus(file);
            }
            if (formViewLite != null)
            {
                formViewLite.setPdfStatus(file);
            }
        }

        @Override
        public void onDrugsByMoleculeLoaded(int mnnId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {
        }

        @Override
        public void onDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {

        }

        // Instruction state goes to both overlays; the list rows themselves do not show it.
        @Override
        public void onInstructionStateChanged(InstructionState state)
        {
            if (formView != null)
            {
                formView.setInstructionState(state);
            }
            if (formViewLite != null)
            {
                formViewLite.setInstructionState(state);
            }
        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items)
        {

        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result)
        {

        }

        @Override
        public void onFtgDrugsLoaded(int ftgId, ArrayList<Drug> drugs)
        {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {

        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result)
        {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs)
        {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult result)
        {

        }

        @Override
        public void onAtcDrugsLoaded(int atcId, ArrayList<Drug> drugs)
        {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int atcFormId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {

        }

        @Override
        public void onDrugsByFtgLoaded(int atcId, LinkedHashMap<String, ArrayList<Drug>> drugs)
        {
        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult result)
        {
        }

        @Override
        public void onMkb10Loaded(String key, ArrayList<RefBookItem> items)
        {
        }

        @Override
        public void onMoleculeDrugsLoaded(int mkbId, ArrayList<Drug> drugs)
        {
        }

        @Override
        public void onAtcRefItemsLoaded(String key, ArrayList<RefBookItem> items)
        {
        }

        @Override
        public void onAllDrugsLoaded()
        {

        }
    };
    /**
     * Created by loadNativeAd only when self ads are disabled and the user has no premium.
     */
    private NativeAdLoader nativeAdLoader = null;
    /**
     * Set when the ad loader reports success; NativeAdHolder reads it on each bind and hides the
     * banner while it is null.
     */
    private NativeAd nativeAd = null;

    /**
     * Model of one list row. type is also the adapter's view type and decides which fields matter:
     * extraTopMargin for 0; title, textSize and bold for 40; title and textSize for 41; subtitle,
     * showIcon and form for 31. Types 35, 36, 38, 39 and 42 carry no data.
     */
    private class FormItem
    {
        int type;
        String title;
        String subtitle;
        public int extraTopMargin = 0;
        public int textSize;
        public boolean bold = false;
        public boolean expanded = false;
        public boolean showIcon = true;
        DrugForm form;
        public boolean selectable;
    }

    /**
     * Holds the rows that showDrug builds in items and turns each row's type into a matching view
     * and holder.
     */
    public class FormsAdapter extends RecyclerView.Adapter<FormsAdapter.BaseHolder>
    {
        private ArrayList<FormItem> items = new ArrayList<>();
        private boolean showAds;

        public FormsAdapter(boolean showAds)
        {
            this.showAds = showAds;
        }

        @Override
        public void onBindViewHolder(@NonNull DrugFormView2.FormsAdapter.BaseHolder holder, int position)
        {
            holder.bind(items.get(position));
        }

        @NonNull
        @Override
        public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // View types: 0 remove-ads link, 40 bold drug name, 41 price line, 38 not-active
            // header, 35 divider, 39 native banner, 42 third-party ad, 31 form card, 36 closing
            // spaced divider. Any other type falls through to an ExpandableItemView at the end.
            if (viewType == 0)
            {
                ClickableTitleView premiumView = new ClickableTitleView(DrugFormView2.this.getContext());
                PremiumHolder holder = new PremiumHolder(premiumView);
                return holder;
            }
            else if (viewType == 40)
            {
                TitleView titleView = new TitleView(getContext());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(layoutParams);
                ListTitleHolder holder = new ListTitleHolder(titleView);
                return holder;
            }
            else if (viewType == 41)
            {
                TextTitleView titleView = new TextTitleView(getContext());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(layoutParams);
                TitleHolder holder = new TitleHolder(titleView);
                return holder;
            }
            else if (viewType == 38)
            {
                NotActiveTitleView titleView = new NotActiveTitleView(DrugFormView2.this.getContext());
                NotActiveHolder holder = new NotActiveHolder(titleView);
                return holder;
            }
            else if (viewType == 35)
            {
                DividerView dividerView = new DividerView(DrugFormView2.this.getContext(), false);
                DividerHolder holder = new DividerHolder(dividerView);
                return holder;
            }
            else if (viewType == 39)
            {
                View adView = new NativeBannerView(getContext());
                // The banner gets 8 dp above and below so it stands apart from the form cards
                // around it.
                ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = Dimens.dp(8);
                params.bottomMargin = Dimens.dp(8);
                adView.setLayoutParams(params);
                NativeAdHolder holder = new NativeAdHolder(adView);
                return holder;
            }
            else if (viewType == 42)
            {
                // The third-party ad view comes from a layout resource and is tagged with the
                // drug's name for tracking; drug is set by then because rows exist only after
                // showDrug.
                try
                {
                    ThirdPartyAdView thirdPartyAdView = (ThirdPartyAdView) LayoutInflater.from(getContext()).inflate(R.layout.firestore_ad_view, null);
                    thirdPartyAdView.setTrackingIds(AnalyticsLogger.KEY_DRUG, drug.nameRu, "", "");
                    ThirdPartyAdHolder holder = new ThirdPartyAdHolder(thirdPartyAdView);
                    return holder;
                }
                catch (Exception ex)
                {
                    // If inflating or tagging throws, a 50-unit SpacerView in a plain BaseHolder
                    // takes the row, so the list still binds and the ad slot stays blank.
                    View adView = new SpacerView(getContext(), 50);
                    BaseHolder holder = new BaseHolder(adView);
                    return holder;
                }
            }
            else if (viewType == 31)
            {
                ContentView contentView = new ContentView(DrugFormView2.this.getContext(), true, null);
                FormCardHolder holder = new FormCardHolder(contentView);
                return holder;
            }
            else if (viewType == 36)
            {
                SpacedDividerView spacerView = new SpacedDividerView(DrugFormView2.this.getContext());
                SpacerHolder holder = new SpacerHolder(spacerView);
                return holder;
            }
            // Fallback for every type not matched above.
            ExpandableItemView formView = new ExpandableItemView(DrugFormView2.this.getContext(), formsActionListener);
            FormItemHolder holder = new FormItemHolder(formView);
            return holder;
        }

        @Override
        public int getItemCount()
        {
            // An absent list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).type;
        }

        /**
         * Base for every holder; its default bind does nothing, which is what the spacer fallback
         * for type 42 relies on.
         */
        class BaseHolder extends RecyclerView.ViewHolder
        {
            BaseHolder(View itemView)
            {
                super(itemView);
            }

            void bind(FormItem item)
            {
            }
        }

        class ListTitleHolder extends BaseHolder
        {
            TitleView titleView;
            FormItem item;

            ListTitleHolder(TitleView view)
            {
                super(view);
                this.titleView = view;
            }

            /**
             * Sets the title text and size, then picks bold sans-serif-normal when item.bold is
             * set, otherwise normal sans-serif-medium; showDrug sets bold only for the drug name.
             */
            void bind(FormItem item)
            {
                this.item = item;
                titleView.set(item.title);
                titleView.getTitleView().setTextSize(item.textSize);
                if (item.bold)
                {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                }
                else
                {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        class TitleHolder extends BaseHolder
        {
            TextTitleView titleView;
            FormItem item;

            TitleHolder(TextTitleView view)
            {
                super(view);
                this.titleView = view;
            }

            void bind(FormItem item)
            {
                this.item = item;
                titleView.set(item.title);
                titleView.getTitleView().setTextSize(this.item.textSize);
            }
        }

        class FormCardHolder extends BaseHolder
        {
            FormItem item;
            ContentView formView;

            FormCardHolder(ContentView view)
            {
                super(view);
                this.formView = view;
            }

            /**
             * The click listener is set anew on every bind. It reads FormCardHolder.this.item when
             * the delayed task runs, so a recycled holder opens the form it is bound to at that
             * moment, 300 ms after the tap.
             */
            void bind(FormItem item)
            {
                this.item = item;
                formView.setContent(false, item.subtitle, true, item.showIcon, false);
                formView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        DrugFormView2.this.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showForm(drug, FormCardHolder.this.item.form);
                            }
                        }, 300);
                    }
                });
            }
        }

        class FormItemHolder extends BaseHolder
        {
            FormItem item;
            ExpandableItemView formView;

            FormItemHolder(ExpandableItemView view)
            {
                super(view);
                this.formView = view;
                // Set once per holder; the listener reads the item field that the latest bind
                // stored.
                view.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The toggle runs only when an item is bound and the view reports itself
                        // expanded. The rebind at the current adapter position comes 100 ms later
                        // when expanding and 200 ms when collapsing, and it calls
                        // setContentVisible through bind.
                        if (item != null && formView.isExpanded())
                        {
                            item.expanded = !item.expanded;
                            formView.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyItemChanged(getAdapterPosition());
                                }
                            }, item.expanded ? 100 : 200);
                        }
                    }
                });
            }

            void bind(FormItem item)
            {
                this.item = item;
                // Rows of types 1, 2, 3, 28, 29, 33 and 34 are shown without a link; every other
                // type is shown as a link.
                final boolean link = item.type != 1 &&
                        item.type != 2 &&
                        item.type != 28 &&
                        item.type != 29 &&
                        item.type != 3 &&
                        item.type != 34 &&
                        item.type != 33;
                formView.setData(link, item.title, item.subtitle, true, item.showIcon, false);
                formView.setContentVisible(item.expanded);
            }
        }

        class SpacerHolder extends BaseHolder
        {
            FormItem item;
            SpacedDividerView spacerView;

            SpacerHolder(SpacedDividerView view)
            {
                super(view);
                this.spacerView = view;
            }

            void bind(FormItem item)
            {
                this.item = item;
            }
        }

        class DividerHolder extends BaseHolder
        {
            FormItem item;
            DividerView dividerView;

            DividerHolder(DividerView view)
            {
                super(view);
                this.dividerView = view;
            }

            void bind(FormItem item)
            {
                this.item = item;
            }
        }

        class NotActiveHolder extends BaseHolder
        {
            NotActiveTitleView notActiveView;
            FormItem item;
            boolean isActive;

            NotActiveHolder(NotActiveTitleView view)
            {
                super(view);
                this.notActiveView = view;
            }

            /**
             * The title is shown while isActive is false and hidden when it is true.
             */
            @Override
            void bind(FormItem item)
            {
                this.item = item;
                notActiveView.getNotActiveTitleView().setVisibility(isActive ? GONE : VISIBLE);
            }
        }

        class PremiumHolder extends BaseHolder
        {
            ClickableTitleView premiumView;
            FormItem item;

            /**
             * The click is logged for analytics and then passed to callback as a link. The title
             * has "✨ " in front and " ✨" behind the remove-ads text; each emoji is one UTF-16
             * unit, so underlining from index 2 to length − 2 covers exactly that text. For a
             * 10-character text the title is 14 long and the underline spans 2 to 12.
             */
            PremiumHolder(ClickableTitleView view)
            {
                super(view);
                this.premiumView = view;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AnalyticsLogger2.logGoPremium();
                        callback.onLinkOpened("drug_forms_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString premiumText = new SpannableString(title);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                premiumText.setSpan(underlineSpan, 2, title.length() - 2, 0);
                premiumView.getTitleView().setWrappedTextCentered(premiumText, Dimens.WRAP_WIDTH, true);
            }

            /**
             * Pushes the row down by extraTopMargin (the toolbar height from showDrug) and hides
             * the title view.
             */
            @Override
            void bind(FormItem item)
            {
                this.item = item;
                premiumView.setExtraTopMargin(item.extraTopMargin);
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Wraps the NativeBannerView that onCreateViewHolder made for type 39.
         */
        public class NativeAdHolder extends BaseHolder
        {
            NativeBannerView nativeBannerView;

            NativeAdHolder(@NonNull View itemView)
            {
                super(itemView);
                nativeBannerView = (NativeBannerView) itemView;
            }

            @Override
            void bind(FormItem item)
            {
                // With self ads enabled, this moves DrugFormView2's adView field, which
                // loadNativeAd creates, out of any earlier row into this one and shows it. The
                // holder has no field of that name, so the outer one is used. Otherwise the
                // Yandex banner is shown once an ad has arrived. INVISIBLE rather than GONE keeps
                // the row's space while no ad exists.
                if (AppSettings.isSelfAdEnabled())
                {
                    if (adView.getParent() != null)
                    {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    nativeBannerView.addView(adView);
                    adView.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (nativeAd != null)
                    {
                        nativeBannerView.setVisibility(VISIBLE);
                        nativeBannerView.setAd(nativeAd);
                    }
                    else
                    {
                        nativeBannerView.setVisibility(INVISIBLE);
                    }
                }
            }
        }

        /**
         * Tracking ids are set when the view is created, so binding does nothing.
         */
        public class ThirdPartyAdHolder extends BaseHolder
        {
            ThirdPartyAdView adView;

            ThirdPartyAdHolder(View itemView)
            {
                super(itemView);
                adView = (ThirdPartyAdView) itemView;
            }

            @Override
            void bind(FormItem item)
            {

            }
        }

    }

    /**
     * Created once by loadNativeAd when self ads are enabled and shared by every NativeAdHolder,
     * which moves it into the row it binds.
     */
    private View adView;

    /**
     * Order matters here: buildViews creates the buttons, toolbar and list that the following
     * lines configure. The adapter is set up before the listener is registered and loadDrugInfo is
     * called, because showDrug writes into adapter.items.
     */
    public DrugFormView2(Context context, int drugId, String drugStrId, boolean loading, DrugPageView.Listener callback)
    {
        super(context);
        if (AdConfig.shouldShowAds())
        {
            if (AppSettings.getInstance().isLiteLayout())
            {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            }
            else
            {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }
            selfAdView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DrugFormView2.this.callback.onLinkOpened("drug_forms_self_ad", "");
                }
            });
            selfAdView.setVisibility(GONE);
        }
        // Runs before buildViews and the toolbar styling, which read Dimens and ThemeResolver
        // values.
        AppSettings.getInstance().applySettings();
        this.drugId = drugId;
        this.drugStrId = drugStrId;
        this.callback = callback;
        buildViews();
        // Only the add button shows at first; updateBookmarkIcon in showDrug, or a later
        // updateBookmarks, switches to the right one.
        bookmarkRemoveButton.setVisibility(GONE);
        bookmarkAddButton.setClickable(true);
        bookmarkAddButton.setBackgroundResource(Dimens.selectableBackground);
        bookmarkRemoveButton.setClickable(true);
        bookmarkRemoveButton.setBackgroundResource(Dimens.selectableBackground);

        // Both buttons send the same toggle event with the current drug; which of them is visible
        // is decided elsewhere.
        bookmarkAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                {
                    if (DrugFormView2.this.callback != null)
                    {
                        DrugFormView2.this.callback.onBookmarkToggled(drug);
                    }
                }
            }
        });
        bookmarkRemoveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (DrugFormView2.this.callback != null)
                {
                    DrugFormView2.this.callback.onBookmarkToggled(drug);
                }
            }
        });
        // Replaces the title colour that buildViews set with the accent colour and adds the themed
        // back icon; back navigation goes to callback.onViewClicked.
        toolbar.setBackgroundColor(ThemeResolver.getBackgroundColor());
        toolbar.setTitleTextColor(ThemeResolver.getAccentColor());
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DrugFormView2.this.callback.onViewClicked(DrugFormView2.this);
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The showAds flag passed here is stored by the adapter, but binding does not read it.
        adapter = new FormsAdapter(false);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off for the list.
        this.recyclerView.setNestedScrollingEnabled(false);

        App.instanceRef.get().backgroundSync.addListener(drugListener);

        App.instanceRef.get().backgroundSync.loadDrugInfo(drugId, drugStrId);
        // Added after the toolbar and buttons, so the loading overlay covers everything until the
        // drug arrives.
        if (loading)
        {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }
        loadNativeAd();
    }

    /**
     * Adds one card (type 31) per form, each followed by a divider except where noted below. With
     * active=true the first pass lists only on-sale dosages, and the second pass appends the
     * remaining not-on-sale ones after a label. With active=false the first pass takes every
     * dosage and the second pass is skipped.
     */
    private void addFormsSection(ArrayList<DrugForm> forms, boolean hasNext, boolean active)
    {
        for (DrugForm form : forms)
        {
            // The set is rebuilt for each form, so it only removes repeats within one form's list
            // of dosages.
            HashSet<String> formMap = new HashSet<>();
            String subtitle = "";
            for (FormData data : form.formData)
            {
                if (!TextUtils.isEmpty(data.dosage))
                {
                    // Example with active=true and dosages A on sale, B not on sale, A not on
                    // sale: this pass gives "A". The next pass skips A because it is already
                    // listed and collects "B", giving "A<br>нет в продаже: B".
                    if (active && !data.is_active) continue;
                    if (formMap.contains(data.dosage)) continue;
                    if (subtitle.length() == 0)
                    {
                        subtitle = data.dosage;
                    }
                    else
                    {
                        subtitle = subtitle + "; " + data.dosage;
                    }
                    formMap.add(data.dosage);
                }
            }
            String notActive = "";
            for (FormData data : form.formData)
            {
                if (!TextUtils.isEmpty(data.dosage))
                {
                    if (!active) continue;
                    if (data.is_active) continue;
                    if (formMap.contains(data.dosage)) continue;
                    if (notActive.length() == 0)
                    {
                        notActive = data.dosage;
                    }
                    else
                    {
                        notActive = notActive + "; " + data.dosage;
                    }
                }
            }
            if (notActive.length() > 0)
            {
                if (subtitle.length() > 0)
                {
                    subtitle = subtitle + "<br>";
                }
                subtitle = subtitle + "нет в продаже: " + notActive;
            }
            FormItem formItem = new FormItem();
            formItem.type = 31;
            // The subtitle puts the composition name first and the dosage summary after it,
            // wrapped in <br> and <small> tags for ContentView.
            formItem.subtitle = form.composition_name_ru + "<br><small>"+subtitle+"</small>";
            formItem.showIcon = false;
            formItem.expanded = true;
            formItem.form = form;
            formItem.textSize = 22;

            adapter.items.add(formItem);
            // A divider follows every card but the last; with hasNext the last card gets one too.
            // For example, three on-sale forms with inactive forms after them give three dividers,
            // the last one coming before the not-active header.
            if (forms.size() - 1 > forms.indexOf(form) || hasNext)
            {
                FormItem spacer = new FormItem();
                spacer.type = 35;
                adapter.items.add(spacer);
            }
        }
    }

    /**
     * Runs once per view. It records the drug, logs the screen, adds it to the recent list and
     * sets the bookmark icon. Then it builds the rows in order: toolbar spacer, name, optional
     * price, on-sale forms, not-active header and forms, an ad unless the user has premium, and a
     * closing spacer.
     */
    private void showDrug(Drug drug)
    {
        if (drugLoaded)
        {
            return;
        }
        drugLoaded = true;
        this.drug = drug;
        AnalyticsLogger.logScreenView(AnalyticsLogger.KEY_DRUG, "", drug.nameRu, "", "");
        RecentRecord recentRecord = new RecentRecord();
        recentRecord.objectId = this.drug.id;
        recentRecord.objectStrId = drug.str_id;
        recentRecord.title = this.drug.nameRu;
        // Saved in the recent list with object type 1; number marks homeopathic drugs with 1 and
        // others with 0.
        recentRecord.objectType = 1;
        recentRecord.number = drug.is_homeopathy ? 1 : 0;
        App.instanceRef.get().backgroundSync.addToRecent(recentRecord);
        drugId=this.drug.id;
        updateBookmarkIcon();

        // Row 0 is the remove-ads link row, pushed down by the toolbar height so the list's
        // content starts below the toolbar that overlaps it.
        int extraTopMargin = Dimens.toolbarHeight;
        FormItem spacerItem = new FormItem();
        spacerItem.type = 0;
        spacerItem.extraTopMargin = extraTopMargin;
        adapter.items.add(spacerItem);

        FormItem formItem = new FormItem();
        formItem.type = 40;
        formItem.title = drug.nameRu;
        formItem.selectable = false;
        formItem.textSize = 30;
        formItem.bold = true;
        adapter.items.add(formItem);

        // The price line is added only when either end of the range is positive once converted to
        // int; a range of 0 to 0 gives no row.
        if(drug.priceFrom.intValue()>0||drug.priceTo.intValue()>0) {
            String price = "Стоимость: "+TextFormatUtils.formatPriceRange(drug);
            FormItem priceItem = new FormItem();
            priceItem.title = price+ " руб.";
            priceItem.selectable = false;
            priceItem.type = 41;
            priceItem.textSize = 18;
            adapter.items.add(priceItem);
        }

        ArrayList<DrugForm> current = new ArrayList<>();
        ArrayList<DrugForm> notActive = new ArrayList<>();
        for (DrugForm form : drug.forms)
        {
            if (form.is_active)
            {
                current.add(form);
            }
            else
            {
                notActive.add(form);
            }
        }

        if (current.size() > 0)
        {
            // When inactive forms exist, hasNext makes the last active card end with a divider
            // before the not-active header.
            addFormsSection(current, notActive.size() > 0, true);
        }
        if (notActive.size() > 0)
        {
            FormItem notActiveHeaderItem = new FormItem();
            notActiveHeaderItem.type = 38;
            adapter.items.add(notActiveHeaderItem);
            addFormsSection(notActive, false, false);
        }

        if (!SubscriptionManager.getInstance().hasPremium())
        {
            FormItem adItem;
            // With an ad profile the row is the third-party ad (42); otherwise it is the native
            // banner (39).
            if (AdManager.getInstance().getAdProfile() != null)
            {
                adItem = new FormItem();
                adItem.type = 42;
            }
            else
            {
                adItem = new FormItem();
                adItem.type = 39;
            }
            // the ad goes to position 6, or to the end of a shorter list
            if (adapter.items.size() < 7)
            {
                // For example, spacer, name, price, two cards and a divider make 5 rows, so the ad
                // goes to the end at index 5. A list of 8 rows gets the ad at index 6, before the
                // row that was there.
                adapter.items.add(adItem);
            }
            else
            {
                adapter.items.add(6, adItem);
            }
        }

        // The closing spaced divider is always the last row; a single notifyDataSetChanged then
        // shows the whole list.
        FormItem terminatorItem = new FormItem();
        terminatorItem.type = 36;
        adapter.items.add(terminatorItem);
        adapter.notifyDataSetChanged();

    }

    /**
     * Builds the screen in code. Children are added bottom to top: the list, the divider, the
     * toolbar, then the two bookmark buttons, so the toolbar and buttons draw over the scrolling
     * list. Every part is pushed down 24 dp from the top.
     */
    private void buildViews()
    {
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        this.setFitsSystemWindows(true);
        toolbar = new Toolbar(getContext());
        toolbar.setClickable(true);
        // The popup menu uses the dark overlay theme when Dimens.theme is 2 and the light one
        // otherwise.
        toolbar.setPopupTheme(Dimens.theme == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getTextColor(false));
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(Dimens.dp(48));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        layoutParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(layoutParams);
        bookmarkAddButton = new ImageView(getContext());
        bookmarkAddButton.setContentDescription(getContext().getString(R.string.add_to_bookmarks));
        bookmarkAddButton.setImageResource(R.drawable.vector_outline_bookmark_border_24px);
        // 48 dp square buttons with 12 dp padding leave 24 dp for the icon; both sit at the top
        // right, 28 dp down, which is 4 dp below the toolbar's top.
        LayoutParams params = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
        params.rightMargin = Dimens.dp(0);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = Dimens.dp(24)+Dimens.dp(4);
        bookmarkAddButton.setLayoutParams(params);
        bookmarkAddButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        bookmarkRemoveButton = new ImageView(getContext());
        bookmarkRemoveButton.setContentDescription(getContext().getString(R.string.remove_from_bookmarks));
        bookmarkRemoveButton.setImageResource(R.drawable.vector_outline_bookmark_24px);
        params = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
        params.rightMargin = Dimens.dp(0);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = Dimens.dp(28);
        bookmarkRemoveButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        bookmarkRemoveButton.setLayoutParams(params);
        recyclerView = new RecyclerView(getContext());
        LayoutParams recyclerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list starts at the same 24 dp offset as the toolbar, so it runs behind the toolbar;
        // the type 0 row's margin keeps the first content below it.
        recyclerParams.topMargin = recyclerParams.topMargin + Dimens.dp(24);
        recyclerView.setLayoutParams(recyclerParams);
        addView(recyclerView);
        divider = new FrameLayout(getContext());
        LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Toolbar height plus 24 dp places the strip right under the toolbar's bottom edge.
        dividerParams.topMargin = Dimens.toolbarHeight;
        dividerParams.topMargin += Dimens.dp(24);
        divider.setLayoutParams(dividerParams);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);
        addView(toolbar);
        addView(bookmarkAddButton);
        addView(bookmarkRemoveButton);

    }

    /**
     * With self ads enabled, it only creates the shared adView once. Otherwise, for users without
     * premium, it requests one native ad; success stores it and rebinds every row so
     * NativeAdHolder can show it, while failure is only logged and the banner stays INVISIBLE.
     */
    private void loadNativeAd()
    {
        if (AppSettings.isSelfAdEnabled())
        {
            if (adView == null)
            {
                adView = AdViewFactory.createAdView(getContext());
            }
        }
        else
        {
            if (!SubscriptionManager.getInstance().hasPremium())
            {
                nativeAdLoader = new NativeAdLoader(getContext());
                nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener()
                {
                    @Override
                    public void onAdFailedToLoad(AdRequestError error)
                    {
                        Log.d("yandex", "native.onAdFailedToLoad " + error);
                    }

                    @Override
                    public void onAdLoaded(NativeAd nativeAd)
                    {
                        Log.d("yandex", "native.onAdLoaded");
                        DrugFormView2.this.nativeAd = nativeAd;
                        adapter.notifyDataSetChanged();
                    }
                });
                // The request uses the first banner id from AdConfig.
                NativeAdRequestConfiguration configuration = new NativeAdRequestConfiguration.Builder(AdConfig.getFirstBannerId()).build();
                nativeAdLoader.loadAd(configuration);
            }
        }
    }

    public Drug getDrug()
    {
        return this.drug;
    }

    /**
     * Removes the listener added in the constructor; until this runs, sync events keep reaching
     * this view and its overlays.
     */
    public void unsubscribe()
    {
        App.instanceRef.get().backgroundSync.removeListener(drugListener);
    }

    /**
     * Opens the detail overlay for one form, using the lite or full layout per AppSettings. An
     * existing overlay of that kind is removed first, and the new one fills the frame and is added
     * last so it covers the list and toolbar.
     */
    private void showForm(Drug drug, DrugForm form)
    {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        AnalyticsLogger.logScreenView(AnalyticsLogger.KEY_DRUG_FORM, "", this.drug.nameRu, form.composition_name_ru, "");
        if (AppSettings.getInstance().isLiteLayout())
        {
            if (formViewLite != null)
            {
                removeView(formViewLite);
            }
            formViewLite = new BookmarkToolbar(getContext(), this, drug, form, callback);
            formViewLite.setLayoutParams(layoutParams);
            addView(formViewLite);
        }
        else
        {
            if (formView != null)
            {
                removeView(formView);
            }

            formView = new DrugDetailView2(getContext(), this, drug, form, callback);
            formView.setLayoutParams(layoutParams);
            addView(formView);
        }
    }

    /**
     * Closes the full overlay if open, otherwise the lite one, then recomputes the bookmark
     * buttons from the sync's records. Returns true when an overlay was removed, false when none
     * was open.
     */
    public boolean closeForm()
    {
        if (formView != null)
        {
            removeView(formView);
            formView = null;
            updateBookmarkIcon();
            return true;
        }
        if (formViewLite != null)
        {
            removeView(formViewLite);
            formViewLite = null;
            updateBookmarkIcon();
            return true;
        }
        return false;
    }

    /**
     * Any non-empty set shows the remove button and hides the add button; the set itself is passed
     * on to whichever overlay is open.
     */
    public void updateBookmarks(HashSet<String> bookmarkStrIds)
    {
        bookmarkRemoveButton.setVisibility(bookmarkStrIds.size() > 0 ? VISIBLE : GONE);
        bookmarkAddButton.setVisibility(bookmarkStrIds.size() > 0 ? GONE : VISIBLE);
        if (formView != null)
        {
            formView.updateBookmarkVisibility(bookmarkStrIds);
        }
        if (formViewLite != null)
        {
            formViewLite.updateVisibility(bookmarkStrIds);
        }
    }

    /**
     * Refreshes the open overlays now. After 300 ms it rebinds row 0 and, if ads are no longer to
     * be shown, removes the first native banner row (type 39); exceptions inside the delayed task
     * are swallowed.
     */
    public void updatePremiumVisibility()
    {
        Log.d("lifetime", "lifetime forms updateGoPremiumVisibility");
        if (formView != null)
        {
            formView.refresh();
        }
        if (formViewLite != null)
        {
            formViewLite.updatePremiumVisibility();
        }
        // The handler is created on the calling thread, so the delayed task runs on that thread's
        // looper.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    adapter.notifyItemChanged(0);
                    if (!AdConfig.shouldShowAds())
                    {
                        Iterator<FormItem> it = DrugFormView2.this.adapter.items.iterator();
                        int pos = 0;
                        while (it.hasNext())
                        {
                            FormItem item = it.next();
                            if (item.type == 39)
                            {
                                // The row is removed by position and the method returns at once,
                                // so the iterator is never advanced after the list changes.
                                DrugFormView2.this.adapter.items.remove(pos);
                                DrugFormView2.this.adapter.notifyItemRemoved(pos);
                                return;
                            }
                            pos++;
                        }
                    }
                }
                catch (Exception ex)
                {

                }
            }
        }, 300);
    }

    // Looks for the drug in every bookmark group, then among the ungrouped bookmarks
    private void updateBookmarkIcon()
    {
        // visible becomes true at the first record whose objectStrId equals the drug's str_id;
        // each loop stops there. This needs drug to be set, which showDrug does before its first
        // call.
        boolean visible = false;
        Log.d("bookmarks_debug", "updateIcon");
        Iterator<BookmarksGroup> it = App.instanceRef.get().backgroundSync.getBookmarkGroups().iterator();
        while (true)
        {
            if (it.hasNext())
            {
                BookmarksGroup group = it.next();
                ArrayList<BookmarkRecord> records = App.instanceRef.get().backgroundSync.getBookmarkRecords(group.key);
                // A group with no record list is skipped.
                if (records != null)
                {
                    Iterator<BookmarkRecord> it2 = records.iterator();
                    while (true)
                    {
                        if (it2.hasNext())
                        {
                            BookmarkRecord bookmarkRecord = it2.next();
                            Log.d("bookmarks_debug", bookmarkRecord.objectStrId + " == "+drug.str_id);
                            if (bookmarkRecord.objectStrId.equals(this.drug.str_id))
                            {
                                visible = true;
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                if (visible)
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        if (!visible)
        {
            // This second lookup runs only if no group contained the drug.
            ArrayList<BookmarkRecord> records = App.instanceRef.get().backgroundSync.getBookmarkRecords("");
            if (records != null)
            {
                Iterator<BookmarkRecord> it2 = records.iterator();
                while (true)
                {
                    if (it2.hasNext())
                    {
                        BookmarkRecord bookmarkRecord = it2.next();
                        Log.d("bookmarks_debug", bookmarkRecord.objectStrId + " === "+drug.str_id);
                        if (bookmarkRecord.objectStrId.equals(this.drug.str_id))
                        {
                            visible = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        Log.d("bookmarks_debug", "inbookmarks = "+visible);
        // Exactly one of the two buttons is visible afterwards: remove when the drug is
        // bookmarked, add otherwise.
        bookmarkAddButton.setVisibility(visible ? GONE : VISIBLE);
        bookmarkRemoveButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
