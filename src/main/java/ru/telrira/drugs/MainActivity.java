/*
 * Runs the app's main tabbed screen. A MainBottomBarLayout holds the search, recent, bookmarks,
 * settings and (outside the lite build) reference-book panels, and a SearchStackLayout overlay
 * sits above them to show drug, molecule, catalog and feedback detail. Taps in the panels and
 * menus end in helper methods that load content into resultsView, hide the keyboard and post
 * showResultsTask, which slides the overlay in 200 ms later. Data comes from the shared App
 * backgroundSync through dataListener, and purchase changes come from SubscriptionManager; both
 * listeners are added in onStart and removed in onStop. Extra overlays (hello, what's new,
 * onboarding, subscriptions) are stacked on contentView, and onBackPressed removes them in a fixed
 * priority order.
 */
package ru.telrira.drugs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import com.google.gson.Gson;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.ads.AdConfig;
import app.ads.AnalyticsLogger;
import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;
import app.ads.SubscriptionManager;

import app.drugdetail.MainBottomBarLayout;
import app.drugdetail.SearchStackLayout;

import app.lanrero.BookmarksView;
import app.lanrero.RecentView;
import app.lanrero.ReferenceMenuView;

import app.util.AnimationUtils;
import app.util.ThemeResolver;

import app.notify.AppSettings;
import app.notify.BaseActivity;
import app.notify.Dimens;

import dialogs.SimpleEditTextDialog;

import network.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.HelloView;
import ru.telrira.drugs.view.OnBoardingView;
import ru.telrira.drugs.view.SearchView;
import ru.telrira.drugs.view.SettingsView;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.WhatsNewView;

/**
 * Implements SubscriptionManager.SubscriptionListener so that onPurchasesChanged reaches this
 * screen, but only between onStart and onStop, while the activity is registered.
 */
public class MainActivity extends BaseActivity implements SubscriptionManager.SubscriptionListener {

    /**
     * Root view built in onCreate and passed to setContentView. Every tab panel and every overlay
     * is added as its child, so removing a child from it is how an overlay is dismissed.
     */
    private MainBottomBarLayout contentView;
    /**
     * Holds the one group dialog that may be open. The show methods dismiss it before replacing
     * it, and onDestroy dismisses it again.
     */
    private SimpleEditTextDialog groupDialog;
    private HelloView helloView;
    private WhatsNewView whatsNewView;
    private OnBoardingView onBoardingView;
    /**
     * Non-null only while the subscriptions overlay is attached. onBackPressed tests this field
     * first, so it decides whether Back closes that overlay.
     */
    private SubscriptionsView subscriptionsView;
    /**
     * Detail overlay, created near the end of onCreate. The listener fields below refer to it
     * lazily, so they are safe to build before it exists, but refreshUi and the lifecycle
     * callbacks need it to be set.
     */
    private SearchStackLayout resultsView;
    private FirebaseAnalytics analytics;

    /**
     * Field initializer that runs when the activity is constructed. Its callbacks fire only after
     * onCreate passes the listener to MainBottomBarLayout, so contentView and resultsView are set
     * by then.
     */
    private SettingsView.SettingsListener settingsListener = new SettingsView.SettingsListener() {
        @Override
        public void onThemeChanged () {
            refreshUi();
        }

        @Override
        public void onReviewRequested () {
            final String appPackageName = getPackageName();
            try {
                // A market: URI opens the installed store app. When no activity handles it, the
                // catch below falls back to the web page for the same package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        @Override
        public void onFeedbackRequested() {
            // The feedback form is posted to the main looper right away, and the slide-in is
            // delayed 200 ms. So the overlay normally has its content before the animation starts.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    resultsView.showFeedback("");
                }
            });
            resultsView.postDelayed(showResultsTask, 200);
        }

