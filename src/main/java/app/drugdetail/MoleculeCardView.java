/*
 * Builds a full-screen molecule page entirely in code: a toolbar, a scrollable tab row, a
 * four-page pager and a gradient strip, each placed by top margins inside this frame. The
 * constructor creates the four page views and registers dataListener with the app's background
 * sync. It then asks the sync for the molecule's drugs. Results come back through that listener,
 * are filtered by moleculeId and handed to the matching page. An optional loading view covers
 * everything until the ungrouped list arrives. Back clicks and page events go through the one
 * shared DrugPageView.Listener.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.ads.AnalyticsLogger;
import app.ads.DrugsDataThread.DrugsListener;
import app.lanrero.GradientFactory;
import app.lanrero.LoadingView;
import app.notify.Dimens;
import app.util.ThemeResolver;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;

/**
 * Screen for one molecule (active substance): a toolbar with its name, tabs and a pager with the
 * molecule's drugs, all of them (MoleculeInfoView2) and grouped by molecule set, by pharm group
 * and by form (GroupedDrugsView). The data comes from loadMoleculeDrugs.
 */
public class MoleculeCardView extends com.google.android.material.internal.ScrimInsetsFrameLayout {

    /**
     * Tab titles, indexed by pager position. Their order must match the pages array built in the
     * constructor, because getPageTitle reads TITLES[position] directly.
     */
    private static final String[] TITLES = {"Все", "Группы по МНН", "По фармгруппам", "По форме выпуска"};

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MoleculeInfoView2 allDrugsView;
    private GroupedDrugsView moleculeGroupsView;
    private GroupedDrugsView ftgGroupsView;
    private GroupedDrugsView formGroupsView;
    private LoadingView loadingView;
    /**
     * Every data callback compares its id against this value, and results for any other molecule
     * are ignored.
     */
    private int moleculeId;
    /**
     * Gets this screen on a toolbar back click, and is also passed to every page.
     */
    private DrugPageView.Listener listener;

    /**
     * strId is the molecule's string id, which loadMoleculeDrugs looks the drugs up by. With
     * loading set, a loading panel covers the screen until the drugs arrive.
     */
    public MoleculeCardView(Context context, int moleculeId, String name, String strId, boolean loading, DrugPageView.Listener listener) {
        super(context);
        // Logs the screen view under KEY_MOLECULE with the molecule name; the other fields are
        // passed as empty strings.
        AnalyticsLogger.logScreenView(AnalyticsLogger.KEY_MOLECULE, "", name, "", "");
        this.moleculeId = moleculeId;
        this.listener = listener;
        // Must run before setAdapter below, since initLayout is what creates viewPager; calling
        // them in the other order would use a null pager.
        initLayout(name);

        allDrugsView = new MoleculeInfoView2(getContext(), moleculeId, name, name, listener);
        // The three grouped pages differ only in the caption and key string each is built with.
        // Which result reaches which page is decided in dataListener.
        moleculeGroupsView = new GroupedDrugsView(getContext(), "Препараты выведенные из продажи", "molecule_drugs_by_molecule", listener);
        ftgGroupsView = new GroupedDrugsView(getContext(), "Препараты выведенные из продажи", "molecule_drugs_by_ftg", listener);
        formGroupsView = new GroupedDrugsView(getContext(), "Формы выведенные из продажи", "molecule_drugs_by_form", listener);
        // The same four view instances last for the screen's whole life. The adapter adds and
        // removes them but never recreates them, so data set on a page survives that page leaving
        // the pager's offscreen window.
        final View[] pages = {allDrugsView, moleculeGroupsView, ftgGroupsView, formGroupsView};
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a page matches its
                // key by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the stored page to the container. The pager calls destroyItem for pages
                // outside its offscreen limit, so the same view can be removed and added again
                // here later.
                container.addView(pages[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Added last, so it sits above the toolbar, tabs and pager and, at full size, covers them
        // until onMoleculeDrugsLoaded removes it.
        if (loading) {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }

        // The listener is registered before the load request, so no result can arrive while nobody
        // is listening.
        App.instanceRef.get().backgroundSync.addListener(dataListener);
        App.instanceRef.get().backgroundSync.loadMoleculeDrugs(moleculeId, strId);
    }

    // SearchStackLayout never adds a removed screen back, so its listener goes for good.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
    }

    /**
     * Every child is positioned by top margin inside this frame: the toolbar at statusBarHeight,
     * the tabs at statusBarHeight + toolbarHeight, and the pager and shadow strip at that plus
     * dp(40). For example, a status bar of 24, a toolbar of 56 and dp(40) of 40 put the tabs at 80
     * and the pager at 120.
     */
    private void initLayout(String name) {
        // A clickable view consumes touches on its empty areas, so they do not reach whatever lies
        // beneath this screen.
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        setFitsSystemWindows(true);

        toolbar = new Toolbar(getContext());
        // Popup menus follow the app theme: the dark overlay when Dimens.theme is 2, the light one
        // otherwise.
        toolbar.setPopupTheme(Dimens.theme == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        // Reserves 80dp before the content when the navigation icon is shown, so the custom title
        // starts at that offset.
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon reports this view itself to the listener, and closing the screen
                // is left to the listener.
                listener.onViewClicked(MoleculeCardView.this);
            }
        });
        // A custom TextView is used instead of the toolbar's own title, so long names can wrap
        // onto two lines and end with an ellipsis.
        TextView titleView = new TextView(getContext());
        Toolbar.LayoutParams titleParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(titleParams);
        titleView.setPadding(0, Dimens.dp(4), Dimens.dp(16), Dimens.dp(4));
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setText(name);
        toolbar.addView(titleView);
        LayoutParams toolbarParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        // The frame extends under the status bar, so the toolbar is pushed below it by this
        // margin.
        toolbarParams.topMargin = Dimens.statusBarHeight;
        toolbar.setLayoutParams(toolbarParams);
        addView(toolbar);

