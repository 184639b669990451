/*
 * Shows a full-screen list of homeopathic drugs under a titled toolbar, with a premium header row
 * above the drugs. The constructor builds the views, registers dataListener with the app's
 * backgroundSync and asks it to load the homeopathy drugs. When onHomeopathyDrugsLoaded fires, the
 * list goes to DrugsAdapter, which renders row 0 as the header and each later row as one drug.
 * Drug taps, the header tap, the back arrow and the search menu item are all passed to the
 * DrugSearchListener given to the constructor. The data listener stays registered until the view
 * is detached from the window.
 */
package app.drugdetail;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;
import app.lanrero.GradientFactory;
import app.lanrero.LoadingView;
import app.util.ThemeResolver;

import app.notify.Dimens;

import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.IconTitleView;

public class DrugSearchView extends com.google.android.material.internal.ScrimInsetsFrameLayout {

    /**
     * Adapter whose row 0 is the header and whose rows 1..n map to items[0..n-1], so every
     * position is shifted by one when reading items; getItemCount, getItemViewType and
     * onBindViewHolder all rely on that same offset.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        /**
         * This view passes true; it only feeds the topLine argument of bind.
         */
        private boolean showSeparators;
        /**
         * Starts empty so the header row can render before any data arrives; setDrugs replaces it
         * wholesale.
         */
        private ArrayList<Drug> items = new ArrayList<>();

        public DrugsAdapter(boolean showSeparators) {
            this.showSeparators = showSeparators;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            boolean last = position == items.size() - 1;
            boolean topLine = position == 0;

            // position 0 is the header row, drugs start at position 1
            if (position > 0) {
                // Subtracting one turns the adapter position into the drug index; the first flag
                // is true only for the final drug, e.g. with 3 drugs it is true at position 3
                // (index 2).
                holder.bind(items.get(position - 1), (position - 1) == (items.size() - 1), showSeparators && topLine, last);
            } else {
                // The header holder takes no drug, so null is passed and every flag is false.
                holder.bind(null, false, false, false);
            }

        }

