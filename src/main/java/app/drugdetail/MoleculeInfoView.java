/*
 * Shows one group, chosen by moleculeId, as a screen with a toolbar title, a row of tabs and a
 * swipeable pager of three pages. The constructor builds the layout, creates the three page views,
 * registers dataListener with the background sync and requests loadFtgInfo for the id. Replies are
 * routed by callback type to the all-drugs page, the grouped-by-molecule page or the
 * grouped-by-form page, and only when their id equals this screen's moleculeId. TabPagerAdapter
 * wraps each page view in a fresh FrameLayout whenever the pager asks for it, and the tab labels
 * come from its getPageTitle.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.R;

import app.ads.AnalyticsLogger;
import app.ads.DrugsDataThread.DrugsListener;
import app.lanrero.GradientFactory;
import app.util.ThemeResolver;

import app.notify.Dimens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;

public class MoleculeInfoView extends ScrimInsetsFrameLayout {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private SubscriptionDrugsView allDrugsView;
    private GroupedDrugsView formGroupsView;
    private GroupedDrugsView moleculeGroupsView;
    private TabLayout tabLayout;

    private int moleculeId;
    private DrugPageView.Listener callback;
    private TabPagerAdapter pagerAdapter;
    private View divider;

    /**
     * moleculeTitle is logged under the FTG analytics key and shown in a custom title view instead
     * of the toolbar's own title.
     */
    public MoleculeInfoView(Context context,int moleculeId, String moleculeTitle, DrugPageView.Listener callback) {
        super(context);

        AnalyticsLogger.logScreenView(AnalyticsLogger.KEY_FTG, "", moleculeTitle, "", "");

        this.moleculeId = moleculeId;
        this.callback = callback;
        // buildLayout creates the toolbar and the viewPager, so it must run before either is used
        // below.
        buildLayout();
        TextView titleView = createTitleView();
        titleView.setText(moleculeTitle);
        // A separate TextView inside the toolbar lets a long name take up to two lines before it
        // is ellipsized.
        toolbar.addView(titleView);

        toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onViewClicked(MoleculeInfoView.this);
            }
        });
        // The adapter starts with no pages; setViews below fills it once the page views exist.
        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // All three page views exist before the listener is registered, so the null checks in
        // dataListener pass once replies arrive.
        allDrugsView = new SubscriptionDrugsView(getContext(), callback);
        moleculeGroupsView = new GroupedDrugsView(getContext(), "Препараты выведенные из продажи","ftg_drugs_by_molecule", callback);
        formGroupsView = new GroupedDrugsView(getContext(), "Формы выведенные из продажи", "ftg_drugs_by_form", callback);

        App.instanceRef.get().backgroundSync.addListener(dataListener);
        // Requested after addListener so the replies reach dataListener; each reply carries the id
        // that decides whether this screen uses it.
        App.instanceRef.get().backgroundSync.loadFtgInfo(this.moleculeId);

        // The list order sets the tabs: index 0 all drugs, 1 grouped by molecule, 2 grouped by
        // form, matching getPageTitle.
        ArrayList<View> views = new ArrayList<>();
        views.add(allDrugsView);
        views.add(moleculeGroupsView);
        views.add(formGroupsView);
        pagerAdapter.setViews(views);
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
    }

    private TextView createTitleView(){
        // Left-aligned and vertically centred in the toolbar, at most two lines with an end
        // ellipsis, 18sp medium text in the highlight colour, with 16dp of right padding.
        TextView infoView = new TextView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        infoView.setLayoutParams(layoutParams);
        infoView.setPadding(Dimens.dp(0),Dimens.dp(4),Dimens.dp(16),Dimens.dp(4));
        infoView.setSingleLine(false);
        infoView.setMaxLines(2);
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        infoView.setTextColor(ThemeResolver.getHighlightColor());
        infoView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return infoView;
    }

    private void buildLayout() {
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        // Each child below adds statusBarHeight to its top margin so the whole stack starts under
        // the status bar.
        setFitsSystemWindows(true);

        toolbar = new Toolbar(getContext());
        // theme 2 picks the dark popup overlay. Any other value picks the light one.
        toolbar.setPopupTheme(Dimens.theme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(Dimens.dp(48));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        layoutParams.topMargin = Dimens.statusBarHeight;
        toolbar.setLayoutParams(layoutParams);
        addView(toolbar);

        tabLayout = new TabLayout(getContext());
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setTabTextColors(ThemeResolver.getTitleColor(), ThemeResolver.getHighlightColor());
        tabLayout.setSelectedTabIndicatorColor(ThemeResolver.getAccentColor());
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tabs take their content width and a fixed 40dp height directly under the toolbar;
        // scrollable mode lets tabs that do not fit scroll sideways.
        LayoutParams tabsLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Dimens.dp(40));
        tabsLayoutParams.topMargin = Dimens.toolbarHeight;
        tabsLayoutParams.topMargin += Dimens.statusBarHeight;
        tabLayout.setLayoutParams(tabsLayoutParams);
        addView(tabLayout);

        viewPager = new ViewPager(getContext());
        LayoutParams pagerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The pager starts right below the tabs. For example, with toolbarHeight 56dp and statusBarHeight
        // 24dp the margin is 56 + 40 + 24 = 120dp.
        pagerLayoutParams.topMargin = Dimens.toolbarHeight+Dimens.dp(40);
        pagerLayoutParams.topMargin += Dimens.statusBarHeight;
        viewPager.setLayoutParams(pagerLayoutParams);
        addView(viewPager);

        // Links tabs and pager, so picking a tab changes the page and the tab labels come from the
        // pager adapter's getPageTitle; that adapter is attached later in the constructor.
        tabLayout.setupWithViewPager(viewPager);

        // Added last so this 4dp gradient strip draws over the top of the pager, at the same
        // offset as the pager.
        divider = new FrameLayout(getContext());
        LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        dividerLayoutParams.topMargin = Dimens.toolbarHeight+ Dimens.dp(40);
        dividerLayoutParams.topMargin += Dimens.statusBarHeight;
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);
    }

    /**
     * Reloads only the all-drugs page, 300 ms later. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called on a thread that has one, such as the main thread;
     * any exception thrown by refresh is dropped.
     */
    public void refreshAll(){
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    allDrugsView.refresh();
                } catch (Exception e) {}
            }
        }, 300L);
    }

    /**
     * The background sync reports to every registered screen, so the three handlers that act
     * compare the reply id with moleculeId and ignore replies meant for another group; the rest
     * are empty apart from the log in onSearchComplete.
     */
    private DrugsListener dataListener = new DrugsListener() {
        @Override
        public void onSearchComplete(SearchResult searchResult) {
            Log.d("MoleculeInfoView", "search result - " + searchResult.items.size());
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

        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onFtgDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {
            // Drugs grouped by form go to the third tab; on a screen with moleculeId 12, a reply
            // for id 15 is dropped.
            if(moleculeId == formId && formGroupsView!=null)formGroupsView.setGroups(formId, groups);
        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {
            // Drugs grouped by molecule go to the second tab, under the same id check as above.
            if(moleculeId == formId && moleculeGroupsView!=null)moleculeGroupsView.setGroups(formId, groups);
        }

        @Override
        public void onFtgDrugsLoaded(int id, ArrayList<Drug> drugs) {
            // The flat drug list goes to the first tab, the same view that refreshAll reloads.
            if(moleculeId == id && allDrugsView!=null)allDrugsView.onDrugsUpdated(id, drugs);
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
        public void onDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }
        @Override
        public void onMoleculeDrugsLoaded(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String groupName) {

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

    /**
     * Holds the page views for the whole screen. Each page is shown inside a FrameLayout wrapper
     * that is created anew on every call to instantiateItem.
     */
    private class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        /**
         * Maps each page position to the wrapper made for it most recently, so the next
         * instantiateItem for that position can empty the old wrapper.
         */
        private HashMap<Integer, FrameLayout> pageContainers;
        /**
         * Starts empty, so getCount is 0 and the pager shows nothing until setViews runs.
         */
        private ArrayList<View> views;

        public TabPagerAdapter() {
            pageContainers = new HashMap<>();
            views = new ArrayList<>();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the wrapper itself, so an identity check is enough.
            return o == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the wrapper from the pager; the page view stays inside it until
            // instantiateItem for the same position clears it.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A View can have only one parent, so the page view is first detached from its old
            // wrapper; without this, addView below throws IllegalStateException when a destroyed
            // page is recreated.
            if (pageContainers.containsKey(position)) {
                pageContainers.get(position).removeAllViews();
            }

            FrameLayout pageContainer = new FrameLayout(getContext());
            container.addView(pageContainer);
            pageContainers.put(position, pageContainer);

            View view = views.get(position);
            // The page view gets FrameLayout params that fill the wrapper, matching its new parent
            // type.
            view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pageContainer.addView(view);

            // The wrapper is returned as the page key, which isViewFromObject compares by
            // identity.
            return pageContainer;
        }

        /**
         * The list reference is stored as is, and getCount reports its size.
         */
        public void setViews(ArrayList<View> views) {
            this.views = views;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 2 have titles in the same order as the constructor's views list; any
            // other position gets an empty title.
            if(position==0) return "Все";
            else if(1==position) return "Группы по МНН";
            else if(2==position) return  "По форме выпуска";
            else
            return "";
        }
    }
}
