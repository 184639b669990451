/*
 * A homeopathy search screen built as a RelativeLayout that wires its text field, toolbar, clear
 * button and result list once it is inflated. Each non-blank edit sends the field's text to the
 * app's background sync through searchHomeopathy. Results come back through searchCallback and
 * reach the adapter only while their request still equals the field's text. The adapter sorts rows
 * so objectType 1 comes first, then marks where each group starts and ends to place type labels
 * and dividers. Back navigation and row taps are reported to the DrugPageView.Listener given to
 * setListener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import app.ads.DrugsDataThread;
import app.drugdetail.DrugPageView;
import app.notify.AppSettings;
import app.util.ThemeResolver;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;

/**
 * Every child view is looked up in onFinishInflate, so methods that touch searchInput, toolbar,
 * logoView or adapter need the view inflated from a layout that holds those ids; the only
 * constructor is the two-argument one used by inflation.
 */
public class HomeopathySearchView extends RelativeLayout {

    /**
     * Gets back navigation through onViewClicked and row taps through onSearchItemSelected; while
     * it is null, closeSearch does nothing, not even hide the keyboard, and taps are ignored.
     */
    private DrugPageView.Listener listener;

    private EditText searchInput;
    private Toolbar toolbar;
    private RecyclerView resultsView;

    private RecyclerView.LayoutManager layoutManager;

    private ImageView clearButton;
    private ImageView logoView;

    /**
     * Created once in onFinishInflate; both the text watcher and the search callback feed it
     * through setResults.
     */
    private SearchResultsAdapter adapter;