        @Override
        public DrugsAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // getItemViewType returns 0 for position 0 only, so this branch builds the header view
            // and the other builds drug rows.
            if (viewType == 0) {
                ClickableTitleView sview = new ClickableTitleView(getContext());
                return new DrugsAdapter.AdsViewHolder(sview);
            } else {
                IconTitleView view = new IconTitleView(parent.getContext());

                return new DrugsAdapter.DrugViewHolder(view);
            }
        }

        /**
         * Keeps the caller's list by reference rather than copying it, so later changes to that
         * list show up after the next refresh; null becomes an empty list, which leaves only the
         * header row.
         */
        public void setDrugs(ArrayList<Drug> drugs) {

            if (drugs != null) {
                items = drugs;
            } else {
                items = new ArrayList<>();
            }

            // A full refresh is used because the new list, including its length, may differ
            // entirely from the previous one.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // one extra row for the header
            if (items == null) {
                return 1;
            }
            return items.size() + 1;
        }

        /**
         * Common holder type so the adapter can bind header and drug rows through one bind call;
         * the base version does nothing.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bind(Drug drug, boolean last, boolean topLine, boolean bottomLine) {
                // to override
            }
        }

        /**
         * Header row holder: its text and click handler are set once at creation, not on each
         * bind.
         */
        class AdsViewHolder extends DrugsAdapter.BaseViewHolder {
            ClickableTitleView adItemView;

            AdsViewHolder(ClickableTitleView view) {
                super(view);
                adItemView = view;

                adItemView.setClickable(true);
                // Tapping the header logs the premium event before handing control to the outer
                // view's listener.
                adItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger2.logGoPremium();
                        listener.onAdsClicked();
                    }
                });


                // Each sparkle is a single char, so the text is the label with two chars added at
                // each end.
                String text = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString textToDisplay = new SpannableString(text);
                // The underline covers only the label: indexes 2 to length - 2 skip the sparkle
                // and space at each end, e.g. a 10-char label gives 14 chars of text and a 2..12
                // span.
                textToDisplay.setSpan(new UnderlineSpan(), 2, text.length() - 2, 0);

                adItemView.getTitleView().setText(textToDisplay);
            }

            @Override
            void bind(Drug drug, boolean last, boolean topLine, boolean bottomLine) {
                // Each bind hides the title view whose text the constructor set.
                adItemView.getTitleView().setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 gets type 0 (header); every other position gets type 1 (drug),
            // matching the branches in onCreateViewHolder.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Drug row holder; the click listener is set once in the constructor and reads the drug
         * field, so a tap reports the drug from the most recent bind.
         */
        class DrugViewHolder extends BaseViewHolder {
            IconTitleView itemView;
            /**
             * Written on every bind and read by the click listener.
             */
            Drug drug;

            DrugViewHolder(IconTitleView itemView) {
                super(itemView);
                this.itemView = itemView;


                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener the tap is dropped.
                        if (listener != null) {
                            listener.onDrugClicked(drug);
                        }
                    }
                });
            }

            @Override
            void bind(Drug drug, boolean last, boolean topLine, boolean bottomLine) {
                this.drug = drug;

                String label = null;
                // Stays empty when the drug is inactive or has no positive price.
                String subTitle = "";
                String title = "";


                if (drug != null) {
                    title = drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // Price text is built only for active drugs with at least one positive bound.
                if (drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {

                    // A missing bound is filled from the other one, and this writes back into the
                    // Drug object itself; e.g. priceFrom 0 and priceTo 150 both become 150 and
                    // show as a single price.
                    if (this.drug.priceFrom == 0) {
                        this.drug.priceFrom = this.drug.priceTo;
                    }
                    if (this.drug.priceTo == 0) {
                        this.drug.priceTo = this.drug.priceFrom;
                    }

                    // equals compares the boxed values; e.g. 100 and 250 give "100 - 250 руб.",
                    // while 150 and 150 give "150 руб.".
                    if (this.drug.priceFrom.equals(this.drug.priceTo)) {
                        subTitle += this.drug.priceFrom;
                    } else {
                        subTitle += this.drug.priceFrom + " - " + this.drug.priceTo;
                    }
                    subTitle += " руб.";
                }

                // The section label goes on the row where active status changes: on the first drug
                // if it is already inactive, otherwise on any drug whose is_active differs from
                // the drug before it. indexOf returns the first equal entry, so the position comes
                // from the list, not from the holder.
                if (items.indexOf(drug) == 0) {

                    if (!drug.is_active) {
                        label = "Препараты, выведенные из продажи";
                    }
                } else {
                    Drug prev = items.get(items.indexOf(drug) - 1);
                    if (prev.is_active != drug.is_active) {
                        label = "Препараты, выведенные из продажи";
                    }
                }

                // The label is null for rows that do not start a new group.
                itemView.setData(label, title, drug.nameRu, subTitle, drug.is_reference, last);
            }
        }
    }

    /**
     * Callbacks through which the host learns of taps; this view only reports them and performs no
     * navigation itself.
     */
    public interface DrugSearchListener {
        void onDrugClicked(Drug drug);
        void onNavigationClicked(View view);
        void onAdsClicked();
        void onSearchClicked();
    }

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View divider;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;
    /**
     * Set once in the constructor and used by every tap handler, including the adapter's holders.
     */
    private DrugSearchListener listener;
    private LoadingView loadingView;
    /**
     * Only onSearchComplete and onHomeopathyDrugsLoaded do anything; every other callback is left
     * empty because this screen shows just the homeopathy list.
     */
    private DrugsDataThread.DrugsListener dataListener = new DrugsDataThread.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onBookmarksGroupChanged(String groupName, String newName) {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onSearchComplete(SearchResult result) {
            // Logs only the result size; the displayed list is not touched.
            Log.d("DrugsList", "search result - " + result.items.size());
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onDrugsByFtgLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onMoleculeDrugsLoaded(int moleculeId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFileDownloadProgress(FileData file) {

        }

        @Override
        public void onFileDownloadSuccess(FileData file) {

        }

        @Override
        public void onFileDownloadFailed(FileData file) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onFtgDrugsLoaded(int categoryId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onAtcDrugsLoaded(int categoryId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onInstructionStateChanged(InstructionState state) {

        }

        @Override
        public void onAtcRefItemsLoaded(String key, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMkb10Loaded(String key, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {
            // Answers the loadHomeopathyDrugs request made in the constructor by replacing the
            // adapter's list and refreshing it.
            adapter.setDrugs(drugs);
        }
    };

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
    }

    /**
     * When loading is true, a LoadingView the size of the whole view is added after everything
     * else, so it draws above the toolbar and the list.
     */
    public DrugSearchView(Context context, boolean loading, DrugSearchListener listener) {
        super(context);

        this.listener = listener;

        // initViews creates the toolbar and the list, so it must run before any toolbar or
        // recyclerView call below.
        initViews();

        toolbar.setTitle("Гомеопатические средства");
        toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow passes this view itself to the host.
                listener.onNavigationClicked(DrugSearchView.this);
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // true switches on the adapter's separator flag.
        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // The listener is added before the load is requested so that a result delivered straight
        // away still reaches the adapter; onDetachedFromWindow removes it again.
        App.instanceRef.get().backgroundSync.addListener(dataListener);
        App.instanceRef.get().backgroundSync.loadHomeopathyDrugs();

        // The menu must be inflated before findItem can return the search item.
        toolbar.inflateMenu(R.menu.search);


        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        // Dimens.theme 1 picks the light search icon; any other value picks the dark one.
        searchItem.setIcon(Dimens.theme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true consumes the search tap; other items fall through with false.
                if (item.getItemId() == R.id.action_search) {
                    if (listener != null) {
                        listener.onSearchClicked();
                    }
                    return true;
                }
                return false;
            }
        });


        if (loading) {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }
    }

    /**
     * Children stack in the order they are added, so each later one draws above the earlier ones.
     * The toolbar sits dp(24) from the top and is toolbarHeight tall. The list starts at
     * toolbarHeight + dp(24), just under the toolbar. For example, with toolbarHeight 168 and
     * dp(24) 72, the toolbar spans 72..240 and the list starts at 240.
     */
    private void initViews() {

        // A clickable root consumes taps on its empty areas, so they do not pass to views
        // underneath.
        setClickable(true);

        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        toolbar = new Toolbar(getContext());
        // Dimens.theme 2 gets the dark popup overlay for the menu; any other value gets the light
        // one.
        toolbar.setPopupTheme(Dimens.theme == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        // Leaves dp(80) before the title when a navigation icon is shown.
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());

        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        toolbarParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(toolbarParams);
        addView(toolbar);




        recyclerView = new RecyclerView(getContext());

        FrameLayout.LayoutParams recyclerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerViewParams.topMargin = Dimens.toolbarHeight;
        recyclerViewParams.topMargin += Dimens.dp(24);
        recyclerView.setLayoutParams(recyclerViewParams);
        addView(recyclerView);



        // A plain FrameLayout used only to paint a dp(4) gradient strip.
        divider = new FrameLayout(getContext());
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Placed at status bar height plus action bar height from the top of this view,
        // independent of the dp(24) and toolbarHeight offsets above; it is added last, so it draws
        // above the list.
        dividerParams.topMargin = Dimens.statusBarHeight;
        dividerParams.topMargin += Dimens.actionBarHeight;
        divider.setLayoutParams(dividerParams);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);

    }

    /**
     * Returns the toolbar built in initViews; it is non-null once construction finishes.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
