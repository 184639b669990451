/*
 * Builds, in code, a drug search screen as a FrameLayout: a toolbar holding a tappable search box
 * that swaps to a text field, one RecyclerView that shows either the stored query history or
 * search results, a centered placeholder and a not-found panel. Each non-blank edit of the field
 * is sent to backgroundSync.searchDrugs, and results are pushed back in through setSearchResult,
 * while updateResultsAdapter reloads backgroundSync.searchResult with a header row. The visibility
 * of the search box is the shared mode flag that the entry, exit, back and reload paths read. User
 * actions reach the host through the SearchListener set with setListener, and the view listens to
 * the background data thread from construction until it is detached.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import ads.AdViewFactory;
import app.notify.AppSettings;
import app.notify.Dimens;
import app.ads.AdConfig;
import app.ads.DrugsDataThread;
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
import app.util.ThemeResolver;
import app.lanrero.FastScroller;
import app.lanrero.SpacerView;

/**
 * The view has two modes: idle, with searchBox visible and the input and cancel label gone, and
 * active, with searchBox gone and the input and cancel label shown; handleBack and
 * updateResultsAdapter choose their branch from searchBox's visibility alone.
 */
public class SearchView extends FrameLayout {

    /**
     * Callbacks to the hosting screen for item taps, the review row's two choices, the self-ad
     * tap, the not-found ask button (given the trimmed query) and back presses from idle mode.
     */
    public interface SearchListener {
        void onItemClick(SearchItem item);

        void onReviewRequested();

        void onReviewDismissed();

        void onSelfAdClick();

        void onAskDoctor(String query);

        void onBackPressed();
    }