    public HomeopathySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a vertical gradient from the theme's secondary text color at the bottom to
     * transparent at the top, as a new drawable on each call, so the shadow under the toolbar
     * fades upward.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = new int[]{Color.TRANSPARENT, ThemeResolver.getSecondaryTextColor()};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        return gradientDrawable;
    }

    /**
     * Reads the input, shadow and overflow icon colors again from ThemeResolver; result rows take
     * their colors when their holders are created, so rows that already exist keep the colors they
     * had.
     */
    public void applyColors() {
        searchInput.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());


        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        searchInput.setTextColor(ThemeResolver.getHighlightColor());
        searchInput.setHintTextColor(ThemeResolver.getTitleColor());

        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
    }

    /**
     * Returns the text as typed, untrimmed, which is the same form sent to the search and compared
     * against each result's request.
     */
    public String getSearchText() {
        return searchInput.getText().toString();
    }

    /**
     * Uses the input's window token to dismiss the soft keyboard, then clears focus so the field
     * no longer holds the cursor.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Hides the keyboard before the listener is told, so it is dismissed while this view still
     * holds its window.
     */
    public void closeSearch() {
        if (listener != null) {
            hideKeyboard();
            listener.onViewClicked(this);
        }
    }

    /**
     * Focus is requested first because the input method shows the keyboard for the focused field;
     * SHOW_IMPLICIT marks this as an implicit request, not a forced one.
     */
    public void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview nothing below runs, so no field is assigned and neither
        // ThemeResolver nor App is touched.
        if (isInEditMode()) {
            return;
        }
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        searchInput = findViewById(R.id.search_view);

        searchInput.setVisibility(View.VISIBLE);
        // Waits 300 ms before showing the keyboard, giving the new view time to be attached and
        // laid out before it takes focus.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeopathySearchView.this.showKeyboard();
            }
        }, 300);

        toolbar = findViewById(R.id.search_toolbar);

        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        // Back navigation goes through closeSearch, so it hides the keyboard and reports only when
        // a listener is set.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                HomeopathySearchView.this.closeSearch();
            }
        });

        logoView = findViewById(R.id.search_logo);

        clearButton = findViewById(R.id.clear_search_view);

        // Setting empty text fires afterTextChanged, which hides this button and empties the
        // result list.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                searchInput.setText("");
            }
        });
        // Hidden at start because the field starts empty; the text watcher shows it again.
        clearButton.setVisibility(View.GONE);

        resultsView = findViewById(R.id.homeopathy_search_results);

        layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);
        adapter = new SearchResultsAdapter();
        resultsView.setAdapter(adapter);
        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!resultsView.getAdapter().equals(adapter)) {
                    return;
                }
            }
        });

        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        // Only afterTextChanged acts, once per edit, after the field already holds the new text.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The blank check trims, but the search is sent untrimmed. Typing "ab" sends "a"
                // and then "ab"; if the result for "a" comes back late, the callback drops it
                // because the field now holds "ab".
                if (!searchInput.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                    App.instanceRef.get().backgroundSync.searchHomeopathy(searchInput.getText().toString());
                } else {
                    clearButton.setVisibility(View.GONE);
                    // Null makes getItemCount return 0; setResults also hides the logo, so an
                    // emptied field shows neither rows nor logo until setSearchHistory runs again.
                    adapter.setResults(null);

                }
            }
        });

        applyColors();

        // Registers the callback as soon as the view is inflated; the matching removal is in
        // onDetachedFromWindow.
        App.instanceRef.get().backgroundSync.addListener(searchCallback);
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal also drops the sync's hold on this view, because the anonymous callback keeps a
        // reference to its enclosing view.
        App.instanceRef.get().backgroundSync.removeListener(searchCallback);
    }

    public void setListener(final DrugPageView.Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the list's emptiness matters: null or empty shows the logo, any entry hides it, and the
     * entries themselves are not read.
     */
    public void setSearchHistory(ArrayList<String> history) {
        if (history == null || history.size() == 0) {
            logoView.setVisibility(VISIBLE);
        } else {
            logoView.setVisibility(GONE);
        }
    }

    /**
     * Holds one SearchResult at a time and sorts its items in place on each setResults before
     * redrawing every row.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.BaseViewHolder> {

        /**
         * Null before the first result and after the field is cleared; getItemCount guards against
         * a null result and against null items.
         */
        private SearchResult searchResult;

        @Override
        public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view;

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, final int position) {
            // Starts from list edges and then checks neighbours. For a sorted list of drug A, drug
            // B and substance C, row 0 is first but not last, row 1 is last in its section because
            // C differs, and row 2 is first because B differs and keeps last as true from the
            // default.
            boolean firstSearchItemInSection = position == 0;
            boolean lastSearchItemInSection = position == (searchResult.items.size() - 1);

            // Sections are split between drugs (type 1) and everything else
            if (position > 0) {
                SearchItem previousSearchItem = searchResult.items.get(position - 1);
                SearchItem currentSearchItem = searchResult.items.get(position);

                if ((previousSearchItem.objectType == 1) != (currentSearchItem.objectType == 1)) {
                    firstSearchItemInSection = true;
                } else {
                    firstSearchItemInSection = false;
                }
            }

            // True only when a next item exists, so the last row keeps its default of true.
            if (position + 1 <= (searchResult.items.size() - 1)) {
                SearchItem currentSearchItem = searchResult.items.get(position);
                SearchItem nextSearchItem = searchResult.items.get(position + 1);

                if ((currentSearchItem.objectType == 1) != (nextSearchItem.objectType == 1)) {
                    lastSearchItemInSection = true;
                } else {
                    lastSearchItemInSection = false;
                }
            }

            // Passes "last in the whole list" apart from "last in the section"; the holder hides
            // its inset divider for either.
            holder.bind(searchResult.items.get(position), position == (searchResult.items.size() - 1), firstSearchItemInSection, lastSearchItemInSection);
        }

        /**
         * The logo is hidden only when this adapter is the one attached to resultsView, which
         * onFinishInflate sets up.
         */
        public void setResults(SearchResult searchResult) {
            if (resultsView.getAdapter() != null && resultsView.getAdapter().equals(adapter)) {
                logoView.setVisibility(View.GONE);
            }

            this.searchResult = searchResult;

            if (this.searchResult != null) {
                // Sorting changes the result's own list. Items of type 1 go before all others, and
                // within each side titles are ordered by String.compareTo, which is
                // case-sensitive, so items of types 2, 3 and any other type are mixed together by
                // title.
                Collections.sort(this.searchResult.items, new Comparator<SearchItem>() {
                    @Override
                    public int compare(final SearchItem lhs, final SearchItem rhs) {
                        boolean leftTop = (lhs.objectType == 1);
                        boolean rightTop = (rhs.objectType == 1);
                        if (leftTop == rightTop) {
                            return lhs.title.compareTo(rhs.title);
                        } else if (leftTop) {
                            return -1;
                        } else if (rightTop) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }

            // Redraws every row with no diffing, since the order of the whole list may have
            // changed.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (searchResult != null && searchResult.items != null) {
                return searchResult.items.size();
            } else {
                return 0;
            }
        }

        /**
         * Its bind does nothing; onCreateViewHolder only ever creates ItemViewHolder.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(final View itemView) {
                super(itemView);
            }

            void bind(final SearchItem item, boolean lastSearchItem, boolean firstSearchItemInSection, boolean lastSearchItemInSection) {
            }
        }

        class ItemViewHolder extends BaseViewHolder {

            TextView titleView;
            TextView typeView;
            TextView subtitleView;

            DrugIconView iconView;
            View itemView;
            View dividerView;
            View fullWidthDividerView;

            SearchItem item;

            /**
             * Colors and text sizes are fixed once, when the holder is created; with a base size
             * of 16 sp, the title is 16 sp and the subtitle and type label are 14 sp.
             */
            ItemViewHolder(final View itemView) {
                super(itemView);

                this.itemView = itemView;

                iconView = itemView.findViewById(R.id.icon_view);
                titleView = this.itemView.findViewById(R.id.title_view);
                subtitleView = this.itemView.findViewById(R.id.subtitle_view);
                typeView = this.itemView.findViewById(R.id.type_view);
                dividerView = this.itemView.findViewById(R.id.divider_view);
                fullWidthDividerView = this.itemView.findViewById(R.id.full_width_divider_view);

                typeView.setTextColor(ThemeResolver.getAccentColor());
                titleView.setTextColor(ThemeResolver.getHighlightColor());
                subtitleView.setTextColor(ThemeResolver.getTitleColor());

                dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
                fullWidthDividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize());
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize() - 2);
                typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize() - 2);
            }

            @Override
            void bind(final SearchItem item, boolean lastSearchItem, boolean firstSearchItemInSection, boolean lastSearchItemInSection) {
                // Stored on the holder so the click listener reads the holder's current item at
                // tap time, which stays correct after the holder is recycled for another row.
                this.item = item;

                iconView.setId(item.title);

                // Each bind sets a fresh listener on the clickable area, replacing the one from
                // the holder's previous row.
                itemView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (listener != null) {
                            listener.onSearchItemSelected(ItemViewHolder.this.item);
                        }
                    }
                });

                // The type label and full-width divider appear only on the first row of a section,
                // acting as its header.
                this.typeView.setVisibility(firstSearchItemInSection ?
                        VISIBLE :
                        GONE);

                fullWidthDividerView.setVisibility(firstSearchItemInSection ?
                        VISIBLE :
                        GONE);

                titleView.setText(item.title);
                // Every branch sets the subtitle's visibility, and both visible branches set its
                // color, so a recycled holder does not keep the red label or count from an earlier
                // row.
                if (item.number > 0 && item.objectType == 2) {
                    String numberString;
                    // The suffix follows the last digit of the count: 21 gives "21 препарат", 23
                    // gives "23 препарата", and 25 or 30 gives "25 препаратов" or "30 препаратов".
                    // Counts ending in 11 to 14 take "препаратов".
                    if (item.number % 10 == 1 && item.number % 100 / 10 != 1) {
                        numberString = String.valueOf(this.item.number) + " препарат";
                    } else if ((item.number % 10 == 2 || item.number % 10 == 3 || item.number % 10 == 4) && item.number % 100 / 10 != 1) {
                        numberString = String.valueOf(this.item.number) + " препарата";
                    } else {
                        numberString = String.valueOf(this.item.number) + " препаратов";
                    }
                    subtitleView.setText(numberString);
                    titleView.setText(item.title);
                    subtitleView.setVisibility(VISIBLE);
                    subtitleView.setTextColor(ThemeResolver.getTitleColor());
                } else if (item.number > 0 && item.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    // An opaque red given as an ARGB literal instead of a theme color, set only on
                    // type 1 rows with a positive number.
                    subtitleView.setTextColor(0xFFD50000);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                    subtitleView.setVisibility(GONE);
                }

                // The inset divider is hidden under the last row of the list and under the last
                // row of each section, where the next row's full-width divider takes its place.
                dividerView.setVisibility((lastSearchItem || lastSearchItemInSection) ? GONE : VISIBLE);

                // The label text is set only for types 1 and 2; rows of other types keep whatever
                // text the holder last showed.
                if (item.objectType == 1) {
                    typeView.setText("Препарат");
                } else if (item.objectType == 2) {
                    typeView.setText("Активное вещество");
                }
            }
        }
    }

    /**
     * Implements the whole DrugsListener interface, but only onHomeopathySearchComplete acts; it
     * is held in a field so the same instance can be added in onFinishInflate and removed on
     * detach.
     */
    private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {

        @Override
        public void onInitialized() {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onDrugInfoLoaded(final Drug drug) {

        }

        // Results of the general drug search are ignored; only homeopathy results fill this list.
        @Override
        public void onSearchComplete(@NonNull final SearchResult searchResult) {

        }

        // Reference-book search results are not shown on this screen.
        @Override
        public void onFtgSearchComplete(@NonNull final RefItemsSearchResult searchResult) {
        }


        @Override
        public void onMkb102017SearchComplete(@NonNull final RefItemsSearchResult searchResult) {

        }

        @Override
        public void onHomeopathySearchComplete(@NonNull final SearchResult searchResult) {
            // Sorts the delivered list in place and refreshes every row. A result for text no
            // longer in the field is dropped.
            if (!searchResult.request.equals(searchInput.getText().toString())) return;
            adapter.setResults(searchResult);
        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onFtgItemsLoaded(@NonNull final ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcSearchComplete(@NonNull final RefItemsSearchResult searchResult) {

        }

        // Grouped drug lists are ignored here; this view shows only search results.
        @Override
        public void onDrugsByFormLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByFtgLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsLoaded(final int key, @NonNull final ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(final int key, @NonNull final LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onBookmarksGroupChanged(final String groupId, final String title) {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onMkb10Loaded(final String mkb10Object, @NonNull final ArrayList<RefBookItem> drugs) {

        }

        // Download progress, failure and success events for files and PDFs are ignored by this
        // screen.
        @Override
        public void onFileDownloadProgress(final FileData fileData) {

        }

        @Override
        public void onPdfDownloadProgress(final PdfFile pdfFile) {

        }

        @Override
        public void onFileDownloadFailed(final FileData fileData) {

        }

        @Override
        public void onPdfDownloadFailed(final PdfFile pdfFile) {

        }

        @Override
        public void onFileDownloadSuccess(final FileData fileData) {

        }

        @Override
        public void onPdfDownloadSuccess(final PdfFile pdfFile) {

        }

        // Instruction state changes do not affect this list.
        @Override
        public void onInstructionStateChanged(InstructionState state) {

        }

        // Loads of the full homeopathy drug list are ignored; rows come only from search results.
        @Override
        public void onHomeopathyDrugsLoaded(@NonNull ArrayList<Drug> drugs) {
        }

        @Override
        public void onAtcRefItemsLoaded(String s, @NonNull ArrayList<RefBookItem> drugs) {

        }

        @Override
        public void onMoleculeDrugsLoaded(int key, @NonNull ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsLoaded(int key, @NonNull ArrayList<Drug> drugs) {

        }

    };
}
