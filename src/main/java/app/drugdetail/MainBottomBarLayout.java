/*
 * Builds the main screen: full-size content panels stacked over each other, a thin shadow strip,
 * and a fixed 52dp bottom bar of icon-and-label tabs. Lite builds get four tabs (search, recent,
 * bookmarks, settings); others get five, with a reference-books tab before settings, and every tab
 * takes an equal slice of the screen width. The constructor passes the settings and reference-book
 * listeners to their panels, and everything is built once in initViews. The class wires no tab
 * clicks and switches no panels; it exposes each panel, icon and label through getters.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.lanrero.BookmarksView;
import app.lanrero.RecentView;
import app.lanrero.ReferenceMenuView;

import app.notify.AppSettings;
import app.notify.Dimens;

import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.view.LinkTextView;
import ru.telrira.drugs.view.SearchView;
import ru.telrira.drugs.view.SettingsView;

public class MainBottomBarLayout extends CoordinatorLayout {


    /**
     * Starts hidden (GONE), as does referenceBooksView; the other content panels start visible.
     */
    private SettingsView settingsView;
    private ReferenceMenuView referenceBooksView;
    private RecentView homeView;
    private BookmarksView bookmarksView;
    /**
     * Empty FrameLayout added after the panels, so anything placed in it draws above them.
     */
    private FrameLayout container;
    private FrameLayout bottomBarLayout;
    private ImageView showSearchImageView;
    private ImageView showRecentImageView;
    private ImageView showBookmarksImageView;
    /**
     * Stays null in lite builds, as does refBooksTextLayoutView.
     */
    private ImageView showRefBooksImageView;
    private ImageView showSettingsImageView;
    private LinkTextView searchTextLayoutView;
    private LinkTextView recentTextLayoutView;
    private LinkTextView bookmarksTextLayoutView;
    private LinkTextView refBooksTextLayoutView;
    private LinkTextView settingsTextLayoutView;
    /**
     * 4dp strip sitting just above the bottom bar.
     */
    private View shadowView;

    public void updateBookmarks() {

        // Delegates to the bookmarks panel's dismissDialog.
        bookmarksView.dismissDialog();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Adds nothing to the default CoordinatorLayout layout pass.
        super.onLayout(changed, l, t, r, b);

    }

    public LinkTextView getBookmarksTextLayoutView() {
        return bookmarksTextLayoutView;
    }

    public BookmarksView getBookmarksView() {
        return bookmarksView;
    }

    public FrameLayout getBottomBarLayout() {
        return bottomBarLayout;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public RecentView getHomeView() {
        return homeView;
    }

    public LinkTextView getRecentTextLayoutView() {
        return recentTextLayoutView;
    }

    /**
     * Returns null in lite builds, where the reference-books tab is never created.
     */
    public LinkTextView getRefBooksTextLayoutView() {
        return refBooksTextLayoutView;
    }

    public ReferenceMenuView getReferenceBooksView() {
        return referenceBooksView;
    }

    public LinkTextView getSearchTextLayoutView() {
        return searchTextLayoutView;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public LinkTextView getSettingsTextLayoutView() {
        return settingsTextLayoutView;
    }

    public SettingsView getSettingsView() {
        return settingsView;
    }

    public View getShadowView() {
        return shadowView;
    }

    public ImageView getShowBookmarksImageView() {
        return showBookmarksImageView;
    }

    public ImageView getShowRecentImageView() {
        return showRecentImageView;
    }

    /**
     * Returns null in lite builds, for the same reason as getRefBooksTextLayoutView.
     */
    public ImageView getShowRefBooksImageView() {
        return showRefBooksImageView;
    }

    public ImageView getShowSearchImageView() {
        return showSearchImageView;
    }

    public ImageView getShowSettingsImageView() {
        return showSettingsImageView;
    }

    /**
     * Created in initViews after the bookmarks panel and before the container.
     */
    private SearchView searchView;

    public MainBottomBarLayout(Context context, SettingsView.SettingsListener settingsListener, ReferenceMenuView.MenuListener refBooksListener) {
        super(context);

        // The two listeners go straight to the settings and reference panels; this class does not
        // keep them.
        initViews(settingsListener, refBooksListener);

        // Lets the layout respond to system window insets such as the status and navigation bars.
        setFitsSystemWindows(true);
    }

    private void initViews(SettingsView.SettingsListener settingsListener, ReferenceMenuView.MenuListener refBooksListener) {

        // The tab count sets every slot width below as screenWidth / menuItemsCount, e.g. 1080 / 5
        // = 216 px or 1080 / 4 = 270 px.
        int menuItemsCount = AppSettings.getInstance().isLite() ? 4 : 5;


        // One LayoutParams instance is shared by all six content views, so changing it changes
        // them all; its 52dp bottom margin keeps them clear of the bottom bar.
        CoordinatorLayout.LayoutParams contentLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.bottomMargin = Dimens.dp(52);

        // Panels are added in this order, and later ones draw above earlier ones: search and then
        // container sit on top of home and bookmarks.
        settingsView = new SettingsView(getContext(), settingsListener);
        settingsView.setLayoutParams(contentLayoutParams);
        settingsView.setVisibility(View.GONE);
        addView(settingsView);

        referenceBooksView = new ReferenceMenuView(getContext(), refBooksListener);
        referenceBooksView.setLayoutParams(contentLayoutParams);
        referenceBooksView.setVisibility(View.GONE);
        addView(referenceBooksView);

        homeView = new RecentView(getContext());
        homeView.setLayoutParams(contentLayoutParams);
        addView(homeView);

        bookmarksView = new BookmarksView(getContext());
        bookmarksView.setLayoutParams(contentLayoutParams);
        addView(bookmarksView);

        searchView = new SearchView(getContext());
        searchView.setLayoutParams(contentLayoutParams);
        addView(searchView);

        container = new FrameLayout(getContext());
        container.setLayoutParams(contentLayoutParams);
        addView(container);

        shadowView = new View(getContext());
        CoordinatorLayout.LayoutParams shadowLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Uses the same 52dp bottom margin as the panels, so the strip's lower edge meets the top
        // of the bar.
        shadowLayoutParams.bottomMargin = Dimens.dp(52);
        shadowLayoutParams.gravity = Gravity.BOTTOM;
        shadowView.setLayoutParams(shadowLayoutParams);
        addView(shadowView);

        // Added after the panels and the shadow, so the bar draws above everything else in this
        // layout.
        bottomBarLayout = new FrameLayout(getContext());
        CoordinatorLayout.LayoutParams bottomBarLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, Dimens.dp(52));
        bottomBarLayoutParams.gravity = Gravity.BOTTOM;
        bottomBarLayout.setLayoutParams(bottomBarLayoutParams);
        addView(bottomBarLayout);

        // Vertical icon padding is half the gap between the 52dp bar and a 48dp box, plus 12dp;
        // with dp(n) giving 3n this is (156 - 144) / 2 + 36 = 42 px.
        int searchViewPadding = (Dimens.dp(52) - Dimens.dp(48)) / 2;
        searchViewPadding += Dimens.dp(12);
        // Horizontal icon padding is half the gap between the slot width and 48dp, plus 12dp; with
        // a 216 px slot and dp(n) = 3n it is (216 - 144) / 2 + 36 = 72 px per side, leaving 72 px
        // (24dp) for the icon.
        int searchTextViewPadding = (Dimens.screenWidth / menuItemsCount - Dimens.dp(48)) / 2;
        searchTextViewPadding += Dimens.dp(12);
        // Labels may be up to 24dp wider than their slot before they are ellipsized; 216 + 72 =
        // 288 px in the example.
        int searchTextViewMaxWidth = Dimens.screenWidth / menuItemsCount + Dimens.dp(24);

        searchTextLayoutView = new LinkTextView(getContext());
        searchTextLayoutView.setClickable(false);
        // The measured width is used only to center the label within its slot.
        int searchTextViewWidth = searchTextLayoutView.measureEllipsizedWidth("Поиск", searchTextViewMaxWidth, true);
        searchTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams searchTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        searchTextViewLayoutParams.gravity = Gravity.BOTTOM;
        searchTextViewLayoutParams.bottomMargin = Dimens.dp(4);
        // Centering: leftMargin = slot start + (slot width - label width) / 2; for the first slot,
        // a 216 px slot and a 100 px label give (216 - 100) / 2 = 58.
        searchTextViewLayoutParams.leftMargin = (Dimens.screenWidth / menuItemsCount - searchTextViewWidth) / 2;
        searchTextLayoutView.setLayoutParams(searchTextViewLayoutParams);
        bottomBarLayout.addView(searchTextLayoutView);

        showSearchImageView = new ImageView(getContext());
        // Top padding is 8dp less and bottom padding 8dp more than centered, lifting the icon by
        // 8dp to leave room for the label beneath it; with the numbers above that is 18 px on top
        // and 66 px below.
        showSearchImageView.setPadding(searchTextViewPadding, searchViewPadding - Dimens.dp(8), searchTextViewPadding, searchViewPadding + Dimens.dp(8));
        showSearchImageView.setImageResource(R.drawable.vector_outline_search_24px);
        // Each icon view fills its whole slot, one slot wide and as tall as the bar, and is added
        // after its label, so it draws above the label.
        FrameLayout.LayoutParams showIconSearchImageViewParams = new FrameLayout.LayoutParams(Dimens.screenWidth / menuItemsCount, Dimens.dp(52));
        showIconSearchImageViewParams.gravity = Gravity.TOP;
        showIconSearchImageViewParams.leftMargin = 0;
        showSearchImageView.setLayoutParams(showIconSearchImageViewParams);
        bottomBarLayout.addView(showSearchImageView);



        recentTextLayoutView = new LinkTextView(getContext());
        recentTextLayoutView.setClickable(false);
        int recentTextViewWidth = recentTextLayoutView.measureEllipsizedWidth("Недавние", searchTextViewMaxWidth, true);
        recentTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams recentTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        recentTextViewLayoutParams.gravity = Gravity.BOTTOM;
        recentTextViewLayoutParams.bottomMargin = Dimens.dp(4);
        // The second slot starts one slot width in; e.g. 216 + (216 - 100) / 2 = 274.
        recentTextViewLayoutParams.leftMargin = Dimens.screenWidth / menuItemsCount + (Dimens.screenWidth / menuItemsCount - recentTextViewWidth) / 2;
        recentTextLayoutView.setLayoutParams(recentTextViewLayoutParams);
        bottomBarLayout.addView(recentTextLayoutView);

        showRecentImageView = new ImageView(getContext());
        showRecentImageView.setClickable(true);
        showRecentImageView.setPadding(searchTextViewPadding, searchViewPadding - Dimens.dp(8), searchTextViewPadding, searchViewPadding + Dimens.dp(8));
        showRecentImageView.setImageResource(R.drawable.vector_access_time_black_24dp);
        FrameLayout.LayoutParams showIconRecentImageViewParams = new FrameLayout.LayoutParams(Dimens.screenWidth / menuItemsCount, Dimens.dp(52));
        showIconRecentImageViewParams.gravity = Gravity.TOP;
        showIconRecentImageViewParams.leftMargin = Dimens.screenWidth / menuItemsCount;
        showRecentImageView.setLayoutParams(showIconRecentImageViewParams);
        bottomBarLayout.addView(showRecentImageView);

        bookmarksTextLayoutView = new LinkTextView(getContext());
        bookmarksTextLayoutView.setClickable(false);
        int bookmarksTextViewWidth = bookmarksTextLayoutView.measureEllipsizedWidth("Аптечка", searchTextViewMaxWidth, true);
        bookmarksTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams bookmarksTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bookmarksTextViewLayoutParams.gravity = Gravity.BOTTOM;
        bookmarksTextViewLayoutParams.bottomMargin = Dimens.dp(4);
        // Multiplying before dividing gives the same slot start as the icon margin below: 1080 * 2
        // / 5 = 432.
        bookmarksTextViewLayoutParams.leftMargin = Dimens.screenWidth * 2 / menuItemsCount + (Dimens.screenWidth / menuItemsCount - bookmarksTextViewWidth) / 2;
        bookmarksTextLayoutView.setLayoutParams(bookmarksTextViewLayoutParams);
        bottomBarLayout.addView(bookmarksTextLayoutView);

        showBookmarksImageView = new ImageView(getContext());
        showBookmarksImageView.setClickable(true);
        showBookmarksImageView.setPadding(searchTextViewPadding, searchViewPadding - Dimens.dp(8), searchTextViewPadding, searchViewPadding + Dimens.dp(8));
        showBookmarksImageView.setImageResource(R.drawable.vector_outline_bookmarks_24px);
        FrameLayout.LayoutParams showIconBookmarksImageViewParams = new FrameLayout.LayoutParams(Dimens.screenWidth / menuItemsCount, Dimens.dp(52));
        showIconBookmarksImageViewParams.gravity = Gravity.TOP;
        showIconBookmarksImageViewParams.leftMargin = Dimens.screenWidth * 2 / menuItemsCount;
        showBookmarksImageView.setLayoutParams(showIconBookmarksImageViewParams);
        bottomBarLayout.addView(showBookmarksImageView);

        // The reference-books tab exists only in non-lite builds, in slot 3; lite builds leave
        // both of its fields null.
        if (!AppSettings.getInstance().isLite()) {
            refBooksTextLayoutView = new LinkTextView(getContext());
            refBooksTextLayoutView.setClickable(false);
            int refbooksTextViewWidth = refBooksTextLayoutView.measureEllipsizedWidth("Справочники", searchTextViewMaxWidth, true);
            refBooksTextLayoutView.setTextSize(12);
            FrameLayout.LayoutParams refBooksTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            refBooksTextViewLayoutParams.gravity = Gravity.BOTTOM;
            refBooksTextViewLayoutParams.bottomMargin = Dimens.dp(4);
            refBooksTextViewLayoutParams.leftMargin = Dimens.screenWidth * 3 / menuItemsCount + (Dimens.screenWidth / menuItemsCount - refbooksTextViewWidth) / 2;
            refBooksTextLayoutView.setLayoutParams(refBooksTextViewLayoutParams);
            bottomBarLayout.addView(refBooksTextLayoutView);

            showRefBooksImageView = new ImageView(getContext());
            showRefBooksImageView.setClickable(true);
            showRefBooksImageView.setPadding(searchTextViewPadding, searchViewPadding - Dimens.dp(8), searchTextViewPadding, searchViewPadding + Dimens.dp(8));
            showRefBooksImageView.setImageResource(R.drawable.vector_outline_library_books_24px);
            FrameLayout.LayoutParams showIconRefBooksImageViewParams = new FrameLayout.LayoutParams(Dimens.screenWidth / menuItemsCount, Dimens.dp(52));
            showIconRefBooksImageViewParams.gravity = Gravity.TOP;
            showIconRefBooksImageViewParams.leftMargin = Dimens.screenWidth * 3 / menuItemsCount;
            showRefBooksImageView.setLayoutParams(showIconRefBooksImageViewParams);
            bottomBarLayout.addView(showRefBooksImageView);
        }

        settingsTextLayoutView = new LinkTextView(getContext());
        settingsTextLayoutView.setClickable(false);
        int settingsTextViewWidth = settingsTextLayoutView.measureEllipsizedWidth("Настройки", searchTextViewMaxWidth, true);
        settingsTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams settingsTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        settingsTextViewLayoutParams.gravity = Gravity.BOTTOM;
        settingsTextViewLayoutParams.bottomMargin = Dimens.dp(4);
        // Settings takes the last slot: index 3 of 4 in lite, index 4 of 5 otherwise; e.g. 1080 *
        // 4 / 5 = 864 px in a five-tab build.
        if (AppSettings.getInstance().isLite()) {
            settingsTextViewLayoutParams.leftMargin = Dimens.screenWidth * 3 / menuItemsCount + (Dimens.screenWidth / menuItemsCount - settingsTextViewWidth) / 2;
        } else {
            settingsTextViewLayoutParams.leftMargin = Dimens.screenWidth * 4 / menuItemsCount + (Dimens.screenWidth / menuItemsCount - settingsTextViewWidth) / 2;
        }
        settingsTextLayoutView.setLayoutParams(settingsTextViewLayoutParams);
        bottomBarLayout.addView(settingsTextLayoutView);

        showSettingsImageView = new ImageView(getContext());
        showSettingsImageView.setClickable(true);
        showSettingsImageView.setPadding(searchTextViewPadding, searchViewPadding - Dimens.dp(8), searchTextViewPadding, searchViewPadding + Dimens.dp(8));
        showSettingsImageView.setImageResource(R.drawable.vector_outline_settings_24px);
        FrameLayout.LayoutParams showIconSettingsImageViewParams = new FrameLayout.LayoutParams(Dimens.screenWidth / menuItemsCount, Dimens.dp(52));
        showIconSettingsImageViewParams.gravity = Gravity.TOP;
        // Same slot choice as the settings label, so icon and label stay aligned.
        if (AppSettings.getInstance().isLite()) {
            showIconSettingsImageViewParams.leftMargin = Dimens.screenWidth * 3 / menuItemsCount;
        } else {
            showIconSettingsImageViewParams.leftMargin = Dimens.screenWidth * 4 / menuItemsCount;
        }
        showSettingsImageView.setLayoutParams(showIconSettingsImageViewParams);
        bottomBarLayout.addView(showSettingsImageView);


        // Typefaces are applied once all labels exist; the reference-books label is skipped when
        // it was never created.
        searchTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        recentTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bookmarksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (refBooksTextLayoutView != null) {
            refBooksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        settingsTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
