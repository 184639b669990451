/*
 * Shows the list of pharmacotherapeutic groups as a full-screen panel with a toolbar, a scrolling
 * list and a shadow strip under the toolbar. The constructor builds the views, registers
 * dataListener with the app's background sync and asks it to load the groups. When
 * onFtgItemsLoaded arrives, the items go into DrugsAdapter, which puts a remove-ads row at
 * position 0 and one row per group after it. Row taps, the back arrow and the search action are
 * reported through the DrugPageView.Listener passed in, and the sync listener is removed again
 * when the view leaves the window.
 */
package app.drugdetail;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.ScrimInsetsFrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread.DrugsListener;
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
import ru.telrira.drugs.view.SectionTitleView;

/**
 * Every child is placed only by its top margin inside this frame, so the order of the addView
 * calls decides what is drawn on top of what.
 */
public class DrugsListView extends ScrimInsetsFrameLayout {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;
    private View divider;
    private Toolbar toolbar;
    /**
     * Receives back, search, premium and group-selection events; the menu and row handlers skip
     * their call when it is null.
     */
    private DrugPageView.Listener callback;
    /**
     * Only created when the constructor's loading flag is set; otherwise it stays null.
     */
    private LoadingView loadingView;

    /**
     * When loading is set, a LoadingView is added last with MATCH_PARENT size, so it covers
     * both the toolbar and the list.
     */
    public DrugsListView(@NonNull Context context, boolean loading, DrugPageView.Listener callback) {
        super(context);
        this.callback = callback;
        // initViews must run first, because it creates the toolbar and the list that the following
        // lines configure.
        initViews();

        toolbar.setTitle("Фармакотерапевтические группы");
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow hands this view itself to the callback, which decides how to
                // close it.
                DrugsListView.this.callback.onViewClicked(DrugsListView.this);
            }
        });

        // The search menu has to be inflated before findItem below can find action_search.
        toolbar.inflateMenu(R.menu.search);
        // theme 1 picks the light search icon and any other value the dark one. The popup
        // theme in initViews tests for 2 instead.
        toolbar.getMenu().findItem(R.id.action_search).setIcon(Dimens.theme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the search item as handled; any other item returns false so
                // the toolbar can pass it on.
                if (item.getItemId() == R.id.action_search) {
                    if (DrugsListView.this.callback != null) DrugsListView.this.callback.onFtgSearchOpened();
                    return true;
                }

                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // With showSeparators true, row binds receive isFirst, which is false for every position
        // above 0, the only positions that bind a group.
        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // The adapter must exist before the listener is added, since onFtgItemsLoaded writes
        // straight into it; dataListener is a field initializer, so it is already set when the
        // constructor body runs.
        App.instanceRef.get().backgroundSync.addListener(dataListener);
        // The load is requested only after the listener is registered, so its reply cannot arrive
        // before anyone is listening.
        App.instanceRef.get().backgroundSync.loadFtg();

        if (loading) {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
    }

    private void initViews() {
        // Being clickable makes this panel consume taps on its empty areas instead of letting them
        // reach views stacked underneath.
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        toolbar = new Toolbar(getContext());
        toolbar.setPopupTheme(Dimens.theme == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getPanelColor());
        toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        // A fixed 24dp leaves room above the toolbar, and the list and the divider below repeat
        // the same offset.
        layoutParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(layoutParams);
        addView(toolbar);

        recyclerView = new RecyclerView(getContext());
        LayoutParams recycleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list starts right under the toolbar: for a 56dp toolbar the margin is 56dp + 24dp =
        // 80dp.
        recycleLayoutParams.topMargin = Dimens.toolbarHeight+Dimens.dp(24);
        recyclerView.setLayoutParams(recycleLayoutParams);
        addView(recyclerView);

        // Added after the list so this 4dp gradient strip draws over the list's top edge; it
        // shares the list's top margin.
        divider = new FrameLayout(getContext());
        LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        dividerLayoutParams.topMargin = Dimens.toolbarHeight+Dimens.dp(24);
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Position 0 always holds the remove-ads row and position n holds items[n - 1], so the count
     * is one more than the item list and an empty list still shows the header.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        /**
         * Starts as an empty list, so before any data arrives the adapter shows only the header
         * row.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private boolean showSeparators;

        public DrugsAdapter(boolean showSeparators) {
            this.showSeparators = showSeparators;
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean hideSection) {

            }
        }

        /**
         * A tap logs a premium event and asks the callback to open the section keyed
         * ftg_view_go_premium.
         */
        class RemoveAdsViewHolder extends BaseViewHolder {
            ClickableTitleView removeAdsView;

            RemoveAdsViewHolder(ClickableTitleView itemView) {
                super(itemView);
                removeAdsView = itemView;
                removeAdsView.setClickable(true);
                removeAdsView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        callback.onSectionOpened("ftg_view_go_premium");
                    }
                });

                String moreAppsTitle = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spanString = new SpannableString(moreAppsTitle);
                // The underline skips the two-character prefix and suffix; the sparkle is one
                // UTF-16 unit, so with a three-letter label the string has 7 chars and the span
                // covers indices 2 to 5, exactly the label.
                spanString.setSpan(new UnderlineSpan(), 2, moreAppsTitle.length() - 2, 0);
                removeAdsView.getTitleView().setText(spanString);
            }

            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean hideSection) {
                removeAdsView.getTitleView().setVisibility(View.GONE);
            }
        }

        class DrugViewHolder extends BaseViewHolder {
            RefBookItem item;
            SectionTitleView drugView;

            DrugViewHolder(SectionTitleView itemView) {
                super(itemView);
                drugView = itemView;

                // The listener reads the holder's item field at click time, so a recycled holder
                // reports the _id and ru of whichever group was bound to it last.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null)
                            callback.onFtgSelected(item._id, item.ru);
                    }
                });
            }

            /**
             * onBindViewHolder passes its isLastSection value into isLast here, and that is the
             * flag setText receives.
             */
            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean hideSection) {
                this.item = item;
                if (this.item == null) {
                    Log.e("info", "mItem.drug.isNull");
                } else {
                    String title = this.item.ru;
                }
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(this.item.ru);
                drugView.setText(stringBuilder, isLast);
            }
        }

        /**
         * The list is kept by reference, not copied; null becomes an empty list so getItemCount
         * and onBindViewHolder never see null, and notifyDataSetChanged rebinds every row, header
         * included.
         */
        public void setItems(ArrayList<RefBookItem> items) {
            if (items != null) this.items = items;
            else
                this.items = new ArrayList<>();

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) return 1;
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 any group row; onCreateViewHolder branches on these
            // same two values.
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;

            if (viewType == 0) {
                ClickableTitleView removeAdsView = new ClickableTitleView(getContext());
                holder = new RemoveAdsViewHolder(removeAdsView);
            } else {
                SectionTitleView itemView = new SectionTitleView(parent.getContext());
                holder = new DrugViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // With 3 items there are 4 positions: position 3 binds items.get(2) with isLastSection
            // true and isLast false, while position 2 binds items.get(1) with isLast true, which
            // is passed as hideSection.
            boolean isFirst = position == 0;
            boolean isLast = position == items.size() - 1;
            boolean isLastSection = position - 1 == items.size() - 1;

            // Positions above 0 are shifted down by one to skip the header; the header binds with
            // a null item and all flags false.
            if (position > 0) holder.bind(items.get(position - 1), isLastSection, showSeparators ? isFirst : false, isLast);
            else
                holder.bind(null, false, false, false);

        }
    }

    /**
     * Of all the callbacks only onFtgItemsLoaded changes this screen; onSearchComplete just logs
     * the result count and the rest do nothing.
     */
    private DrugsListener dataListener = new DrugsListener() {
        @Override
        public void onSearchComplete(SearchResult searchResult) {
            Log.d("DrugsList", "search result - " + searchResult.items.size());
        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {
            // This reply carries no id to filter on, so every group list load replaces the rows; a
            // null list leaves only the header.
            adapter.setItems(items);
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onFtgDrugsLoaded(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onAtcDrugsLoaded(int drugId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onMkb10Loaded(String id, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onAtcRefItemsLoaded(String id, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdfFile) {

        }

        @Override
        public void onFileDownloadSuccess(FileData fileData) {

        }

        @Override
        public void onFileDownloadFailed(FileData fileData) {

        }

        @Override
        public void onFileDownloadProgress(FileData fileData) {

        }

        @Override
        public void onInstructionStateChanged(InstructionState instructionState) {

        }

        @Override
        public void onDrugsByFtgLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onMoleculeDrugsLoaded(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String groupName) {

        }

        @Override
        public void onDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onHomeopathySearchComplete(SearchResult searchResult) {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {

        }
    };
}