        // Tabs below the toolbar, the pager and its 4dp top shadow below the 40dp tabs.
        tabLayout = new TabLayout(getContext());
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setTabTextColors(ThemeResolver.getTitleColor(), ThemeResolver.getHighlightColor());
        tabLayout.setSelectedTabIndicatorColor(ThemeResolver.getAccentColor());
        // Tabs keep their natural width, and the row scrolls when the four titles do not fit.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // With WRAP_CONTENT width the tab row is only as wide as its tabs, and it sits at the
        // start because FrameLayout's default gravity puts it there.
        LayoutParams tabsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Dimens.dp(40));
        tabsParams.topMargin = Dimens.statusBarHeight + Dimens.toolbarHeight;
        tabLayout.setLayoutParams(tabsParams);
        addView(tabLayout);

        viewPager = new ViewPager(getContext());
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pagerParams.topMargin = Dimens.statusBarHeight + Dimens.toolbarHeight + Dimens.dp(40);
        viewPager.setLayoutParams(pagerParams);
        addView(viewPager);
        // This runs before the constructor sets the adapter. TabLayout's default auto-refresh
        // notices the adapter when it is set and builds the tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // A plain FrameLayout used only for its gradient background. It is added after the pager,
        // so it draws on top of it.
        View divider = new FrameLayout(getContext());
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Same top offset as the pager, so the strip lies over the pager's first 4dp.
        dividerParams.topMargin = pagerParams.topMargin;
        divider.setLayoutParams(dividerParams);
        divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(divider);
    }

    /**
     * Rebuilds the list of all drugs, so its ad row follows the current premium state.
     */
    public void refresh() {
        allDrugsView.refreshDrugs();
    }

    /**
     * Only the four molecule-drug callbacks below do anything. All the others are empty because
     * this screen shows nothing else.
     */
    private DrugsListener dataListener = new DrugsListener() {
        // Only results for this molecule reach the pages.
        @Override
        public void onMoleculeDrugsLoaded(int id, ArrayList<Drug> drugs) {
            if (id == moleculeId) {
                allDrugsView.setDrugsForId(id, drugs);
                // Only the ungrouped list removes the loading view, so grouped results that arrive
                // earlier leave it in place. The field is nulled after removal, so a repeated
                // result does not remove it twice.
                if (loadingView != null) {
                    removeView(loadingView);
                    loadingView = null;
                }
            }
        }

        @Override
        public void onDrugsByMoleculeLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
            // The LinkedHashMap keeps its groups in the order the loader produced them, and the
            // page receives that order unchanged.
            if (id == moleculeId) moleculeGroupsView.setGroups(id, list);
        }

        @Override
        public void onDrugsByFtgLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
            if (id == moleculeId) ftgGroupsView.setGroups(id, list);
        }

        @Override
        public void onDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
            if (id == moleculeId) formGroupsView.setGroups(id, list);
        }

        @Override
        public void onSearchComplete(SearchResult searchResult) {
        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {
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
        public void onAllDrugsLoaded() {
        }

        @Override
        public void onInstructionStateChanged(InstructionState instruction) {
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult searchResult) {
        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult searchResult) {
        }

        @Override
        public void onMkb10Loaded(String id, ArrayList<RefBookItem> items) {
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult searchResult) {
        }

        @Override
        public void onFtgDrugsLoaded(int ftgId, ArrayList<Drug> drugs) {
        }

        @Override
        public void onAtcDrugsLoaded(int atcId, ArrayList<Drug> drugs) {
        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs) {
        }

        @Override
        public void onAtcRefItemsLoaded(String atcCode, ArrayList<RefBookItem> items) {
        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
        }

        @Override
        public void onFtgDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
        }

        @Override
        public void onAtcDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> list) {
        }

        @Override
        public void onBookmarksGroupsChanged() {
        }

        @Override
        public void onBookmarksGroupChanged(String groupKey, String groupName) {
        }

        @Override
        public void onAtcSearchComplete(RefItemsSearchResult searchResult) {
        }

        @Override
        public void onFileDownloadFailed(FileData fileData) {
        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdfFile) {
        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdfFile) {
        }

        @Override
        public void onFileDownloadSuccess(FileData fileData) {
        }

        @Override
        public void onFileDownloadProgress(FileData fileData) {
        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdfFile) {
        }
    };
}
