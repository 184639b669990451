/*
 * Shows an ATC search screen: a toolbar with a back button, a text field, a clear button, a logo
 * and a result list. Each edit that leaves non-blank text is sent to the app's background sync as
 * an ATC search. The answer arrives in searchCallback, which keeps it only if it still matches the
 * field, and hands the items to SearchResultsAdapter. The adapter puts a fixed remove-ads row at
 * position 0 and the found items below it, and passes item taps to the DrugPageView.Listener given
 * through setListener. onFinishInflate must run before any other method, because it looks up every
 * child view and registers searchCallback; the callback is removed again when the view leaves its
 * window.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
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

public class ATCSearchView extends RelativeLayout {

    private EditText searchInput;
    private RecyclerView resultsView;
    private ImageView logoView;
    private Toolbar toolbar;

    /**
     * Receives back navigation and item taps. It may stay null, in which case navigateBack and
     * result-row taps do nothing.
     */
    private DrugPageView.Listener listener;
    private RecyclerView.LayoutManager layoutManager;

    private SearchResultsAdapter adapter;
    private ImageView clearButton;

    public ATCSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only onAtcSearchComplete does anything here. Every other callback of the shared sync
     * listener is left empty, since this view only ever starts ATC searches.
     */
    private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {
        @Override
        public void onDrugInfoLoaded(Drug result) {
        }

        @Override
        public void onAtcDrugsByFormLoaded(int hashcode, LinkedHashMap<String, ArrayList<Drug>> formedBySection) {
        }

        @Override
        public void onAllDrugsLoaded() {
        }

        @Override
        public void onDrugsByFormLoaded(int h, LinkedHashMap<String, ArrayList<Drug>> drugsBySection) {
        }

        @Override
        public void onDrugsByFtgLoaded(int h, LinkedHashMap<String, ArrayList<Drug>> drugsByFtg) {
        }


        @Override
        public void onDrugsByMoleculeLoaded(int h, LinkedHashMap<String, ArrayList<Drug>> drugsByFtg) {
        }

        @Override
        public void onMoleculeDrugsLoaded(int h, ArrayList<Drug> ar) {
        }

        @Override
        public void onFtgDrugsLoaded(int h, ArrayList<Drug> drugs) {
        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int h, LinkedHashMap<String, ArrayList<Drug>> sorted) {
        }

        @Override
        public void onFtgDrugsByFormLoaded(int h, LinkedHashMap<String, ArrayList<Drug>> sorted) {
        }

        @Override
        public void onSearchComplete(SearchResult searchResult) {
        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult searchResult) {
            // Replaces the whole result list. setItems turns a null list into an empty one and
            // shows the logo. A result for text no longer in the field is dropped.
            if (!searchResult.request.equals(searchInput.getText().toString())) return;
            adapter.setItems(searchResult.items);
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void onInstructionStateChanged(InstructionState state) {
        }

        @Override
        public void onAtcDrugsLoaded(int h, ArrayList<Drug> allAtcDrugs) {

        }

        @Override
        public void onAtcRefItemsLoaded(String key, ArrayList<RefBookItem> listArr) {

        }

        @Override
        public void onSearchHistoryLoaded() {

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
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {
            // Ignored.
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult searchResult) {
            // Ignored.
        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> ar) {
            // Ignored.
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult searchResult) {
        }

        @Override
        public void onMkb10Loaded(String id, ArrayList<RefBookItem> items) {
            // ignored
        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult searchResult) {
            // not used in this class
        }

        @Override
        public void onHistoryLoaded() {
        }

        @Override
        public void onFileDownloadProgress(FileData fileData) {
        }

        @Override
        public void onFileDownloadSuccess(FileData fd) {
        }

        @Override
        public void onFileDownloadFailed(FileData fileData) {
        }

        @Override
        public void onPdfDownloadProgress(PdfFile fileData) {
        }

        @Override
        public void onPdfDownloadSuccess(PdfFile fd) {
        }

        @Override
        public void onPdfDownloadFailed(PdfFile fileData) {
        }
    };

    /**
     * Vertical fade used as the shadow under the toolbar. It runs from fully transparent (colour
     * value 0) at the bottom up to the theme's secondary text colour at the top, and a new
     * drawable is built on each call.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeResolver.getSecondaryTextColor()};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Reapplies the current theme's colours and icons to the field, the shadow and the toolbar. It
     * needs the views found in onFinishInflate, and onFinishInflate ends by calling it.
     */
    public void applyTheme(){
        searchInput.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());
        this.findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
        searchInput.setTextColor(ThemeResolver.getHighlightColor());
        searchInput.setHintTextColor(ThemeResolver.getTitleColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
    }

    public String getSearchText() {
        return searchInput.getText().toString();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed through the field's window token. Focus is then dropped so the
        // field no longer holds the cursor.
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    public void navigateBack() {
        // Without a listener this does nothing. Otherwise the keyboard is hidden before this view
        // is passed to onViewClicked, so it is not left open over whatever the listener shows
        // next.
        if (listener != null) {
            hideKeyboard();
            listener.onViewClicked(this);
        }
    }

    public void showKeyboard() {
        // Focus comes first because the soft keyboard is shown for the focused field.
        // SHOW_IMPLICIT marks the request as one the user did not ask for directly.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In a layout editor preview, the app instance and theme lookups below are skipped and the
        // view stays unconfigured.
        if (isInEditMode()) {
            return;
        }

        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        searchInput = findViewById(R.id.search_view);
        searchInput.setVisibility(View.VISIBLE);
        // The keyboard is opened 300 ms later rather than at once, giving the field time to be
        // attached and laid out.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        },300);

        toolbar = findViewById(R.id.search_toolbar);
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        logoView = findViewById(R.id.search_logo);
        clearButton = findViewById(R.id.clear_search_view);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through afterTextChanged, which then hides this button
                // and empties the result list.
                searchInput.setText("");
            }
        });
        clearButton.setVisibility(View.GONE);

        resultsView = findViewById(R.id.atc_search_results);
        layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);
        adapter = new SearchResultsAdapter(true);
        resultsView.setAdapter(adapter);
        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                resultsView.getAdapter().equals(adapter);
            }
        });

        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text made only of whitespace counts as empty. The clear button is hidden,
                // setItems(null) empties the list and shows the logo, and no search is sent.
                if (searchInput.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                    adapter.setItems(null);
                } else {
                    clearButton.setVisibility(VISIBLE);
                    // The untrimmed text is sent, and each keystroke starts its own search.
                    // searchCallback drops any answer whose request no longer equals the field's
                    // full text, so a late answer for older text is not shown.
                    App.instanceRef.get().backgroundSync.searchAtc(searchInput.getText().toString());
                }
            }
        });

        applyTheme();
        // Registered last, once searchInput and adapter exist, because the callback reads both;
        // onDetachedFromWindow removes it.
        App.instanceRef.get().backgroundSync.addListener(searchCallback);
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(searchCallback);
    }

    public void setListener(DrugPageView.Listener listener) {
        this.listener = listener;
    }

    /**
     * Only toggles the logo: it is shown for a null or empty history and hidden otherwise. The
     * queries themselves are not displayed.
     */
    public void setSearchHistory(ArrayList<String> queries) {
        logoView.setVisibility(queries == null || queries.size() == 0 ? VISIBLE : GONE);
    }

    /**
     * Row 0 is always the remove-ads row, and items[i] is shown at row i + 1. For example, three
     * items give getItemCount 4, with rows 1 to 3 bound to items 0 to 2.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.BaseViewHolder> {

        private ArrayList<RefBookItem> items = new ArrayList<>();
        /**
         * The outer view passes true here; the flag is only read when building the third bind
         * argument.
         */
        private boolean expandable;

        public SearchResultsAdapter(boolean expandable) {
            this.expandable = expandable;
        }

        @Override
        public SearchResultsAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 (row 0 only, see getItemViewType) gets the remove-ads view. Every other row
            // gets a section title view.
            if (viewType == 0) {
                ClickableTitleView view = new ClickableTitleView(getContext());
                return new PremiumViewHolder(view);
            } else {
                SectionTitleView titleView = new SectionTitleView(parent.getContext());
                return new ItemViewHolder(titleView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            boolean top = (position == 0);
            boolean last = (position == items.size() - 1);

            // Shift by 1:
            if (position > 0) {
                // The second argument is true only for the final item: with three items, position
                // 3 gives index 2, which equals size - 1. ItemViewHolder passes this flag on to
                // the row view's setText.
                holder.bind(items.get(position - 1),
                        (position - 1) == (items.size() - 1),
                        expandable && top,
                        last);
            } else {
                // Row 0 has no item. Its holder is the remove-ads holder, which ignores its
                // arguments.
                holder.bind(null, false, false, false);
            }
        }

        /**
         * Keeps a reference to the given list rather than a copy, and null becomes a new empty
         * list. The logo is shown exactly when there are no items, and notifyDataSetChanged
         * rebinds every row, the remove-ads row included.
         */
        public void setItems(ArrayList<RefBookItem> list) {
            logoView.setVisibility(list == null || list.size() == 0 ? VISIBLE : GONE);
            if (list != null) {
                items = list;
            } else {
                items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Never less than 1, since the remove-ads row is counted even when there are no items.
            return items == null ? 1 : items.size() + 1; // One for the remove-ads item.
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The arguments are the item (null for row 0), whether it is the final item, a top
             * flag and a bottom flag. Subclasses use what they need.
             */
            void bind(RefBookItem item, boolean last, boolean top, boolean bottom) {
                // Implemented in descendants.
            }
        }

        class ItemViewHolder extends BaseViewHolder {
            SectionTitleView rowView;
            /**
             * Holds the item last bound to this holder. The click listener set in the constructor
             * reads it at tap time, so a recycled row acts on its current item.
             */
            RefBookItem item;

            ItemViewHolder(SectionTitleView rowView) {
                super(rowView);
                this.rowView = rowView;
                // The keyboard is hidden on every tap. Items with children open via onAtcLevelOpened;
                // leaf items with drugs go to onAtcGroupOpened with the Russian name, falling back to
                // English. Any other item ignores the tap.
                rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard();
                        if (listener != null) {
                            if (item.hasChildren) {
                                listener.onAtcLevelOpened(item.id, item.ru, item.id);
                            } else if (item.drugsNumber > 0) {

                                listener.onAtcGroupOpened(item._id, item.id, TextUtils.isEmpty(item.ru) ? item.en : item.ru);
                            }
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean last, boolean top, boolean bottom) {
                this.item = item;
                // The text is the code, two spaces, then the Russian name with the English one in
                // brackets, or the English name alone when there is no Russian name. For example,
                // id A01 with an empty ru and en Stomatological preparations gives "A01
                // Stomatological preparations".
                String subtitle = "";
                if (!TextUtils.isEmpty(item.ru)) {
                    subtitle = item.ru + " (" + item.en + ")";
                } else {
                    subtitle = item.en;
                }

                SpannableStringBuilder title = new SpannableStringBuilder(item.id + "  " + subtitle);
                ForegroundColorSpan accentSpan = new ForegroundColorSpan(ThemeResolver.getAccentColor());
                ForegroundColorSpan errorSpan = new ForegroundColorSpan(ThemeResolver.getErrorColor());

                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                // Colour and bold cover only the code, characters 0 to id.length(); for A01 that
                // is 0 to 3. Codes with children get the accent colour, leaves with drugs get the
                // error colour, and other codes keep the default colour but are still bold.
                if (item.hasChildren) {
                    title.setSpan(accentSpan, 0, item.id.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
                } else if (item.drugsNumber > 0) {
                    title.setSpan(errorSpan, 0, item.id.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
                }

                title.setSpan(boldSpan, 0, item.id.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

                rowView.setText(title, last);
            }
        }

        class PremiumViewHolder extends BaseViewHolder {
            ClickableTitleView premiumView;

            PremiumViewHolder(ClickableTitleView rowView) {
                super(rowView);
                this.premiumView = rowView;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger2.logGoPremium();
                        // The remove-ads tap is logged before the listener opens the section keyed
                        // atc_search_go_premium.
                        listener.onSectionOpened("atc_search_go_premium");
                    }
                });
                // The title is built once per holder, not on each bind. Offsets 2 and length - 2
                // skip the sparkle and space at each end, so only the resource text is underlined:
                // a 10-character string gives a 14-character title underlined from 2 to 12.
                String adText = "\u2728 " + getContext().getString(R.string.remove_ads) + " \u2728";
                SpannableString adTitle = new SpannableString(adText);
                adTitle.setSpan(new UnderlineSpan(), 2, adText.length() - 2, 0);
                premiumView.getTitleView().setText(adTitle);
            }

            @Override
            void bind(RefBookItem item, boolean last, boolean top, boolean bottom) {
                // Ignores every argument and only sets the title view to GONE.
                premiumView.getTitleView().setVisibility(View.GONE);
                premiumView.getTitleView().setVisibility(GONE);
            }
        }
    }
}