        @Override
        public void onShareRequested () {
            // The invite text is picked from two flags, the lite build and AppSettings.isHuawei(),
            // which gives four fixed texts. Only the description and the store link differ between
            // them.
            try {
                String shareBody = "";
                boolean isLite = AppSettings.getInstance().isLite();
                if (isLite) {
                    /** Share invite - Lite version */
                    if (AppSettings.isHuawei()) {
                        shareBody = "Привет! " +
                                "\nАналоги лекарств - все препараты зарегистрированные в России и их аналоги просто и быстро. Примерная цена, из чего сделано. Или найди аналоги лекарственных средств, выведенных из продажи.";
                        shareBody += "\nСкачать бесплатно в AppGallery - https://appgallery.cloud.huawei.com/appDetail?pkgName=ru.telrira.drugs.lite";
                    } else {
                        shareBody = "Привет! " +
                                "\nАналоги лекарств - все препараты зарегистрированные в России и их аналоги просто и быстро. Примерная цена, из чего сделано. Или найди аналоги лекарственных средств, выведенных из продажи.";
                        shareBody += "\nСкачать бесплатно в Google Play - https://play.google.com/store/apps/details?id=ru.telrira.drugs.lite&referrer=utm_source%3Dinvite_friend";
                    }
                } else {
                    /** Share invite - Full version */
                    if (AppSettings.isHuawei()) {
                        shareBody = "Привет! " +
                                "\nСправочник лекарств содержит все препараты зарегистрированные в России, МКБ-10 и аптечку с возможностью группирования избранных лекарств.";
                        shareBody += "\nСкачать бесплатно в AppGallery - https://appgallery.cloud.huawei.com/appDetail?pkgName=ru.telrira.drugs";
                    } else {
                        shareBody = "Привет! " +
                                "\nСправочник лекарств содержит все препараты зарегистрированные в России, МКБ-10 и аптечку с возможностью группирования избранных лекарств.";
                        shareBody += "\nСкачать бесплатно в Google Play - https://play.google.com/store/apps/details?id=ru.telrira.drugs&referrer=utm_source%3Dinvite_friend";
                    }
                }
                // Opens the system share chooser with plain text. Any exception while building or
                // launching it is caught here, so the share just does not appear.
                new ShareCompat.IntentBuilder(MainActivity.this)
                        .setType("text/plain")
                        .setText(shareBody)
                        .startChooser();
            } catch (Exception e) {
            }
        }

        @Override
        public void onFontSizeChanged () {
            // Each list rebuilds or switches its adapter, so that rows already on screen are bound
            // again with the new font size.
            contentView.getBookmarksView().refreshAdapter();
            contentView.getSearchView().switchAdapter();
            contentView.getHomeView().resetAdapter();
        }

