/*
 * Runs a search screen over a reference list of codes: each edit in the text field sends the
 * field's text to a shared background worker, and its completion callback fills a RecyclerView
 * adapter only when the result's request still matches the field. All wiring happens in
 * onFinishInflate, including registering searchCallback with the worker. The callback is
 * unregistered when the view is detached. The adapter reserves position 0 for a premium row and
 * shifts results by one, and a logo is shown whenever the result list is null or empty. Taps on
 * the back arrow and on result rows go to a DrugPageView.Listener supplied through setListener,
 * and do nothing while none is set.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

public class Mkb102017SearchView extends RelativeLayout {
    private EditText searchInput;
    private RecyclerView resultsView;
    private RecyclerView.LayoutManager layoutManager;
    private ResultsAdapter adapter;
    /**
     * Null until setListener is called; navigateBack and result-row taps check it before use.
     */
    private DrugPageView.Listener listener;
    private ImageView logoView;
    private ImageView clearButton;
    private Toolbar toolbar;

    /**
     * Only the XML-inflation constructor exists; children from the layout are not added yet at
     * this point, so every lookup waits for onFinishInflate.
     */
    public Mkb102017SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call returns a new drawable; with BOTTOM_TOP the first array color sits at the bottom,
     * so the shadow is transparent at the bottom and reaches the theme's secondary text color at
     * the top.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.TRANSPARENT, ThemeResolver.getSecondaryTextColor()});
        return gradient;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview isInEditMode is true and all wiring below is skipped,
        // leaving the inflated children unwired.
        if (!isInEditMode()) {
            setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

            searchInput = findViewById(R.id.search_view);
            searchInput.setVisibility(View.VISIBLE);

            // The keyboard request is posted 300 ms later so it runs after inflation finishes and
            // the field can be attached to a window and take focus.
            searchInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, 300);

            toolbar = findViewById(R.id.search_toolbar);
            toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateBack();
                }
            });

            logoView = findViewById(R.id.search_logo);
            clearButton = findViewById(R.id.clear_search_view);
            // Setting empty text fires afterTextChanged, which hides this button and clears the
            // list, so no separate reset is needed here.
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                }
            });
            // Stays hidden until a non-blank edit makes afterTextChanged show it.
            clearButton.setVisibility(View.GONE);

            resultsView = findViewById(R.id.mkb_search_results);
            layoutManager = new LinearLayoutManager(getContext());
            resultsView.setLayoutManager(layoutManager);
            adapter = new ResultsAdapter(true);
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
                    // The check trims, so whitespace-only text counts as blank: no search is sent
                    // and the list is cleared locally. A search still pending for earlier text is
                    // then dropped by the request check in the callback, because its request no
                    // longer equals the field.
                    if (searchInput.getText().toString().trim().isEmpty()) {
                        clearButton.setVisibility(View.GONE);
                        adapter.setItems(null);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        // Every edit starts a search. Results arrive asynchronously in
                        // onMkb102017SearchComplete, and only the one for the text still in the
                        // field is shown.
                        App.instanceRef.get().backgroundSync.searchMkb102017(searchInput.getText().toString());
                    }
                }
            });
            // applyStyle reads toolbar and searchInput, so it must stay after the findViewById
            // calls above.
            applyStyle();

            // searchCallback is an instance field initialised during construction, so it is
            // already non-null here.
            App.instanceRef.get().backgroundSync.addListener(searchCallback);
        }
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(searchCallback);
    }

    /**
     * Of all the worker's events, only onMkb102017SearchComplete does anything in this view; every
     * other override has an empty body.
     */
    private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {
        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult searchResult) {
            // items may be null or empty. setItems then shows the logo and keeps only the premium
            // row. A result for text no longer in the field is dropped.
            if (!searchResult.request.equals(searchInput.getText().toString())) return;
            // setItems stores this list reference rather than a copy, so later changes to it would
            // appear on the next rebind.
            adapter.setItems(searchResult.items);
        }

        @Override
        public void onAtcRefItemsLoaded(String parent, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcDrugsLoaded(int category, ArrayList<Drug> drugs) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onDrugsByFormLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onFtgDrugsLoaded(int category, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByFtgLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onMoleculeDrugsLoaded(int category, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int category, LinkedHashMap<String, ArrayList<Drug>> map) {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onSearchComplete(SearchResult searchResult) {
        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onMkb10Loaded(String parent, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {

        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {

        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onInstructionStateChanged(InstructionState instructionState) {

        }

        @Override
        public void onFileDownloadProgress(FileData fileData) {

        }

        @Override
        public void onFileDownloadFailed(FileData fileData) {

        }

        @Override
        public void onFileDownloadSuccess(FileData fileData) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdfFile) {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String title) {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }
    };

    /**
     * Returns the raw, untrimmed field text; searchInput is assigned in onFinishInflate, so this
     * needs inflation to have finished.
     */
    public String getSearchText() {
        return searchInput.getText().toString();
    }

    /**
     * Every theme value is read again on each call, so calling this after a theme change restyles
     * the field, shadow and overflow icon; the results list is not rebound here.
     */
    public void applyStyle() {
        searchInput.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());
        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
        searchInput.setTextColor(ThemeResolver.getHighlightColor());
        searchInput.setHintTextColor(ThemeResolver.getTitleColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
    }

    public void setListener(DrugPageView.Listener listener) {
        this.listener = listener;
    }

    /**
     * The window token tells the input method which window to close the keyboard for; clearing
     * focus afterwards leaves the field unfocused.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Without a listener nothing happens. Otherwise the keyboard is hidden before the listener is
     * told, so it does not stay open over whatever the listener shows next.
     */
    public void navigateBack() {
        if (listener != null) {
            hideKeyboard();
            listener.onViewClicked(this);
        }
    }

    /**
     * Focus is requested first because the input method only opens for the focused view;
     * SHOW_IMPLICIT lets the system decline when the user did not explicitly ask for input.
     */
    public void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only toggles the logo by whether the history is empty; the entries are not displayed, and a
     * later setItems call sets the logo again by its own rule.
     */
    public void setSearchHistory(ArrayList<String> history) {
        if (history == null || history.size() == 0) {
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.BaseHolder> {
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private boolean showDivider;

        public ResultsAdapter(boolean showDivider) {
            this.showDivider = showDivider;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            boolean first = position == 0;
            boolean bottom = position == items.size() - 1;
            // position 0 is the premium banner, results start at 1
            if (position > 0) {
                // Example: with 3 items the adapter reports 4 positions; position 3 maps to index
                // 2, which equals items.size() - 1, so that row is bound as last.
                int index = position - 1;
                holder.bind(items.get(index), index == items.size() - 1, showDivider && first, bottom);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The premium view is built with the outer view's context and result rows with the
            // parent's; neither gets LayoutParams, so the RecyclerView's layout manager supplies
            // its defaults.
            if (viewType == 0) {
                final ClickableTitleView titleView = new ClickableTitleView(getContext());
                return new PremiumHolder(titleView);
            } else {
                SectionTitleView titleView = new SectionTitleView(parent.getContext());
                return new ResultHolder(titleView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay in step with onCreateViewHolder and onBindViewHolder: type 0, the premium
            // row, occurs only at position 0.
            if (position == 0) return 0;

            return 1;
        }

        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean last, boolean first, boolean bottom) {
            }
        }

        /**
         * Null and empty both show the logo; null is replaced with a new empty list so
         * getItemCount and onBindViewHolder read a list either way. notifyDataSetChanged rebinds
         * every row, the premium row included.
         */
        public void setItems(ArrayList<RefBookItem> items) {
            if (items == null || items.size() == 0) {
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.GONE);
            }

            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One is added for the premium row, so an empty list still reports 1 position.
            if (items == null) return 1;

            return items.size() + 1;
        }

        class ResultHolder extends BaseHolder {
            SectionTitleView titleView;
            /**
             * Holds the item from the latest bind; the click listener reads it at tap time, so a
             * recycled holder opens whatever it currently shows.
             */
            RefBookItem mItem;

            ResultHolder(SectionTitleView titleView) {
                super(titleView);

                this.titleView = titleView;
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items whose hasChildren is false ignore taps, and so does any row while
                        // no listener is set.
                        if (listener != null && mItem.hasChildren) {
                            hideKeyboard();
                            listener.onMkb10Opened(mItem.id, mItem.ru, mItem.id);
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean last, boolean first, boolean bottom) {
                mItem = item;
                if (mItem != null) {
                    String drugName = mItem.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // The title is id, two spaces, then ru; both spans cover only the first
                // id.length() characters, so just the code is bold, and accent-colored when the
                // item has children. Example: an id of length 3 gets spans over characters 0 to 3.
                SpannableStringBuilder title = new SpannableStringBuilder(mItem.id + "  " + mItem.ru);
                ForegroundColorSpan accentSpan = new ForegroundColorSpan(ThemeResolver.getAccentColor());
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                if (mItem.hasChildren) {
                    title.setSpan(accentSpan, 0, mItem.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                title.setSpan(boldSpan, 0, mItem.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                titleView.setText(title, last);
            }
        }

        class PremiumHolder extends BaseHolder {
            ClickableTitleView premiumView;

            PremiumHolder(ClickableTitleView titleView) {
                super(titleView);

                premiumView = titleView;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        listener.onSectionOpened("mkb10_search_go_premium");
                    }
                });

                // The underline runs from index 2 to length - 2, skipping the symbol-plus-space
                // pair at each end so only the localized text is underlined. Example: a
                // 10-character string gives a 14-character adText, underlined from 2 to 12.
                String adText = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";

                SpannableString adTitle = new SpannableString(adText);
                adTitle.setSpan(new UnderlineSpan(), 2, adText.length() - 2, 0);

                premiumView.getTitleView().setText(adTitle);
            }

            @Override
            void bind(RefBookItem item, boolean last, boolean first, boolean bottom) {
                // Binding hides the title view whose text the constructor set up; nothing in this
                // file makes it visible again.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }
    }
}
