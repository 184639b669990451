/*
 * Runs a search over reference-book items: each non-blank edit of the text field is sent as a
 * request through the app's shared backgroundSync, and matching results come back through
 * searchCallback into SearchResultsAdapter. The callback drops any result whose request text no
 * longer equals the field, so only the latest query reaches the list. The adapter always shows one
 * header row before the items, and tapping an item hides the keyboard and reports its id and title
 * to the DrugPageView.Listener. All views are looked up in onFinishInflate, which also registers
 * the callback, and the callback is removed again in onDetachedFromWindow.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;
import app.drugdetail.DrugPageView;
import app.util.ThemeResolver;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;

public class FtgSearchView extends RelativeLayout
{

    /**
     * Query field; its exact text, spaces included, is both the request sent to the sync and the
     * key that incoming results must match.
     */
    private EditText searchView;
    private RecyclerView resultsView;
    /**
     * Receives onViewClicked from closeSearch, onFtgSelected from row taps and onSectionOpened
     * from the header; while it is null, closeSearch does nothing and a row tap only hides the
     * keyboard.
     */
    private DrugPageView.Listener listener;
    private RecyclerView.LayoutManager layoutManager;
    private SearchResultsAdapter resultsAdapter;
    /**
     * Visible whenever the result list or the search history is empty, hidden otherwise.
     */
    private ImageView logoView;
    private Toolbar toolbar;
    private ImageView clearButton;

    public FtgSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Added to the background sync in onFinishInflate and removed on detach; of all its callbacks
     * only onFtgSearchComplete acts, the others do nothing here.
     */
    private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {
        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {
            // setItems accepts null and treats it as an empty list, which also brings the logo
            // back. A result for text no longer in the field is dropped.
            if (!result.request.equals(searchView.getText().toString())) return;
            // Example: typing "a" then "ab" fires two searches; if the "a" result arrives after
            // the field reads "ab", the check above skips it and only the "ab" result fills the
            // list.
            resultsAdapter.setItems(result.items);
        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onSearchComplete(SearchResult result) {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onMkb10Loaded(String letter, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcRefItemsLoaded(String letter, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onDrugsByFormLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByForm) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByMolecule) {

        }

        @Override
        public void onDrugsByFtgLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByFtg) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByForm) {

        }

        @Override
        public void onMoleculeDrugsLoaded(int index, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsLoaded(int index, ArrayList<Drug> drugs) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByForm) {

        }

        @Override
        public void onAtcDrugsLoaded(int index, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int index, LinkedHashMap<String, ArrayList<Drug>> drugsByMolecule) {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String title) {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdf) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdf) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdf) {

        }

        @Override
        public void onInstructionStateChanged(InstructionState state) {

        }

        @Override
        public void onFileDownloadSuccess(FileData fileData) {

        }

        @Override
        public void onFileDownloadProgress(FileData fileData) {

        }

        @Override
        public void onFileDownloadFailed(FileData fileData) {

        }
    };

    /**
     * BOTTOM_TOP puts the first color at the bottom, so the drawable is transparent at its bottom
     * edge and the secondary text color at its top; it backs shadow_view.
     */
    public static GradientDrawable getToolbarGradientDrawable()
    {
        int colors[] = new int[2];
        colors[0] = Color.TRANSPARENT;
        colors[1] = ThemeResolver.getSecondaryTextColor();

        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Every color and resource is read from ThemeResolver at call time, so a repeated call
     * repaints with the current theme; searchView, toolbar and shadow_view must already be found,
     * which onFinishInflate does before calling it.
     */
    public void applyTheme(){
        searchView.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());
        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        searchView.setTextColor(ThemeResolver.getHighlightColor());
        searchView.setHintTextColor(ThemeResolver.getTitleColor());

        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
    }

    /**
     * Returns the raw text, spaces included, not the trimmed form used for the blank check.
     */
    public String getSearchText(){
        return searchView.getText().toString();
    }

    /**
     * Uses the field's window token, so the field must be attached to a window; focus is cleared
     * afterwards so the field gives up the cursor.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        searchView.clearFocus();
    }

    /**
     * The keyboard is hidden before control passes to the listener; with no listener set the call
     * does nothing at all.
     */
    public void closeSearch()
    {
        if (listener != null) {
            hideKeyboard();
            listener.onViewClicked(this);
        }
    }

    /**
     * Focus is requested first because showSoftInput acts on the view that holds input focus.
     */
    public void showKeyboard(){
        searchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // In the layout editor no view is looked up and no callback is registered, so every field
        // stays null there.
        if (!isInEditMode())
        {
            setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

            searchView = findViewById(R.id.search_view);
            searchView.setVisibility(VISIBLE);
            // Showing the keyboard is queued on the field to run 300 ms later instead of during
            // inflation.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, 300);
            
            toolbar = findViewById(R.id.search_toolbar);
            toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());

            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    closeSearch();
                }
            });

            logoView = findViewById(R.id.search_logo);

            clearButton = findViewById(R.id.clear_search_view);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Setting empty text fires afterTextChanged, which hides this button and
                    // clears the results.
                    searchView.setText("");
                }
            });
            // Starts hidden; afterTextChanged shows or hides it according to the field's content.
            clearButton.setVisibility(View.GONE);


            resultsView = findViewById(R.id.ftg_search_results);

            layoutManager = new LinearLayoutManager(getContext());
            resultsView.setLayoutManager(layoutManager);
            // true sets showDividers, which only decides the roundTop flag passed to bind.
            resultsAdapter = new SearchResultsAdapter(true);
            resultsView.setAdapter(resultsAdapter);

            resultsView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (resultsView.getAdapter().equals(resultsAdapter))
                    {

                    }
                }
            });

            findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

            searchView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // trim() only decides blankness: "  " clears the list with no search, while "
                    // ab" is sent as typed, leading space and all.
                    if (searchView.getText().toString().trim().isEmpty())
                    {
                        clearButton.setVisibility(View.GONE);
                        resultsAdapter.setItems(null);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        // The answer arrives in searchCallback.onFtgSearchComplete, where it is
                        // matched against the field text.
                        App.instanceRef.get().backgroundSync.searchFtg(searchView.getText().toString());
                    }
                }
            });

            // Runs after all views are found, since it dereferences searchView, toolbar and
            // shadow_view.
            applyTheme();

            // Pairs with removeListener in onDetachedFromWindow.
            App.instanceRef.get().backgroundSync.addListener(searchCallback);
        }
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(searchCallback);
    }

    public void setListener(DrugPageView.Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Only toggles the logo: null or empty history shows it, any entry hides it; the history
     * strings are not displayed.
     */
    public void setSearchHistory(ArrayList<String> searchHistory) {
        logoView.setVisibility((searchHistory == null || searchHistory.size() == 0) ? VISIBLE : GONE);
    }

    /**
     * Row 0 is always the header with view type 0; rows 1..n show items 0..n-1 with view type 1.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.BaseViewHolder>
    {
        /**
         * Never null after any call: setItems swaps null for a new empty list.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private boolean showDividers;

        public SearchResultsAdapter(boolean showDividers) {
            this.showDividers = showDividers;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position)
        {
            boolean isFirst = position == 0;
            boolean isLastLocked = position == (items.size() - 1);
            // hasLine is true only for the row of the last item: with 3 items the rows are 1..3,
            // and position 3 equals items.size().
            boolean hasLine = position == items.size();
            // position 0 is the premium header, items start at position 1
            if (position > 0) {
                holder.bind(items.get(position - 1), hasLine, showDividers ? isFirst : false, isLastLocked);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                ClickableTitleView view = new ClickableTitleView(getContext());
                return new PremiumViewHolder(view);
            }
            else
            {
                SectionTitleView title = new SectionTitleView(parent.getContext());
                return new DrugViewHolder(title);
            }
        }

        /**
         * Keeps the caller's list object itself rather than a copy, then rebinds every row through
         * notifyDataSetChanged.
         */
        public void setItems(ArrayList<RefBookItem> items)
        {
            logoView.setVisibility((items == null || items.size() == 0) ? VISIBLE : GONE);
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One more than the item count for the header: 0 items give a single row.
            return items == null ? 1 : (1 + items.size());
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView)
            {
                super(itemView);
            }

            void bind(RefBookItem item, boolean divider, boolean roundTop, boolean roundBottom)
            {

            }
        }

        class DrugViewHolder extends BaseViewHolder
        {
            RefBookItem item;
            SectionTitleView view;

            /**
             * The click handler reads item at tap time, so it reports whichever item was bound to
             * this holder last.
             */
            DrugViewHolder(SectionTitleView view) {
                super(view);
                this.view = view;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        if (listener != null) {
                            listener.onFtgSelected(item._id, item.ru);
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean divider, boolean roundTop, boolean roundBottom)
            {
                this.item = item;
                if (item != null)
                {
                    String str = item.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // The row text is the item's ru title, shown with the divider flag from
                // onBindViewHolder.
                SpannableStringBuilder spannable = new SpannableStringBuilder(this.item.ru);

                view.setText(spannable, divider);
            }
        }

        class PremiumViewHolder extends BaseViewHolder {

            ClickableTitleView premiumView;

            /**
             * Built once per header holder: the click logs a premium analytics event and opens the
             * "ftg_search_go_premium" section through the listener.
             */
            PremiumViewHolder(ClickableTitleView view)
            {
                super(view);
                premiumView = view;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        listener.onSectionOpened("ftg_search_go_premium");
                    }
                });

                final String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";

                SpannableString spannable = new SpannableString(title);

                // Indices 2 and length-2 skip the "✨ " prefix and " ✨" suffix, two chars each: for
                // a text "X" the title "✨ X ✨" has length 5 and the underline covers index 2 only.
                spannable.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                premiumView.getTitleView().setText(spannable);
            }

            @Override
            void bind(RefBookItem item, boolean divider, boolean roundTop, boolean roundBottom) {
                // Each bind hides the title view, whatever item or flags are passed.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }
    }
}