        @Override
        public void onAdClicked () {
            // The 300 ms delay runs before the subscriptions overlay is added. The first argument
            // becomes pendingSource, which is logged later if a purchase follows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSubscriptions("settings_self_ad", "plus_2021.01");
                }
            }, 300);
        }
    };
    
    /**
     * Each catalog entry uses the same three steps: load the catalog into resultsView, hide the
     * search keyboard, then schedule the shared slide-in.
     */
    private ReferenceMenuView.MenuListener referenceMenuListener = new ReferenceMenuView.MenuListener() {
        @Override
        public void onMkbClick () {
            resultsView.showMkb10Item(-1,"", "МКБ-10", "", false);
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }

        @Override
        public void onAtxClick() {
            /** Atx catalog */
            resultsView.showAtcDetail(-1,"", "АТХ", "");
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }

        @Override
        public void onHomeopathyClick() {
            /** Homeopathy catalog */
            resultsView.showHomeopathy(false);
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }

        @Override
        public void onPharmGroupsClick() {
            /** Pharm Groups catalog */
            resultsView.showFtgView(false);
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }
    };

    /**
     * Re-applies theme colours to the status bar, tab bar, shadow and child panels. It is called
     * from onThemeChanged and once at the end of onCreate. Tab colours are reset only when the
     * search or the settings panel is visible; with another tab open, the tab colours stay as the
     * last click handler set them.
     */
    private void refreshUi () {
        // Status bar icons follow Dimens.theme: the light flag is cleared when it is 2 and set
        // otherwise.
        if (Dimens.theme == 2) {
            clearLightStatusBar();
        } else {
            setLightStatusBar();
        }
        // Set tabs appearance
        if (contentView.getSearchView().getVisibility() == View.VISIBLE) {
            contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
            contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            if (!AppSettings.getInstance().isLite()) {
                contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            }
            contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(true));
            contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
            contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
            if (!AppSettings.getInstance().isLite()) {
                contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
            }
            contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(false));
        } else if (contentView.getSettingsView().getVisibility() == View.VISIBLE) {
            contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            if (!AppSettings.getInstance().isLite()) {
                contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
            }
            contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
            contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(false));
            contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
            contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
            if (!AppSettings.getInstance().isLite()) {
                contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
            }
            contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(true));
        }
        contentView.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        // The shadow gradient takes its colour from the current theme, so it is built again here
        // instead of reusing the one from onCreate.
        contentView.getShadowView().setBackground(createShadowDrawable());
        // Apply theme to child views
        contentView.getSearchView().applyTheme();
        contentView.getHomeView().refreshColors();
        contentView.getBookmarksView().applyTheme();
        contentView.getReferenceBooksView().applyColors();
        // The detail overlay goes through the same onResume() call that the activity makes from
        // its own onResume().
        resultsView.onResume();
    }

    /**
     * The light-status-bar flag exists only from API 23 (M), so older devices are skipped. The AND
     * with the complement clears this one bit and leaves every other system UI flag as it was.
     */
    private void clearLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * groupDialog keeps at most one dialog; any earlier one is cleared before the new one is
     * assigned.
     */
    private void showNewGroupDialog() {
        boolean isHuawei = AppSettings.isHuawei();
        if (groupDialog != null) {
            groupDialog.dismiss();
            groupDialog = null;
        }
        // The callback writes to backgroundSync only when both the group id and the title are
        // non-empty, so a cancelled or blank entry changes nothing. The null third argument marks
        // a new group, unlike the edit dialog below.
        groupDialog = SimpleEditTextDialog.newInstance(
                getString(R.string.new_group),
                getString(R.string.title),
                null,
                new SimpleEditTextDialog.Callback() {
                    @Override
                    public String onResult (String groupId, String title) {
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(groupId)) {
                            App.instanceRef.get().backgroundSync.setBookmarksGroup(groupId, title);
                            // A new group goes to the top of the list, so scrolling there keeps it
                            // in view.
                            contentView.getBookmarksView().scrollToTop();
                            AnalyticsLogger.logAddBookmarksGroup(title);
                        }
                        return null;
                    }
                });
        groupDialog.show(getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    /**
     * Works like showNewGroupDialog but passes the existing group to the dialog. On success it
     * renames the open group in BookmarksView at once, besides saving it through backgroundSync.
     */
    private void showEditGroupDialog(BookmarksGroup group) {
        if (groupDialog != null) {
            groupDialog.dismiss();
            groupDialog = null;
        }
        groupDialog = SimpleEditTextDialog.newInstance(
                getString(R.string.edit_group),
                getString(R.string.title),
                group,
                new SimpleEditTextDialog.Callback() {
                    @Override
                    public String onResult (String groupId, String title) {
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(groupId)) {
                            App.instanceRef.get().backgroundSync.setBookmarksGroup(groupId, title);
                            contentView.getBookmarksView().updateSelectedTitle(groupId, title);
                        }
                        return null;
                    }
                });
        groupDialog.show(getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    /**
     * Builds a vertical gradient: with BOTTOM_TOP the first colour sits at the bottom, so it fades
     * from the theme's secondary text colour to fully transparent at the top. It reads only
     * ThemeResolver, so it can be static.
     */
    public static GradientDrawable createShadowDrawable() {
        int color = ThemeResolver.getSecondaryTextColor();
        int[] colors = {color, 0x00000000};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * objectType 1 opens a drug and 2 opens a molecule. Any other value loads nothing, but the
     * keyboard is still hidden and the slide-in still runs, showing whatever resultsView already
     * holds. A null record does nothing.
     */
    private void openBookmark (BookmarkRecord record) {
        if (record != null) {
            if (record.objectType == 1) {
                resultsView.showDrug(record.objectId, record.objectStrId);
            } else if (record.objectType == 2) {
                resultsView.showMolecule(record.objectId, record.title, record.objectStrId);
            }
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }
    }

    /**
     * Same dispatch as openBookmark. The record is also passed back to addToRecent, so reopening
     * an entry records it again in the recent list.
     */
    private void openRecent (RecentRecord record) {
        if (record != null) {
            if (record.objectType == 1) {
                resultsView.showDrug(record.objectId, record.objectStrId);
            } else if (record.objectType == 2) {
                resultsView.showMolecule(record.objectId, record.title, record.objectStrId);
            }
            App.instanceRef.get().backgroundSync.addToRecent(record);
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
        }
    }

    /**
     * Opens the chosen item, logs it, and copies it into a new RecentRecord for the recent list.
     * The search text is saved to history even when item is null; the keyboard and slide-in are
     * skipped in that case.
     */
    private void onSearchItemSelected (SearchItem item) {
        // Загрузка результатов в информационное окно
        if (item != null) {
            // log
            if (AppSettings.getInstance().isAnalyticsEnabled()) {
                // Any objectType other than 1 is logged as "molecule". For example, a type of 3
                // would log as "molecule" even though no branch below opens it.
                String type = item.objectType == 1 ? "drug" : "molecule";
                logSearchClick(type, item.title);
            }
            // Open
            if (item.objectType == 1) {
                resultsView.showDrug(item.objectId, item.objectStrId);
            } else if (item.objectType == 2) {
                resultsView.showMolecule(item.objectId, item.title, item.objectStrId);
            }
            // Ведем список последних открытий
            RecentRecord recent = new RecentRecord();
            recent.objectId = item.objectId;
            recent.objectStrId = item.objectStrId;
            recent.title = item.title;
            recent.objectType = item.objectType;
            recent.number = item.number;
            App.instanceRef.get().backgroundSync.addToRecent(recent);
        }
        // Сохраняем строку поиска в историю
        App.instanceRef.get().backgroundSync.addToSearchHistory(contentView.getSearchView().getSearchText());
        if (item != null) {
            contentView.getSearchView().hideKeyboard();
            // Прорисовка окна результатов
            resultsView.postDelayed(showResultsTask, 200);
        }
    }

    private void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            // The OR sets only the light-icon bit and keeps the other system UI flags. Like
            // clearLightStatusBar, it is skipped below API 23.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * One shared slide-in task used by every open path. It is always posted on resultsView with a
     * 200 ms delay, after the content has been requested.
     */
    private Runnable showResultsTask = new Runnable() {
        @Override
        public void run() {
            AnimationUtils.slideIn(resultsView, null);
        }
    };

    /**
     * Stores the source for onPurchasesChanged and logs a screen view with empty query and drug
     * fields. The overlay is inflated only once and reused while it is kept.
     */
    private void showSubscriptions (String source, String referrer) {
        pendingSource = source;
        String searchType = AnalyticsLogger.KEY_SUBSCRIPTIONS;
        String query = "";
        String drugName = "";
        String drugNumber = "";
        AnalyticsLogger.logScreenView(searchType, query, drugName, drugNumber, source);
        if (subscriptionsView == null) {
            subscriptionsView = (SubscriptionsView) LayoutInflater.from(this).inflate(R.layout.view_subscriptions, null);
            // MATCH_PARENT for width and height, so the overlay fills contentView.
            subscriptionsView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
            subscriptionsView.setListener(new SubscriptionsView.SubscriptionsListener() {
                @Override
                public void onRetry () {
                    onBackPressed();
                }

                @Override
                public void onClose (SubscriptionsView view) {
                    onBackPressed();
                }

                @Override
                public void onPurchase (String sku, String offerToken) {
                    // The outcome of the purchase comes back through onPurchasesChanged, not
                    // through this call.
                    SubscriptionManager.getInstance().launchPurchase(MainActivity.this, sku, offerToken);
                }
            });
        }
        // Removing before adding avoids adding a view that already has a parent, and puts the
        // overlay on top of the other children each time.
        contentView.removeView(subscriptionsView);
        contentView.addView(subscriptionsView);
    }

    /**
     * Sends the "search_results_first_click" event with the item type and title.
     * onSearchItemSelected calls it only when analytics is enabled.
     */
    private void logSearchClick (String type, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("title", title);
        analytics.logEvent("search_results_first_click", bundle);
    }

    /**
     * Source tag of the last subscriptions screen opened. It is cleared after one successful log,
     * so a later purchase callback is not credited to the same source again.
     */
    private String pendingSource = "";

    @Override
    public void onSkuDetailsLoaded (int responseCode, List<SkuDetails> skuDetailsList) {
        // Do nothing
    }

    /**
     * Runs for a premium state or a real order. The pending source is logged once in both cases.
     * Only premium removes ads from settings, refreshes search results and the detail layout, and
     * drops the onboarding overlay if it is still shown.
     */
    @Override
    public void onPurchasesChanged () {
        if (SubscriptionManager.getInstance().hasPremium()
                || SubscriptionManager.getInstance().getHasRealOrder()) {
            try {
                Log.d("Subscriptions", "updateUi '" + pendingSource + "'");
                if (!TextUtils.isEmpty(pendingSource)) {
                    AnalyticsLogger2.logSubscription(pendingSource);
                    pendingSource = "";
                }
            } catch (Exception e) {

            }
            if (SubscriptionManager.getInstance().hasPremium()) {
                if (contentView.getSettingsView() != null) {
                    contentView.getSettingsView().hideAds();
                }
                App.instanceRef.get().backgroundSync.refreshSearchResult();
                resultsView.refreshLayout();
                if (onBoardingView != null) {
                    contentView.removeView(onBoardingView);
                    onBoardingView = null;
                }
            }
        }
    }

    /**
     * Only logs the codes. The review flow below starts request 1001, whose result arrives here
     * with no further handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("onActivityResult", "==== requestCode - " + requestCode + "; resultCode - " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The search header and the settings review state are refreshed on every Back press. After
     * that, one branch runs, in this order: close subscriptions, step back or slide out the detail
     * stack, go back inside bookmarks, pass Back to the search panel, else the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (contentView != null) {
            Log.d("review", "onBackPressed");
            contentView.getSearchView().refreshHeader();
            contentView.getSettingsView().refreshReview();
        }
        if (subscriptionsView != null) {
            contentView.removeView(subscriptionsView);
            SubscriptionManager.getInstance().removeListener(subscriptionsView);
            subscriptionsView = null;
        } else if (resultsView.getVisibility() == View.VISIBLE && resultsView.getInfoChildCount() > 0) {
            // When the detail stack handles Back itself (true), the overlay stays open. Otherwise
            // the whole overlay slides out.
            if (resultsView.handleBack()) {
                return;
            }
            AnimationUtils.slideOut(resultsView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The stack is cleared only after the slide-out ends, so the content stays
                    // visible while it leaves the screen.
                    resultsView.clearStack();
                    super.onAnimationEnd(animation);
                }
            });
        } else if (contentView.getBookmarksView().getVisibility() == View.VISIBLE && contentView.getBookmarksView().navigateBack()) {
            return;
        } else if (contentView.getSearchView().getVisibility() == View.VISIBLE) {
            contentView.getSearchView().handleBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. contentView must exist before the listeners are attached, and
     * resultsView is added after the panels so it is drawn above them. refreshUi runs only once
     * resultsView exists. The hello, what's new and onboarding overlays are added last, in that
     * order, so the one added later lies on top.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        contentView = new MainBottomBarLayout(this, settingsListener, referenceMenuListener);
        setContentView(contentView);
        // The activity is locked to portrait, whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        contentView.getShadowView().setBackground(createShadowDrawable());

        // The navigation button of the recent panel closes the activity instead of switching tabs.
        contentView.getHomeView().setListener(new RecentView.RecentListener() {
            @Override
            public void onNavigationClick() {
                finish();
            }

            @Override
            public void onRecordClick(RecentRecord record) {
                openRecent(record);
            }
        });

        contentView.getBookmarksView().setListener(new BookmarksView.OnBookmarksListener() {
            @Override
            public void onBack () {
                finish();
            }

            @Override
            public void onRecordClick (BookmarkRecord record) {
                openBookmark(record);
            }

            @Override
            public void onGroupEdit(BookmarksGroup group) {
                showEditGroupDialog(group);
            }

            @Override
            public void onAddClick() {
                showNewGroupDialog();
            }
        });

        contentView.getSearchView().setListener(new SearchView.SearchListener() {
            @Override
            public void onItemClick(SearchItem item) {
                onSearchItemSelected(item);
            }

            @Override
            public void onReviewDismissed () {
                // Same queue-then-slide pattern as onFeedbackRequested in settingsListener.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        resultsView.showFeedback("");
                    }
                });
                resultsView.postDelayed(showResultsTask, 200);
            }

            @Override
            public void onAskDoctor (final String query) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The feedback form is prefilled with the query that found no result,
                        // quoted.
                        resultsView.showFeedback("'" + query + "' не найден. Почему?");
                    }
                });
                resultsView.postDelayed(showResultsTask, 200);
            }

            @Override
            public void onReviewRequested () {
                final String appPackageName = getPackageName();
                // When AppSettings.isHuawei() is true, the store's rate-app action is started for
                // result with request code 1001. Otherwise it uses the same market:/web fallback
                // as settingsListener.
                if (AppSettings.isHuawei()) {
                    try {
                        Log.d("onActivityResult", "==== appPackageName - " + appPackageName);
                        Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
                        intent.setPackage("com.huawei.appmarket");
                        startActivityForResult(intent, 1001);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(MainActivity.this, "Приложение Huawei AppGallery не найдено", Toast.LENGTH_SHORT).show();
                        String detail = new Gson().toJson(AnalyticsLogger2.buildStatInfo(true));
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("message", "[Service.AppGallery] Приложение Huawei AppGallery не найдено");
                        notification.put("info", detail);
                        FirebaseFirestore.getInstance()
                                .collection("feedback")
                                .document()
                                .set(notification);
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }

            @Override
            public void onSelfAdClick() {
                // Setting translationX to 0 puts the overlay in place at once, without the
                // showResultsTask slide-in used by the other open paths.
                resultsView.setTranslationX(0);
                resultsView.showMessage(
                        "search_self_ad",
                        "Данная функция доступна по подписке.");
            }

            @Override
            public void onBackPressed() {
                finish();
            }
        });

        // Set tabs initial view
        contentView.getSearchView().setVisibility(View.VISIBLE);
        contentView.getHomeView().setVisibility(View.GONE);
        contentView.getBookmarksView().setVisibility(View.GONE);
        // These fixed colours last only until refreshUi() near the end of onCreate, which
        // recolours the tabs from ThemeResolver because the search panel is the visible one.
        contentView.getShowSearchImageView().setColorFilter(0xFF1A73E8);
        contentView.getSearchTextLayoutView().setTextColor(0xFF1A73E8);
        
        // Set tabs listeners
        contentView.getShowSearchImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
                contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                }
                contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(true));
                contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                }
                contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getHomeView().setVisibility(View.GONE);
                contentView.getBookmarksView().setVisibility(View.GONE);
                contentView.getSearchView().setVisibility(View.VISIBLE);
                // The search header is refreshed each time the search tab is shown again.
                contentView.getSearchView().refreshHeader();
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getReferenceBooksView().setVisibility(View.GONE);
                }
                contentView.getSettingsView().setVisibility(View.GONE);
            }
        });

        contentView.getShowRecentImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
                contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                }
                contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(true));
                contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                }
                contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getHomeView().setVisibility(View.VISIBLE);
                contentView.getBookmarksView().setVisibility(View.GONE);
                contentView.getSearchView().setVisibility(View.GONE);
                contentView.getReferenceBooksView().setVisibility(View.GONE);
                contentView.getSettingsView().setVisibility(View.GONE);
                // Recent records are reloaded each time the tab opens, so entries added by
                // addToRecent since the last load appear.
                contentView.getHomeView().setData(App.instanceRef.get().backgroundSync.getRecentRecords());
                contentView.getSearchView().hideKeyboard();
            }
        });

        contentView.getShowBookmarksImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                }
                contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(true));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                }
                contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getHomeView().setVisibility(View.GONE);
                contentView.getBookmarksView().setVisibility(View.VISIBLE);
                contentView.getSearchView().setVisibility(View.GONE);
                contentView.getReferenceBooksView().setVisibility(View.GONE);
                contentView.getSettingsView().setVisibility(View.GONE);
                contentView.getSearchView().hideKeyboard();
            }
        });
        
        // The reference-books tab gets a click handler only outside the lite build.
        if (!AppSettings.getInstance().isLite()) {
            contentView.getShowRefBooksImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                    contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                    contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                    if (!AppSettings.getInstance().isLite()) {
                        contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
                    }
                    contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                    contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(false));
                    contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
                    contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                    contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(true));
                    contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(false));
                    contentView.getHomeView().setVisibility(View.GONE);
                    contentView.getBookmarksView().setVisibility(View.GONE);
                    contentView.getSearchView().setVisibility(View.GONE);
                    contentView.getReferenceBooksView().setVisibility(View.VISIBLE);
                    contentView.getSettingsView().setVisibility(View.GONE);
                    contentView.getSearchView().hideKeyboard();
                }
            });
        }


        contentView.getShowSettingsImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                contentView.getSearchTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getRecentTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                contentView.getBookmarksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getRefBooksTextLayoutView().setTextColor(ThemeResolver.getTextColor(false));
                }
                contentView.getSettingsTextLayoutView().setTextColor(ThemeResolver.getTextColor(true));
                contentView.getShowSearchImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowRecentImageView().setColorFilter(ThemeResolver.getTextColor(false));
                contentView.getShowBookmarksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                if (!AppSettings.getInstance().isLite()) {
                    contentView.getShowRefBooksImageView().setColorFilter(ThemeResolver.getTextColor(false));
                }
                contentView.getShowSettingsImageView().setColorFilter(ThemeResolver.getTextColor(true));
                contentView.getHomeView().setVisibility(View.GONE);
                contentView.getBookmarksView().setVisibility(View.GONE);
                contentView.getSearchView().setVisibility(View.GONE);
                contentView.getReferenceBooksView().setVisibility(View.GONE);
                contentView.getSettingsView().setVisibility(View.VISIBLE);
                // The review block in settings is refreshed each time the tab opens, as
                // onBackPressed also does.
                contentView.getSettingsView().refreshReview();
                contentView.getSearchView().hideKeyboard();
            }
        });

        // Links to subscriptions inside the detail stack go to showSubscriptions. Items picked
        // there follow the same path as search results, and a close request goes through
        // onBackPressed.
        resultsView = new SearchStackLayout(this, new SearchStackLayout.SearchPanelListener() {
            @Override
            public void onOpenUrl (String source, String referrer) {
                showSubscriptions(source, referrer);
            }

            @Override
            public void onItemSelected(SearchItem item) {
                onSearchItemSelected(item);
            }

            @Override
            public void onClose() {
                onBackPressed();
            }

        });
        resultsView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
        // Added after the tab panels, so the detail overlay is drawn above them.
        contentView.addView(resultsView);

        // Must come after resultsView is assigned, because refreshUi calls resultsView.onResume().
        refreshUi();

        // The hello overlay appears only on first launch. Continuing marks it shown, so later
        // launches skip it.
        if (AppSettings.isFirstLaunch()) {
            helloView = (HelloView) LayoutInflater.from(this).inflate(R.layout.view_hello, null);
            helloView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
            helloView.setListener(new HelloView.ContinueListener() {
                @Override
                public void onContinue () {
                    AppSettings.markHelloShown();
                    contentView.removeView(helloView);
                }
            });
            contentView.addView(helloView);
        }

        // Onboarding is shown only when it is enabled and the user has no premium. What's new is
        // shown only when onboarding is not. In every other case it is marked as seen at once; for
        // example, when onboarding shows, what's new is marked seen and will not appear later.
        boolean showOnboarding = AppSettings.isOnboardingEnabled()
                && !SubscriptionManager.getInstance().hasPremium();
        if (!showOnboarding && AppSettings.isWhatsNewNeeded()) {
            whatsNewView = (WhatsNewView) LayoutInflater.from(this).inflate(R.layout.view_whatsnew, null);
            whatsNewView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
            whatsNewView.setListener(new WhatsNewView.OnActionListener() {
                @Override
                public void onAction() {
                    AppSettings.getInstance().markWhatsNewShown();
                    contentView.removeView(whatsNewView);
                }
            });
            contentView.addView(whatsNewView);
        } else {
            AppSettings.markWhatsNewShown();
        }

        // Подсказка
        if (showOnboarding) {
            onBoardingView = (OnBoardingView) LayoutInflater.from(this).inflate(R.layout.view_onboarding, null);
            onBoardingView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
            // Finishing onboarding marks both onboarding and what's new as shown before it removes
            // the overlay.
            onBoardingView.setListener(new OnBoardingView.OnContinueListener() {
                @Override
                public void onContinue() {
                    AppSettings.getInstance().markWhatsNewShown();
                    AppSettings.getInstance().markOnboardingShown();
                    contentView.removeView(onBoardingView);
                }
            });
            contentView.addView(onBoardingView);
        }
    }

    /**
     * Dismisses an open group dialog, lets contentView update bookmarks, stops the detail overlay,
     * and sets the global AdConfig hide flag back to false.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupDialog != null) {
            groupDialog.dismiss();
        }
        contentView.updateBookmarks();
        resultsView.onStop();
        AdConfig.setHideAds(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume see the new extras, such as drug_id.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resultsView.onPause();
    }

    /**
     * Subscriptions are re-queried and the detail overlay is resumed on every resume. An intent
     * carrying "drug_id" opens that drug by its string id, with -1 as the numeric id.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SubscriptionManager.getInstance().refreshNow();
        resultsView.onResume();
        resultsView.refreshLayout();

        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("drug_id")) {
            FirebaseCrashlytics.getInstance().log("onResume drugId " + getIntent().getExtras().getString("drug_id"));
            String drugId = getIntent().getExtras().getString("drug_id");
            resultsView.showDrug(-1, drugId);
            contentView.getSearchView().hideKeyboard();
            resultsView.postDelayed(showResultsTask, 200);
            // Clearing the intent stops the same drug_id from opening again on the next resume.
            // The null check above then skips this block.
            setIntent(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The detail overlay's feedback state is refreshed whenever the activity saves its
        // instance state.
        resultsView.refreshFeedback();
    }

    /**
     * Registers for data and purchase callbacks, then refills the recent list and reloads the open
     * bookmarks group. This catches changes made while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App.instanceRef.get().backgroundSync.addListener(dataListener);
        contentView.getHomeView().setData(App.instanceRef.get().backgroundSync.getRecentRecords());
        // Setting the group it already has makes BookmarksView reload that group's records.
        contentView.getBookmarksView().setBookmarksGroup(contentView.getBookmarksView().getBookmarksGroup());
        SubscriptionManager.getInstance().addListener(this);
        if (!App.instanceRef.get().backgroundSync.isNetworkAvailable()) {
            // Posting to contentView delays the no-network message until the view's queue runs, so
            // it is not shown in the middle of onStart.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    NetworkChangeReceiver.showNoNetworkMessage(MainActivity.this);
                }
            });
        }
    }

    /**
     * Removes both listeners added in onStart, so no data or purchase callback reaches a stopped
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        App.instanceRef.get().backgroundSync.removeListener(dataListener);
        SubscriptionManager.getInstance().removeListener(this);
    }

    /**
     * Receives backgroundSync events. Only history, search, all-drugs-loaded and bookmark events
     * update the panels; the other callbacks are left empty here.
     */
    private DrugsDataThread.DrugsListener dataListener = new DrugsDataThread.DrugsListener() {

        @Override
        public void onInitialized () {
            // Do nothing
        }

        @Override
        public void onHistoryLoaded () {
            contentView.getHomeView().setData(App.instanceRef.get().backgroundSync.getRecentRecords());
        }

        @Override
        public void onSearchHistoryLoaded () {
            contentView.getSearchView().setSearchHistory(App.instanceRef.get().backgroundSync.getSearchHistory());
        }

        // Search results from the background worker go straight to the search panel.
        @Override
        public void onSearchComplete (SearchResult result) {
            contentView.getSearchView().setSearchResult(result);
        }

        @Override
        public void onAllDrugsLoaded () {
            contentView.getSearchView().updateResultsAdapter();
        }

        @Override
        public void onInstructionStateChanged (InstructionState instruction) {
            // Do nothing
        }

        @Override
        public void onMoleculeDrugsLoaded(int moleculeId, ArrayList<Drug> drugs) {
            // Do nothing
        }

        @Override
        public void onDrugsByFormLoaded(int drugId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
            // Do nothing
        }

        @Override
        public void onAtcDrugsByFormLoaded(int atcId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
            // Do nothing
        }

        @Override
        public void onFtgDrugsByFormLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> groups) {
            // Do nothing
        }

        @Override
        public void onHomeopathyDrugsLoaded(ArrayList<Drug> homeopathy) {
            // Do nothing
        }

        @Override
        public void onHomeopathySearchComplete(SearchResult result) {
            // Do nothing
        }

        // With no group open (empty id), the top level shows all groups plus the records stored
        // under the "" group. With a group open, only that group is reloaded.
        @Override
        public void onBookmarksLoaded () {
            if (TextUtils.isEmpty(contentView.getBookmarksView().getBookmarksGroup())) {
                contentView.getBookmarksView().setData(
                        App.instanceRef.get().backgroundSync.getBookmarkGroups(),
                        App.instanceRef.get().backgroundSync.getBookmarkRecords(""));
            } else {
                contentView.getBookmarksView().setBookmarksGroup(contentView.getBookmarksView().getBookmarksGroup());
            }
        }

        // Same refresh rule as onBookmarksLoaded, so a change to the group list updates whichever
        // level is on screen.
        @Override
        public void onBookmarksGroupsChanged() {
            if (TextUtils.isEmpty(contentView.getBookmarksView().getBookmarksGroup())) {
                contentView.getBookmarksView().setData(
                        App.instanceRef.get().backgroundSync.getBookmarkGroups(),
                        App.instanceRef.get().backgroundSync.getBookmarkRecords(""));
            } else {
                contentView.getBookmarksView().setBookmarksGroup(contentView.getBookmarksView().getBookmarksGroup());
            }
        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String title) {
            // A single renamed group is updated in place, without reloading the whole bookmarks
            // list.
            contentView.getBookmarksView().renameGroup(groupId, title);
        }

        @Override
        public void onAtcSearchComplete (RefItemsSearchResult result) {
            // Do nothing
        }

        @Override
        public void onAtcRefItemsLoaded (String title, ArrayList<RefBookItem> items) {
            // Do nothing
        }

        @Override
        public void onAtcDrugsLoaded (int atcId, ArrayList<Drug> drugs) {
            // Do nothing
        }

        @Override
        public void onDrugInfoLoaded(Drug drug) {
            // Do nothing
        }

        @Override
        public void onDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> groups) {
            // Do nothing
        }

        @Override
        public void onMkb102017SearchComplete(RefItemsSearchResult result) {
            // Do nothing
        }

        @Override
        public void onMkb10Loaded(String title, ArrayList<RefBookItem> items) {
            // Do nothing
        }

        @Override
        public void onDrugsByFtgLoaded(int ftgId, LinkedHashMap<String, ArrayList<Drug>> groups) {
            // Do nothing
        }

        @Override
        public void onFileDownloadFailed(FileData file) {
            // Do nothing
        }

        @Override
        public void onFileDownloadProgress(FileData file) {
            // Do nothing
        }

        @Override
        public void onFileDownloadSuccess(FileData file) {
            // Do nothing
        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdf) {
            // Do nothing
        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdf) {
            // Do nothing
        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdf) {
            // Do nothing
        }

        @Override
        public void onFtgDrugsLoaded(int ftgId, ArrayList<Drug> drugs) {
            // Do nothing
        }

        @Override
        public void onFtgSearchComplete(RefItemsSearchResult result) {
            // Do nothing
        }

        @Override
        public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {
            // Do nothing
        }

        @Override
        public void onFtgDrugsByMoleculeLoaded(int ftgId, LinkedHashMap<String, ArrayList<Drug>> drugs) {
            // Do nothing
        }
    };
}