    /**
     * Tapping it enters active mode, and its visibility is read elsewhere as the idle-mode flag.
     */
    private FrameLayout searchBox;
    private TextView cancelButton;
    private TextView placeholderText;
    private RecyclerView resultsList;
    private Toolbar toolbar;
    private View shadowView;
    private TextView searchPrompt;
    private EditText searchInput;
    /**
     * Both adapters share resultsList; code throughout compares resultsList.getAdapter() with them
     * to learn which list is showing.
     */
    private SearchHistoryAdapter historyAdapter;
    private SearchResultsAdapter resultsAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * adView is the banner path and adContainer the custom-ad path; the one that is used is
     * created once and then moved between ad rows by AdHolder.bind.
     */
    private BannerAdView adView;
    private View adContainer;
    private SearchListener listener;
    /**
     * Inflated only when AdConfig.shouldShowAds() holds, so it stays null otherwise and AdHolder
     * checks for that before moving it.
     */
    private View selfAdView;
    private TextView notFoundText;
    private View notFoundView;
    private FastScroller fastScroller;
    private Button askButton;
    private ImageView clearButton;
    private boolean pending = false;
    /**
     * Of all the callbacks, only onInitialized does work: once the background data is ready it
     * swaps the placeholder's waiting notice for the normal description.
     */
    private DrugsDataThread.DrugsListener dataListener = new DrugsDataThread.DrugsListener() {

        @Override
        public void onBookmarksGroupChanged(String groupId, String title) {

        }

        @Override
        public void onBookmarksGroupsChanged() {

        }

        @Override
        public void onMoleculeDrugsLoaded(int total, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcRefItemsLoaded(String query, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMkb10Loaded(String query, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByFormLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsByFormLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByFtgLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int total, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsLoaded(int total, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsLoaded(int total, ArrayList<Drug> drug) {

        }

        @Override
        public void onInitialized() {
            updatePlaceholder();
        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {

        }

        @Override
        public void onAllDrugsLoaded() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onHistoryLoaded() {

        }

        @Override
        public void onSearchComplete(SearchResult result) {
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {

        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult result) {

        }

        @Override
        public void onSearchHistoryLoaded() {
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {
        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile data) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile data) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile data) {

        }

        @Override
        public void onFileDownloadProgress(FileData data) {

        }

        @Override
        public void onFileDownloadFailed(FileData data) {

        }

        @Override
        public void onFileDownloadSuccess(FileData data) {

        }

        @Override
        public void onInstructionStateChanged(InstructionState state) {
        }

    };

    /**
     * With BOTTOM_TOP the first color sits at the bottom, so the strip fades from the secondary
     * text color at the top edge to transparent below; it is used as the 4dp shadow under the
     * toolbar and rebuilt on each theme change.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int startColor = 0x00000000;
        int endColor = ThemeResolver.getSecondaryTextColor();
        int[] colors = {startColor, endColor};
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
        return new GradientDrawable(orientation, colors);
    }

    /**
     * Reads backgroundSync.initialized at call time; until it is set, an inline HTML notice is
     * shown, passed through Html.fromHtml so the <br> becomes a line break.
     */
    private void updatePlaceholder() {
        if (App.instanceRef.get().backgroundSync.initialized) placeholderText.setText(R.string.search_description);
        else placeholderText.setText(Html.fromHtml("Идет подготовка данных,<br>ожидание 5-10 сек"));
    }

    public SearchView(Context context) {
        super(context);
        // The self-ad view is inflated without a parent so that AdHolder can later add it to
        // whichever ad row is bound; it starts hidden.
        if (AdConfig.shouldShowAds()) {
            if (AppSettings.getInstance().isLite()) {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }
            selfAdView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.onSelfAdClick();
                }
            });
            selfAdView.setVisibility(View.GONE);
        }
        // initViews must run before updatePlaceholder and before the data listener is registered,
        // since both reach placeholderText, which initViews creates.
        initViews();
        App.instanceRef.get().backgroundSync.addListener(dataListener);
        updatePlaceholder();
    }

    // The search tab leaves the window only with its activity, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
    }

    /**
     * Returns to idle mode: hides the keyboard, restores the search box, stores the current query
     * in history, empties the field and reloads the stored results with a header row.
     */
    private void exitSearch() {
        toolbar.postDelayed(new Runnable() {

            public void run() {


            }

        }, 300);
        hideKeyboard();
        searchBox.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // The text is read here because the next line clears it.
        App.instanceRef.get().backgroundSync.addToSearchHistory(searchInput.getText().toString());
        // Clearing fires afterTextChanged, which sees blank text, attaches the history adapter and
        // hides the not-found panel.
        searchInput.setText("");
        searchInput.clearFocus();
        // With searchBox visible again, this replaces the history adapter just attached by the
        // text watcher with the results adapter, filled from backgroundSync.searchResult.
        updateResultsAdapter();
    }

    /**
     * Children are added in drawing order, so later ones (the list, the toolbar shadow, the clear
     * button, the not-found panel) are drawn over earlier ones such as the placeholder and the
     * toolbar.
     */
    private void initViews() {
        placeholderText = new TextView(getContext());
        placeholderText.setText(R.string.search_description);
        placeholderText.setGravity(Gravity.CENTER);
        placeholderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        placeholderText.setFocusable(true);
        placeholderText.setClickable(true);
        LayoutParams placeholderParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        placeholderParams.gravity = Gravity.CENTER;
        placeholderParams.leftMargin = Dimens.dp(64);
        placeholderParams.rightMargin = Dimens.dp(64);
        placeholderText.setLayoutParams(placeholderParams);
        addView(placeholderText);
        toolbar = new Toolbar(getContext());
        LayoutParams toolbarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Dimens.toolbarHeight
        );
        toolbarParams.topMargin = 0;
        toolbar.setLayoutParams(toolbarParams);
        addView(toolbar);
        searchBox = new FrameLayout(getContext());
        searchBox.setBackgroundResource(R.drawable.search_background);
        // The box is a Toolbar child, so it takes Toolbar.LayoutParams and fills the toolbar apart
        // from its margins.
        final Toolbar.LayoutParams searchBoxParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        searchBoxParams.topMargin = Dimens.dp(8);
        searchBoxParams.bottomMargin = Dimens.dp(8);
        searchBoxParams.leftMargin = Dimens.dp(16);
        searchBoxParams.rightMargin = Dimens.dp(8);
        searchBox.setLayoutParams(searchBoxParams);

        toolbar.addView(searchBox);
        searchPrompt = new TextView(getContext());
        searchPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchPrompt.setText(R.string.search_drugs);
        searchPrompt.setTextColor(0xFE3C4043);
        searchPrompt.setGravity(Gravity.CENTER);
        searchPrompt.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LayoutParams promptParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        promptParams.gravity = Gravity.CENTER;
        searchPrompt.setLayoutParams(promptParams);
        searchBox.addView(searchPrompt);
        searchInput = new EditText(getContext());
        searchInput.setBackgroundResource(R.drawable.search_background);
        searchInput.setHint(R.string.search_hint);
        // The field takes the box's place in active mode; its larger right margin leaves the
        // toolbar's end to the cancel label.
        final Toolbar.LayoutParams inputParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        inputParams.topMargin = Dimens.dp(8);
        inputParams.bottomMargin = Dimens.dp(8);
        inputParams.leftMargin = Dimens.dp(16);
        inputParams.rightMargin = Dimens.dp(80);
        searchInput.setLayoutParams(inputParams);

        searchInput.setVisibility(GONE);
        // The 56dp end padding keeps typed text from running under the end of the field.
        searchInput.setPadding(Dimens.dp(20), 0, Dimens.dp(56), 0);
        searchInput.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        searchInput.setMaxLines(1);
        toolbar.addView(searchInput);

        cancelButton = new TextView(getContext());
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setText("Отмена");
        cancelButton.setTextColor(ThemeResolver.getAccentColor());
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        LayoutParams cancelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Dimens.dp(52));
        // The label is a direct FrameLayout child aligned top right; the 48dp margin keeps it off
        // the last 48dp of the toolbar, where the overflow menu button sits.
        cancelParams.rightMargin = Dimens.dp(48);
        cancelParams.gravity = Gravity.RIGHT | Gravity.TOP;
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setVisibility(VISIBLE);
        addView(cancelButton);
        cancelButton.setClickable(true);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitSearch();
            }
        });
        resultsList = new RecyclerView(getContext());
        final LayoutParams listParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The list starts below the toolbar, and the 4dp shadow added next lies over its top edge.
        listParams.topMargin = Dimens.toolbarHeight;
        resultsList.setLayoutParams(listParams);
        addView(resultsList);
        shadowView = new View(getContext());
        shadowView.setBackground(getToolbarGradientDrawable());
        LayoutParams shadowParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(4)
        );
        shadowParams.topMargin = Dimens.toolbarHeight;
        shadowView.setLayoutParams(shadowParams);
        addView(shadowView);
        clearButton = new ImageView(getContext());
        clearButton.setImageResource(R.drawable.vector_close_accent_24dp);
        clearButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        clearButton.setClickable(true);
        LayoutParams clearParams = new FrameLayout.LayoutParams(
                Dimens.dp(48),
                Dimens.dp(48)
        );
        clearParams.gravity = Gravity.RIGHT;
        clearParams.topMargin = Dimens.dp(4);
        // The clear icon is a FrameLayout child placed over the text field; it stays hidden until
        // the field holds non-blank text.
        clearParams.rightMargin = Dimens.dp(120);
        clearButton.setLayoutParams(clearParams);
        addView(clearButton);
        // Starting state is idle mode, whatever visibilities were set above.
        searchBox.setVisibility(VISIBLE);
        searchInput.setVisibility(GONE);
        cancelButton.setVisibility(GONE);
        searchBox.setClickable(true);
        // Entering active mode shows the history list first; the keyboard is requested 300ms
        // later, after the field has been made visible.
        searchBox.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {

                resultsList.setAdapter(historyAdapter);
                placeholderText.setVisibility(GONE);
                searchBox.setVisibility(View.GONE);
                searchInput.setVisibility(VISIBLE);
                cancelButton.setVisibility(VISIBLE);
                searchInput.postDelayed(new Runnable() {
                    public void run() {
                        showKeyboard();
                    }
                }, 300);
            }

        });
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });
        // A tap on the placeholder behaves the same as a tap on the search box.
        placeholderText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchBox.performClick();
            }
        });
        toolbar.inflateMenu(R.menu.clear_search_history);

        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        clearButton.setVisibility(GONE);

        // Only the clear-history item is handled; returning false leaves the event unconsumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.clear_search_history)
                    App.instanceRef.get().backgroundSync.clearSearchHistory();
                return false;
            }

        });
        layoutManager = new LinearLayoutManager(getContext());
        resultsList.setLayoutManager(layoutManager);
        historyAdapter = new SearchHistoryAdapter();
        // resultsList has no adapter yet, so setHistory skips its placeholder update and only
        // stores the list.
        setSearchHistory(App.instanceRef.get().backgroundSync.getSearchHistory());
        resultsAdapter = new SearchResultsAdapter();
        // Any scroll state change while results are showing stores the current query in history,
        // so scrolling through results counts as using that query.
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (resultsList.getAdapter().equals(resultsAdapter)) {
                    App.instanceRef.get().backgroundSync.addToSearchHistory(searchInput.getText().toString());
                }
            }
        });


        // The watcher refers to notFoundView, which is assigned further down in initViews, before
        // the field can receive any typing.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Text is tested after trim, so "  " counts as empty: the history returns and the
                // not-found panel hides, and no search runs.
                if (searchInput.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                    if (!resultsList.getAdapter().equals(historyAdapter))
                        resultsList.setAdapter(historyAdapter);
                    notFoundView.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    // The untrimmed text is sent on every non-blank edit, so each keystroke starts
                    // a search.
                    App.instanceRef.get().backgroundSync.searchDrugs(searchInput.getText().toString());
                }
            }

        });
        // From here on resultsList always has an adapter, which the equals checks on getAdapter()
        // elsewhere rely on.
        resultsList.setAdapter(resultsAdapter);
        fastScroller = FastScroller.create(resultsList, RecyclerView.HORIZONTAL);

        // Inflated without a parent and given FrameLayout params by hand, 64dp from the top and
        // centered horizontally.
        notFoundView = LayoutInflater.from(getContext()).inflate(R.layout.not_found_view, null);
        LayoutParams notFoundParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        notFoundParams.gravity = Gravity.CENTER_HORIZONTAL;
        notFoundParams.topMargin = Dimens.dp(64);
        notFoundView.setLayoutParams(notFoundParams);
        addView(notFoundView);

        askButton = notFoundView.findViewById(R.id.ask_button);
        askButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                if (listener != null) listener.onAskDoctor(searchInput.getText().toString().trim());
            }
        });
        notFoundView.setVisibility(GONE);

        notFoundText = notFoundView.findViewById(R.id.textview0);
        // Outside the lite build one line of the panel gets a different text.
        if (!AppSettings.getInstance().isLite())
            ((TextView) notFoundView.findViewById(R.id.textview5)).setText("4. Диагноз? У нас только лекарства.");


        // These run last because updateResultsAdapter needs searchBox and both adapters, and
        // applyTheme needs fastScroller and notFoundView.
        updateResultsAdapter();
        applyTheme();
    }

    /**
     * Focus is requested first because showSoftInput acts on the view that has input focus.
     */
    public void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    
    /**
     * Redraws adapter position 0, which is the review row when the adapter has a header and the
     * first result otherwise; any exception from the call is swallowed.
     */
    public void refreshHeader() {
        try {
            if (resultsList != null && resultsAdapter != null)
                resultsAdapter.notifyItemChanged(0);
        } catch (Exception e) {
        }

    }

    public String getSearchText() {
        return searchInput.getText().toString();
    }

    /**
     * Only in idle mode: the stored backgroundSync.searchResult is shown with hasHeader true, so
     * position 0 is the review row and the items keep their stored order.
     */
    public void updateResultsAdapter() {
        if (searchBox.getVisibility() == View.VISIBLE) {
            if (!resultsList.getAdapter().equals(resultsAdapter)) resultsList.setAdapter(resultsAdapter);
            resultsAdapter.setResults(App.instanceRef.get().backgroundSync.searchResult, true);
        }
    }

    public void setListener(SearchListener l) {
        this.listener = l;
    }


    /**
     * Refills the history adapter from backgroundSync's current history and redraws it.
     */
    public void setSearchHistory(ArrayList<String> history) {
        historyAdapter.setHistory(App.instanceRef.get().backgroundSync.getSearchHistory());
    }

    /**
     * Forces active mode and shows the given result without a header, so setResults sorts it; a
     * null result, null items or zero items show the not-found panel instead.
     */
    public void setSearchResult(SearchResult result) {
        if (result != null && result.items != null && result.items.size() > 0) {
            notFoundView.setVisibility(View.GONE);
        } else {
            // For the query " aspirin " the panel reads "'aspirin' не найден", because the text is
            // trimmed and wrapped in single quotes.
            notFoundText.setText("'" + searchInput.getText().toString().trim() + "' не найден");
            notFoundView.setVisibility(View.VISIBLE);
        }
        searchBox.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        placeholderText.setVisibility(result != null && result.items != null && result.items.size() != 0 ? View.GONE : View.VISIBLE);
        resultsAdapter.setResults(result, false);
        placeholderText.setVisibility(GONE);
        // Swapped after setResults so the list shows the new data from the first layout.
        if (!resultsList.getAdapter().equals(resultsAdapter)) resultsList.setAdapter(resultsAdapter);
    }

    /**
     * Re-reads every theme color and resource from ThemeResolver; safe to call repeatedly, and
     * called once at the end of initViews.
     */
    public void applyTheme() {
        searchBox.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());
        searchInput.setBackgroundResource(ThemeResolver.getSearchBackgroundRes());
        shadowView.setBackground(getToolbarGradientDrawable());
        searchPrompt.setTextColor(ThemeResolver.getSelectionColor());
        placeholderText.setTextColor(ThemeResolver.getHintColor());
        cancelButton.setTextColor(ThemeResolver.getAccentColor());
        int drawableId = 0;
        // Theme value 2 picks the dark search icon; any other value picks the light one.
        if (Dimens.theme == 2) {
            drawableId = R.drawable.vector_outline_search_dark_24px;
        } else {
            drawableId = R.drawable.vector_outline_search_light_24px;
        }
        Drawable d = getContext().getResources().getDrawable(drawableId);
        // setCompoundDrawables draws the drawable with the bounds it already has, so they are set
        // here to 20dp square.
        d.setBounds(Dimens.dp(0), Dimens.dp(0), Dimens.dp(20), Dimens.dp(20));
        searchPrompt.setCompoundDrawables(d, null, null, null);
        searchInput.setTextColor(ThemeResolver.getHighlightColor());
        searchInput.setHintTextColor(ThemeResolver.getHintColor());


        // Both branches set the adapter that is already attached; resetting it rebuilds the rows,
        // and the holders read their theme colors in their constructors, so new rows pick up the
        // new theme.
        if (resultsList.getAdapter().equals(historyAdapter))
            resultsList.setAdapter(historyAdapter);
        else
            resultsList.setAdapter(resultsAdapter);

        Drawable overflowIcon = getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes());
        toolbar.setOverflowIcon(overflowIcon);
        fastScroller.applyColors();
        ((TextView) notFoundView.findViewById(R.id.textview0)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview1)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview2)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview3)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview4)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview5)).setTextColor(ThemeResolver.getHighlightColor());
        ((TextView) notFoundView.findViewById(R.id.textview6)).setTextColor(ThemeResolver.getHighlightColor());
    }

    /**
     * Uses the field's window token, so it works whichever view holds focus, and then drops the
     * field's focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * In active mode back leaves the search; in idle mode it is passed to the host.
     */
    public void handleBack() {
        if (searchBox.getVisibility() == View.GONE) {
            exitSearch();
        } else {
            if (listener != null) listener.onBackPressed();
        }
    }

    /**
     * Lists past queries, one row type, with the divider hidden under the last row.
     */
    public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryHolder> {
        private ArrayList<String> history;

        /**
         * Base holder whose bind does nothing; HistoryItemHolder supplies the row behavior.
         */
        class HistoryHolder extends RecyclerView.ViewHolder {

            void bind(String item, boolean isLast) {
            }

            HistoryHolder(View view) {
                super(view);
            }

        }

        class HistoryItemHolder extends HistoryHolder {
            HistoryItemView row;
            String query;

            HistoryItemHolder(HistoryItemView v) {
                super(v);
                row = v;
                row.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // Title font is taken from AppSettings when the holder is created, 2 larger than
                // the app setting.
                row.getTitleView().setTextSize(AppSettings.getFontSize() + 2);
            }

            @Override
            void bind(String item, boolean isLast) {
                query = item;
                row.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // A null entry becomes "", which fires the watcher with blank text and
                        // brings the history back.
                        if (query == null) query = "";
                        // Setting the text fires the watcher, which runs the search; the cursor is
                        // then put at the end and the query moved into history.
                        searchInput.setText(query);
                        searchInput.setSelection(query.length());
                        App.instanceRef.get().backgroundSync.addToSearchHistory(query);
                    }
                });
                // Titles longer than the screen width are cut with an ellipsis at the end.
                row.getTitleView().setEllipsizedText(query, Dimens.screenWidth, TextUtils.TruncateAt.END);
                row.getLineView().setVisibility(isLast ? View.GONE : View.VISIBLE);
                row.getTitleView().setTextColor(ThemeResolver.getHighlightColor());
                row.getLineView().setBackgroundColor(ThemeResolver.getPrimaryColor());
            }
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, int pos) {
            // With 5 entries, only position 4 gets isLast, which hides its divider.
            holder.bind(history.get(pos), pos == history.size() - 1);
        }


        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new HistoryItemHolder(new HistoryItemView(SearchView.this.getContext()));
        }

        /**
         * The placeholder is shown only when the history list is attached and the new list is null
         * or empty; the list is kept by reference, not copied.
         */
        public void setHistory(ArrayList<String> history) {
            if (resultsList.getAdapter() != null && resultsList.getAdapter().equals(historyAdapter))
                placeholderText.setVisibility(history != null && history.size() > 0 ? GONE : VISIBLE);
            this.history = history;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return history == null ? 0 : history.size();
        }
    }

    /**
     * Three row kinds: view type 0 is the review header, 1 an ad row and 2 a drug row;
     * getItemViewType picks them and onCreateViewHolder builds the matching holder.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultHolder> {
        private SearchResult results;
        /**
         * When true, adapter position 0 is the review row and item i sits at position i + 1.
         */
        boolean hasHeader = false;

        class ResultHolder extends RecyclerView.ViewHolder {
            ResultHolder(View view) {
                super(view);
            }

            void bind(SearchItem item, boolean isLast, boolean isAtcTop, boolean isAtcBottom) {
            }

        }

        
        /**
         * One ad view is shared by all ad rows: each bind empties this row's container, takes the
         * ad and the self-ad view out of their old parents, and adds them here, since a view can
         * have only one parent.
         */
        public class AdHolder extends ResultHolder {
            SpacerView adContainer;

            AdHolder(View view) {
                super(view);
                adContainer = (SpacerView) view;
            }

            @Override
            void bind(SearchItem item, boolean isLast, boolean isAtcTop, boolean isAtcBottom) {

                View shownAd = null;
                if (AppSettings.useCustomAds()) {
                    if (SearchView.this.adContainer == null) {
                        SearchView.this.adContainer = AdViewFactory.createAdView(itemView.getContext());
                    }
                    shownAd = SearchView.this.adContainer;
                } else {
                    if (adView == null) {
                        createBannerAd();
                    }
                    shownAd = adView;
                }

                if (this.adContainer.getChildCount() > 0) this.adContainer.removeAllViews();
                if (shownAd.getParent() != null)
                    ((ViewGroup) shownAd.getParent()).removeView(shownAd);
                if (selfAdView != null && selfAdView.getParent() != null)
                    ((ViewGroup) selfAdView.getParent()).removeView(selfAdView);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                shownAd.setLayoutParams(params);
                // The spacer height follows the banner's ad size when a banner exists, otherwise
                // AdViewFactory's height when the custom ad view exists.
                if (adView != null)
                    this.adContainer.setMSize(adView.getAdSize().getHeight());
                else if (SearchView.this.adContainer != null)
                    this.adContainer.setMSize(AdViewFactory.getAdHeight());
                this.adContainer.addView(shownAd);
                // The self-ad view is stacked in the same container after the ad, sharing its
                // centered params.
                if (selfAdView != null) {
                    selfAdView.setLayoutParams(params);
                    this.adContainer.addView(selfAdView);
                }
            }
        }


        /**
         * The review row forwards its two confirmations to the host and refreshes its own
         * visibility on each bind.
         */
        public class ReviewHolder extends ResultHolder {
            Review review;
            View lineView;

            ReviewHolder(Review rview) {
                super(rview);
                review = rview;
                lineView = review.findViewById(R.id.line);
                lineView.setBackgroundColor(ThemeResolver.getPrimaryColor());
                review.reset();
                review.setListener(new Review.ReviewListener() {
                    @Override
                    public void onPlayConfirmed() {
                        if (listener != null) listener.onReviewRequested();
                    }

                    @Override
                    public void onReportConfirmed() {
                        if (listener != null) listener.onReviewDismissed();
                    }
                });
            }

            @Override
            void bind(SearchItem item, boolean isLast, boolean isAtcTop, boolean isAtcBottom) {
                review.updateReviewVisibility();
            }
        }

        /**
         * A drug or active-substance row; its colors and text sizes are read from the theme and
         * settings once, when the holder is created.
         */
        class DrugHolder extends ResultHolder {
            DrugIconView iconView;
            TextView typeView, titleView, subtitleView;
            View dividerView, fullWidthDivider;
            View root;
            SearchItem item;

            DrugHolder(View view) {
                super(view);
                root = view;
                ImageView arrowView = view.findViewById(R.id.arrow_view);
                arrowView.setImageResource(ThemeResolver.getArrowRightIconRes());

                iconView = root.findViewById(R.id.icon_view);
                titleView = root.findViewById(R.id.title_view);
                subtitleView = root.findViewById(R.id.subtitle_view);
                typeView = root.findViewById(R.id.type_view);
                dividerView = root.findViewById(R.id.divider_view);
                fullWidthDivider = root.findViewById(R.id.full_width_divider_view);
                typeView.setTextColor(ThemeResolver.getAccentColor());
                titleView.setTextColor(ThemeResolver.getHighlightColor());
                subtitleView.setTextColor(ThemeResolver.getHintColor());
                dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
                fullWidthDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() + 2);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() - 2);
                typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() - 2);
            }

            @Override
            void bind(final SearchItem item, boolean isLast, boolean isAtcTop, boolean isAtcBottom) {
                // The title is stored on the row under fast_scroll_tag, and the icon view is keyed
                // by it too.
                root.setTag(R.id.fast_scroll_tag, item.title);
                this.item = item;
                if (iconView != null)
                    iconView.setId(item.title);

                // The listener reads DrugHolder.this.item, which each bind replaces, so a recycled
                // row reports its current item.
                root.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemClick(DrugHolder.this.item);
                    }

                });
                // The type label and full-width divider are hidden on every bind, since holders
                // are recycled between items.
                typeView.setVisibility(GONE);
                fullWidthDivider.setVisibility(View.GONE);
                titleView.setText(item.title);
                // The subtitle count is picked by the last digit: 21 gives "21 препарат", 3 gives
                // "3 препарата", 7 gives "7 препаратов"; 11 to 14 (and 111 to 114) give "препаратов".
                if (this.item.number > 0 && item.objectType == 2) {
                    String countText = "";
                    // For 112, 112 % 100 / 10 = 1, so the teen rule wins before the last-digit
                    // checks.
                    if (this.item.number % 100 / 10 == 1) countText = this.item.number + " препаратов";
                    else if (this.item.number % 10 == 1) countText = this.item.number + " препарат";
                    else if (this.item.number % 10 == 2 || this.item.number % 10 == 3 || this.item.number % 10 == 4)
                        countText = this.item.number + " препарата";
                    else countText = this.item.number + " препаратов";
                    subtitleView.setText("Активное вещество - " + countText);
                    titleView.setText(item.title);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setTextColor(ThemeResolver.getErrorColor());
                    subtitleView.setTypeface(null, Typeface.BOLD);
                } else if (this.item.number > 0 && item.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    subtitleView.setTextColor(0xFFD50000);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setTypeface(null, Typeface.BOLD);
                } else {
                    subtitleView.setVisibility(GONE);
                }

                dividerView.setVisibility(isLast ? View.GONE : View.VISIBLE);
                if (item.objectType == 1) typeView.setText("Препарат");
                else if (item.objectType == 2) typeView.setText("Активное вещество");


            }

        }


        @Override
        public void onBindViewHolder(ResultHolder holder, int pos) {
            // with a header, position 0 is the review row and items start at 1
            if (hasHeader && pos == 0) {
                holder.bind(null, false, false, false);
                return;
            }
            if (hasHeader && pos > 0) pos--;
            boolean isAtcTop = pos == 0;
            // Edge flags start true at the ends of the list and are refined below from the
            // neighbours.
            boolean isAtcBottom = pos == results.items.size() - 1;
            if (pos > 0) {
                SearchItem topItem = results.items.get(pos - 1);
                SearchItem bottomItem = results.items.get(pos);
                // A flag is true where the neighbour differs in whether its type is 1; with types
                // [1, 1, 2], position 1 gets top false and bottom true, and position 2 gets top
                // true.
                isAtcTop = topItem.objectType == 1 != (bottomItem.objectType == 1);
            }
            int bottomItemPos = pos + 1;
            if (bottomItemPos <= results.items.size() - 1) {
                SearchItem topItem = results.items.get(pos);
                SearchItem bottomItem = results.items.get(bottomItemPos);
                isAtcBottom = topItem.objectType == 1 != (bottomItem.objectType == 1);
            }
            // isLast uses the item index, not the adapter position, so the header does not shift
            // it.
            holder.bind(results.items.get(pos), pos == results.items.size() - 1, isAtcTop, isAtcBottom);
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ResultHolder holder;
            // View type 0 inflates the review layout and casts it to Review, 1 wraps a new
            // SpacerView for ads, and anything else inflates a drug row.
            if (viewType == 0) {
                View reviewView = LayoutInflater.from(parent.getContext()).inflate(R.layout.review, parent, false);
                holder = new ReviewHolder((Review) reviewView);
            } else if (viewType == 1) {
                SpacerView ads = new SpacerView(getContext(), 50);
                holder = new AdHolder(ads);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_lite, parent, false);
                holder = new DrugHolder(view);
            }
            return holder;
        }

        /**
         * Results without a header (live search) are sorted; header results keep their stored
         * order. Collections.sort reorders results.items in place, so the caller's SearchResult
         * changes too. Items in the same group (types 1 and 2, or the rest) are ordered by title,
         * and types 1 and 2 come before the rest.
         */
        public void setResults(SearchResult results, boolean hasHeader) {


            // The placeholder is hidden only while the results adapter is attached.
            if (resultsList.getAdapter() != null && resultsList.getAdapter().equals(resultsAdapter))
                placeholderText.setVisibility(GONE);
            this.hasHeader = hasHeader;
            // Kept by reference; later changes to the same SearchResult show up at the next
            // redraw.
            this.results = results;
            // With a null result or null items nothing is sorted and getItemCount returns 0; a
            // type-2 item titled "B" sorts before a type-3 item titled "A", since the group test
            // comes before the title.
            if (results != null && results.items != null && !hasHeader)
                Collections.sort(results.items, new Comparator<SearchItem>() {
                    public int compare(SearchItem lhs, SearchItem rhs) {
                        boolean lAtc = lhs.objectType == 1 || lhs.objectType == 2;
                                boolean rAtc = rhs.objectType == 1 || rhs.objectType == 2;
                        if (lAtc == rAtc)
                            return lhs.title.compareTo(rhs.title);

                        else return lAtc ? -1 : 1;
                    }

                });
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Ten items with a header give 11 rows; a null result gives 0 even with a header.
            int result = 0;
            if (results != null && results.items != null) {
                result = results.items.size();
                if (hasHeader) result++;
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // With a header, position 3 reads items[2]: an ad item gives type 1, any other gives
            // 2.
            return hasHeader && position == 0 ? 0 : results.items.get(hasHeader ? position - 1 : position).isAd ? 1 : 2;
        }
    }

    private void createBannerAd() {

    }

    /**
     * Sets the adapter that is already attached again, which rebuilds the visible rows.
     */
    public void switchAdapter() {
        if (resultsList.getAdapter().equals(historyAdapter))
            resultsList.setAdapter(historyAdapter);
        else
            resultsList.setAdapter(resultsAdapter);
    }

}
