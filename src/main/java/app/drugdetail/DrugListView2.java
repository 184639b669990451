/*
 * Shows one level of the MKB-10 reference list as a screen with a toolbar on top and a scrolling
 * list below it. The constructor builds the views and registers searchListener with the app's
 * shared backgroundSync. It then asks backgroundSync to load the items for the query code, and
 * onMkb10Loaded passes the matching result to the adapter. The adapter puts a clickable header row
 * first and the reference items after it. Tapping an item that has children asks the navigator to
 * open the next level. The listener is removed when the view leaves the window.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

import app.notify.Dimens;

import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;

import app.util.ThemeResolver;

import app.lanrero.GradientFactory;
import app.lanrero.LoadingView;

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
import ru.telrira.drugs.view.SectionTitleView;

/**
 * Children are positioned only by FrameLayout top margins, so the toolbar, list and divider stack
 * by offset rather than by a vertical layout.
 */
public class DrugListView2 extends com.google.android.material.internal.ScrimInsetsFrameLayout {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View divider;
    private ResultAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private int listType;
    /**
     * Code of the level being shown. It selects what loadMkb10 fetches and which onMkb10Loaded
     * results are applied, and an empty value adds the search action to the toolbar.
     */
    private String query;
    /**
     * Receives back clicks, the search action, the header row click and drill-down requests from
     * item rows.
     */
    private DrugPageView.Listener navigator;
    private String title;
    /**
     * Path shown under the title. Child levels get this path plus "/" and the item id, so subtitle
     * "X" and id "Y" give "X/Y".
     */
    private String subtitle;
    /**
     * Created only when the constructor's loading flag is true.
     */
    private LoadingView loadingView;

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(searchListener);
    }

    /**
     * initViews must run first because it creates the toolbar the following calls configure. The
     * adapter is attached before the listener is added, and the listener is added before loadMkb10
     * is called, so the view is already subscribed with an adapter in place when that request's
     * result is reported.
     */
    public DrugListView2(Context context, int listType, String query, String title, String subtitle,
                         boolean loading, DrugPageView.Listener listener) {
        super(context);
        this.listType = listType;
        this.query = query;
        this.navigator = listener;
        this.title = title;
        this.subtitle = subtitle;

        initViews();

        toolbar.setTitle(this.title);
        toolbar.setSubtitle(this.subtitle);
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this view itself so the navigator knows which screen asked to go back.
                navigator.onViewClicked(DrugListView2.this);
            }
        });

        initToolbar();

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ResultAdapter(true);
        recyclerView.setAdapter(adapter);

        App.instanceRef.get().backgroundSync.addListener(searchListener);

        App.instanceRef.get().backgroundSync.loadMkb10(this.query);

        // The overlay is added after the toolbar, list and divider, so as the last child it is
        // drawn above all of them and fills the whole frame.
        if (loading) {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }
    }

    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        toolbar = new Toolbar(getContext());
        // A Dimens.theme of 2 gives the dark popup overlay; any other value gives the light one.
        toolbar.setPopupTheme(Dimens.theme==2?androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark:androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getPanelColor());
        toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        // Keeps the toolbar 24dp below the top edge, the same offset the list and divider add
        // below.
        params.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(params);
        addView(toolbar);

        // list and divider sit below the status bar and the toolbar
        recyclerView = new RecyclerView(getContext());
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A fresh params object starts with topMargin 0, so the margin works out to toolbarHeight
        // plus 24dp, which is exactly where the toolbar ends.
        params.topMargin = params.topMargin + Dimens.toolbarHeight + Dimens.dp(24);
        recyclerView.setLayoutParams(params);
        addView(recyclerView);

        divider = new FrameLayout(getContext());
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Same offset as the list, so this 4dp gradient strip overlaps the list's top edge; it is
        // added after the list, so it draws over it.
        params.topMargin = params.topMargin + Dimens.toolbarHeight + Dimens.dp(24);
        divider.setLayoutParams(params);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);
    }

    private void initToolbar() {
        // the search action is only offered on the top level of the list
        if (TextUtils.isEmpty(query)) {
            final MenuItem item;
            toolbar.inflateMenu(R.menu.search);
            item = toolbar.getMenu().findItem(R.id.action_search);
                // A Dimens.theme of 1 picks the light search drawable; every other value picks the
                // dark one.
                item.setIcon(Dimens.theme==1?R.drawable.vector_outline_search_light_24px:R.drawable.vector_outline_search_dark_24px);


        }
        // The click listener is set whatever the query is. When the query is non-empty no menu is
        // inflated, so it never sees the search item.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The search action opens the MKB-10 search instead of searching here. Returning
                // true marks the click as handled.
                if (item.getItemId() == R.id.action_search) {
                    if (navigator != null) {
                        navigator.onMkb10SearchOpened();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only onMkb10Loaded changes the list. onSearchComplete just logs a count, and the other
     * callbacks do nothing here.
     */
    private DrugsDataThread.DrugsListener searchListener = new DrugsDataThread.DrugsListener() {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onSearchHistoryLoaded() {
        }

        @Override
        public void onInstructionStateChanged(InstructionState state) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onSearchComplete(SearchResult result) {
            // Reads result.items.size(), so this callback needs a result with a non-null items
            // list.
            Log.d("DrugsList", "search result - " + result.items.size());
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult items) {

        }

        @Override
        public void onMkb10Loaded(String code, ArrayList<RefBookItem> items) {
            // The listener hears every MKB-10 load reported by backgroundSync, so only a result
            // whose code equals this view's query replaces the list.
            if (DrugListView2.this.query.equals(code)) {
                adapter.setItems(items);
            }
        }

        @Override
        public void onAtcDrugsLoaded(int id, ArrayList<Drug> items) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onFtgDrugsLoaded(int id, ArrayList<Drug> items) {

        }

        @Override
        public void onMoleculeDrugsLoaded(int id, ArrayList<Drug> items) {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> items) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onDrugsByFtgLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onAtcRefItemsLoaded(String code, ArrayList<RefBookItem> bookItemArrayList) {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> ftgList) {

        }

        @Override
        public void onBookmarksGroupChanged(String group, String subgroup) {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onFileDownloadSuccess(FileData data) {

        }

        @Override
        public void onFileDownloadFailed(FileData file) {

        }

        @Override
        public void onFileDownloadProgress(FileData file) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }
    };

    public Toolbar getToolbar() {
        return toolbar;
    }

    public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.BaseHolder> {

        /**
         * Starts empty, so before data arrives the list shows just the header row. setItems stores
         * the given list reference rather than a copy.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();
        /**
         * Set to true by the only constructor call shown.
         */
        private boolean showTopEdge;

        public ResultAdapter(boolean showTopEdge) {
            this.showTopEdge = showTopEdge;
        }

        @Override
        public ResultAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0, from position 0, gets the header row; every other position gets an item
            // row.
            if (viewType == 0) {
                ClickableTitleView view = new ClickableTitleView(getContext());
                return new PremiumHolder(view);

            } else {
                SectionTitleView view = new SectionTitleView(parent.getContext());
                return new DrugItemHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(ResultAdapter.BaseHolder holder, int position) {
            // Adapter positions are shifted by one against the items list: position p shows
            // items[p-1]. With 3 items there are 4 rows, and position 3 shows items[2] with
            // lastItem true.
            boolean isTopEdge = position == 0;
            boolean isBottomEdge = position == (items.size() - 1);
            if (position > 0) {
                holder.bind(items.get(position-1), position-1 == (items.size()-1), showTopEdge ? isTopEdge : false, isBottomEdge);
            } else {
                // The header row gets no item and all flags false.
                holder.bind(null, false, false, false);
            }

        }

        @Override
        public int getItemCount() {
            // one extra row for the premium header
            if (items == null) {
                return 1;
            } else {
                return items.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // position 0 is the premium header, the rest are reference items
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * A null list is turned into an empty one, so getItemCount and onBindViewHolder always
         * have a list to read. notifyDataSetChanged rebinds every row, the header included.
         */
        public void setItems(ArrayList<RefBookItem> items) {
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        /**
         * Common base so onBindViewHolder can call bind without knowing the row type. The default
         * bind ignores its arguments.
         */
        class BaseHolder extends RecyclerView.ViewHolder {

            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean lastItem, boolean firstItemOnPage, boolean lastItemOnPage) {
            }
        }

        class PremiumHolder extends BaseHolder {

            ClickableTitleView premiumView;

            /**
             * Click handling and text are set once per holder, because the header content does not
             * depend on the bound position. A click logs an analytics event, then opens the
             * section with key "mkb10_view_go_premium".
             */
            PremiumHolder(ClickableTitleView itemView) {
                super(itemView);
                premiumView = itemView;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        navigator.onSectionOpened("mkb10_view_go_premium");
                    }
                });
                String text = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spannableString = new SpannableString(text);
                // The underline runs from index 2 to length minus 2, skipping the sparkle and
                // space at each end. For example, a five-letter string gives length 9 and
                // underlines indices 2 to 7, only the localized text.
                spannableString.setSpan(new UnderlineSpan(), 2, text.length()-2, 0);
                premiumView.getTitleView().setText(spannableString);
            }

            @Override
            void bind(RefBookItem item, boolean lastItem, boolean firstItemOnPage, boolean lastItemOnPage) {
                // Every bind sets the title view to GONE, so the text set in the constructor is
                // not visible once the row is bound.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        class DrugItemHolder extends BaseHolder {

            SectionTitleView itemView;
            RefBookItem item;

            DrugItemHolder(SectionTitleView itemView) {
                super(itemView);
                this.itemView = itemView;
                // The click reads the item stored by the latest bind, so a recycled holder acts on
                // whatever row it shows now. Only items with children open a deeper level, passing
                // the id, the ru name and the extended path.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (navigator != null) {
                            if (item.hasChildren) {
                                navigator.onMkb10Opened(item.id, item.ru, subtitle + "/" + item.id);
                            }
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean lastItem, boolean firstItemOnPage, boolean lastItemOnPage) {
                this.item = item;
                if (item != null) {
                    String ru = item.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                // The row text is the id, two spaces, then the ru name. Spans cover [0,
                // id.length), so only the code is styled: id "A00" styles characters 0 to 2.
                SpannableStringBuilder builder = new SpannableStringBuilder(this.item.id + "  " + this.item.ru);
                ForegroundColorSpan accentSpan = new ForegroundColorSpan(ThemeResolver.getAccentColor());
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                // items with children get the accent color on their code
                if (this.item.hasChildren) {
                    builder.setSpan(accentSpan, 0, this.item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                // Bold is applied to every code, whether or not the item has children.
                builder.setSpan(boldSpan, 0, this.item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // lastItem is passed through unchanged, so SectionTitleView can style the final
                // row differently.
                itemView.setText(builder, lastItem);
            }
        }
    }
}
