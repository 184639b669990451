/*
 * Builds the screen for one ATC group: a toolbar with a two-line title, a scrollable tab strip and
 * a ViewPager whose two pages are a flat drug list (DrugListWithAdsView) and a by-form grouping
 * (GroupedDrugsView). The constructor lays out the views, registers searchCallback with the app's
 * backgroundSync and asks it to load the group by atcId. Results come back through
 * onAtcDrugsLoaded and onAtcDrugsByFormLoaded, which pass them to the matching page only when the
 * id is this screen's. The callback is removed when the view leaves the window, and
 * refreshAfterDelay lets the owner re-render the flat list later.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.ads.AnalyticsLogger;
import app.ads.DrugsDataThread;
import app.lanrero.GradientFactory;
import app.util.ThemeResolver;
import app.notify.Dimens;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;

public class AtcGroupView extends com.google.android.material.internal.ScrimInsetsFrameLayout {
    private TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DrugListWithAdsView drugListView;
    private GroupedDrugsView formDrugsView;
    /**
     * Shared with both pages and with the toolbar's back button, whose click reports this view
     * itself through onViewClicked.
     */
    private DrugPageView.Listener listener;
    /**
     * Id of the group this screen shows; both result callbacks compare incoming ids with it, so
     * results loaded for another ATC id are ignored.
     */
    private int atcId = 0;
    private String groupName = "";
    private View divider = null;
    /**
     * Only the two ATC result callbacks act on data; onSearchComplete just logs the item count and
     * every other DrugsListener method is left empty.
     */
    private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {
        @Override
        public void onSearchComplete(SearchResult result) {
            Log.d("MoleculeInfoView", "search result - " + result.items.size());
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void onHistoryLoaded() {
        }

        @Override
        public void onBookmarksLoaded() {
        }

        @Override
        public void onSearchHistoryLoaded() {
        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> item) {
        }

        @Override
        public void onAtcDrugsLoaded(int atcId, ArrayList<Drug> drugs) {
            // Example: a list loaded for id 15 that reaches a screen opened for id 12 leaves this
            // screen's list unchanged.
            if (AtcGroupView.this.atcId == atcId && AtcGroupView.this.drugListView != null) {
                AtcGroupView.this.drugListView.updateDrugs(atcId, drugs);
            }
        }

        @Override
        public void onAllDrugsLoaded() {
        }

        @Override
        public void onDrugInfoLoaded(Drug item) {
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
        public void onInstructionStateChanged(InstructionState state) {
        }

        @Override
        public void onMkb10Loaded(String title, ArrayList<RefBookItem> items) {
        }

        @Override
        public void onBookmarksGroupChanged(String key, String message) {
        }

        @Override
        public void onAtcRefItemsLoaded(String key, ArrayList<RefBookItem> items) {
        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {
        }

        @Override
        public void onBookmarksGroupsChanged() {
        }

        @Override
        public void onMoleculeDrugsLoaded(int mnnId, ArrayList<Drug> drugs) {
        }

        @Override
        public void onFtgDrugsLoaded(int formId, ArrayList<Drug> drugs) {
        }

        @Override
        public void onDrugsByMoleculeLoaded(int mnnId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
        }

        @Override
        public void onDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
        }

        @Override
        public void onAtcDrugsByFormLoaded(int atcId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
            // Same id filter as for the flat list, here feeding the by-form grouping page.
            if (AtcGroupView.this.atcId == atcId && AtcGroupView.this.formDrugsView != null) {
                AtcGroupView.this.formDrugsView.setGroups(atcId, drugs);
            }
        }

        @Override
        public void onDrugsByFtgLoaded(int mnnId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
        }

        @Override
        public void onFtgDrugsByFormLoaded(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int mnnId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
        }

        @Override
        public void onFileDownloadProgress(FileData file) {
        }

        @Override
        public void onFileDownloadFailed(FileData file) {
        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {
        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {
        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {
        }

        @Override
        public void onFileDownloadSuccess(FileData file) {
        }
    };

    public AtcGroupView(Context context, int atcId, String groupName, String atcName, DrugPageView.Listener listener) {
        super(context);
        // The logged screen name is the same group-plus-ATC string, joined by a space, that the
        // title shows.
        AnalyticsLogger.logScreenView(AnalyticsLogger.KEY_ATC, "", groupName + " " + atcName, "", "");
        this.atcId = atcId;
        this.groupName = groupName;
        this.listener = listener;
        // initLayout must run first, because it creates toolbar, tabLayout and viewPager, which
        // the following lines configure.
        initLayout();
        TextView titleView = createTitleView();
        titleView.setText(groupName + " " + atcName);
        this.toolbar.addView(titleView);
        // These replace the colours initLayout gave the toolbar; the visible title is the custom
        // TextView added above, not the toolbar's own title.
        this.toolbar.setTitleTextColor(ThemeResolver.getAccentColor());
        this.toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());
        this.toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtcGroupView.this.listener.onViewClicked(AtcGroupView.this);
            }
        });
        // TabLayout was tied to the pager in initLayout, so the tabs take their labels from this
        // adapter's getPageTitle.
        this.pagerAdapter = new TabPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        // Both pages exist before the callback is registered and the load is started, so the null
        // checks in the callback pass for any result for this id.
        this.drugListView = new DrugListWithAdsView(getContext(), this.listener);
        this.formDrugsView = new GroupedDrugsView(getContext(), "Формы выведенные из продажи", "atc_drugs_by_form", this.listener);
        App.instanceRef.get().backgroundSync.addListener(this.searchCallback);
        App.instanceRef.get().backgroundSync.loadAtcInfo(this.atcId);
        // The order fixes the tabs: index 0 is the full list labelled "Все", index 1 the by-form
        // grouping labelled "По форме выпуска".
        ArrayList<View> pages = new ArrayList<>();
        pages.add(this.drugListView);
        pages.add(this.formDrugsView);
        this.pagerAdapter.setPages(pages);
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(this.searchCallback);
    }

    /**
     * Returns an unattached title view: up to two lines with an ellipsis at the end, 18sp medium
     * sans-serif, and 16dp of right padding so long names stop short of the edge.
     */
    private TextView createTitleView() {
        TextView title = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        title.setLayoutParams(params);
        title.setPadding(Dimens.dp(0), Dimens.dp(4), Dimens.dp(16), Dimens.dp(4));
        title.setSingleLine(false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        title.setTextColor(ThemeResolver.getHighlightColor());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return title;
    }

    /**
     * Stacks all children in this FrameLayout by top margins rather than with a vertical layout,
     * so each margin must add up the heights of everything above it.
     */
    private void initLayout() {
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        setFitsSystemWindows(true);
        this.toolbar = new Toolbar(getContext());
        // Popup menus use the dark overlay when Dimens.theme is 2 and the light one otherwise.
        this.toolbar.setPopupTheme(Dimens.theme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        this.toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        this.toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        this.toolbar.setSubtitleTextColor(-13070788);
        this.toolbar.setTitleMarginEnd(Dimens.dp(48));
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        toolbarLayoutParams.topMargin = Dimens.statusBarHeight;
        this.toolbar.setLayoutParams(toolbarLayoutParams);
        addView(this.toolbar);
        this.tabLayout = new TabLayout(getContext());
        this.tabLayout.setBackgroundColor(Color.TRANSPARENT);
        this.tabLayout.setTabTextColors(ThemeResolver.getTitleColor(), ThemeResolver.getHighlightColor());
        this.tabLayout.setSelectedTabIndicatorColor(ThemeResolver.getAccentColor());
        this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        FrameLayout.LayoutParams layoutParamsTabs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Dimens.dp(40));
        // The tab strip starts right below the toolbar, which itself sits below the status bar.
        layoutParamsTabs.topMargin = Dimens.toolbarHeight;
        layoutParamsTabs.topMargin += Dimens.statusBarHeight;
        this.tabLayout.setLayoutParams(layoutParamsTabs);
        addView(this.tabLayout);
        this.viewPager = new ViewPager(getContext());
        FrameLayout.LayoutParams layoutParamsPager = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The pager starts below toolbar and the 40dp tab strip; for instance with toolbarHeight
        // 168 px, dp(40) 120 px and statusBarHeight 72 px its top margin is 360 px.
        layoutParamsPager.topMargin = Dimens.toolbarHeight;
        layoutParamsPager.topMargin += Dimens.dp(40);
        layoutParamsPager.topMargin += Dimens.statusBarHeight;
        this.viewPager.setLayoutParams(layoutParamsPager);
        addView(this.viewPager);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // The divider has the pager's top margin and is added last, so its 4dp gradient is drawn
        // over the pager's top edge.
        this.divider = new FrameLayout(getContext());
        FrameLayout.LayoutParams layoutParamsDivider = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        layoutParamsDivider.topMargin = Dimens.toolbarHeight;
        layoutParamsDivider.topMargin += Dimens.dp(40);
        layoutParamsDivider.topMargin += Dimens.statusBarHeight;
        this.divider.setLayoutParams(layoutParamsDivider);
        this.divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(this.divider);
    }

    /**
     * Runs the flat list's refresh 300 ms later on the calling thread, since new Handler() binds
     * to the caller's Looper and throws on a thread without one; any exception from refresh is
     * swallowed, leaving the list as it was.
     */
    public void refreshAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AtcGroupView.this.drugListView.refresh();
                } catch (Exception e) {
                }
            }
        }, 300L);
    }

    /**
     * Serves the fixed page views by wrapping each in a new FrameLayout whenever the pager
     * instantiates a position; the wrapper, not the page, is the object the pager tracks and
     * removes.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private ArrayList<View> pages;
        /**
         * Last wrapper built for each position, kept so the page can be pulled out of it before it
         * is wrapped again.
         */
        private HashMap<Integer, FrameLayout> pageViews;

        private TabPagerAdapter() {
            this.pageViews = new HashMap<>();
            this.pages = new ArrayList<>();
        }

        /**
         * Replaces the list by reference and makes the pager, and through it the tabs, re-read
         * count and titles.
         */
        public void setPages(ArrayList<View> views) {
            this.pages = views;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 gets an empty label.
            String title = "";
            if (0 == position) {
                title = "Все";
            } else if (1 == position) {
                title = "По форме выпуска";
            }
            return title;
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Holds because instantiateItem returns the very wrapper it adds to the container.
            return obj == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the wrapper leaves the pager; the page stays inside it until instantiateItem
            // empties that wrapper.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A View can have only one parent, so when the pager re-creates a position whose page
            // still sits in its old wrapper, that wrapper is emptied first; otherwise
            // pageView.addView below would throw IllegalStateException.
            if (this.pageViews.containsKey(position)) {
                this.pageViews.get(position).removeAllViews();
            }
            FrameLayout pageView = new FrameLayout(AtcGroupView.this.getContext());
            container.addView(pageView);
            this.pageViews.put(position, pageView);
            View wrapped = this.pages.get(position);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            wrapped.setLayoutParams(params);
            pageView.addView(wrapped);
            return pageView;
        }
    }
}
