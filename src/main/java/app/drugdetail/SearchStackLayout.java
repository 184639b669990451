/*
 * Runs a drill-down stack of full-screen drug and reference screens (drug forms, ATC, FTG and
 * MKB-10 searches and lists, molecule cards, feedback), with a separate layer above them for
 * bottom sheets. Each show method tags its new view with a key, adds it on top of the stack,
 * slides it in when another screen lies beneath, and removes any older view with the same tag 200
 * ms later. Screens report user actions through two shared listener objects, which push further
 * screens, often after a 300 ms delay, or forward to the host's SearchPanelListener. handleBack
 * first dismisses an open sheet, then pops the top screen, and returns false only when both are
 * empty. layoutChildren refreshes every screen according to its type after layout or premium
 * changes.
 */
package app.drugdetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.HashSet;

import app.ads.AdConfig;
import app.ads.AnalyticsLogger2;
import app.notify.BaseActivity;
import app.notify.Dimens;
import app.lanrero.BottomSheetView;
import app.lanrero.FeedbackView;
import app.lanrero.SearchRowView;
import app.lanrero.ReferenceInfoView;
import app.util.AnimationUtils;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.view.ATCSearchView;
import ru.telrira.drugs.view.FtgSearchView;
import ru.telrira.drugs.view.HomeopathySearchView;
import ru.telrira.drugs.view.Mkb102017SearchView;

/**
 * The root holds two children, added in constructor order: stack first and slideContainer second,
 * so a bottom sheet always draws above the screens.
 */
public class SearchStackLayout extends com.google.android.material.internal.ScrimInsetsFrameLayout {

    private static final String TAG = SearchStackLayout.class.getSimpleName();

    /**
     * Screens in push order; the last child is the visible screen, and popping, bookmark saving
     * and post-pop refresh all read it as getChildAt(getChildCount() - 1).
     */
    private com.google.android.material.internal.ScrimInsetsFrameLayout stack;

    /**
     * Host callbacks, assigned in the constructor after initViews. Some uses check for null, but
     * onClose and showMessage call it directly.
     */
    private SearchPanelListener listener;

    /**
     * Layer for bottom sheets. Each method that opens a sheet clears it first, so it holds at most
     * one BottomSheetView.
     */
    private com.google.android.material.internal.ScrimInsetsFrameLayout slideContainer;
    private BottomSheetView slideView;
    /**
     * Non-null while a sheet is showing its child; cancel, hide and dismissSlide reset it to null,
     * and handleBack treats non-null as "a sheet is open".
     */
    private BottomSheetView.SheetChild slideContent;

    private boolean premium = true;

    /**
     * Given only to the DrugSearchView pushed by showHomeopathy. Its search button pushes a
     * HomeopathySearchView, which then gets searchListener like every other screen.
     */
    private DrugSearchView.DrugSearchListener homeopathyListener = new DrugSearchView.DrugSearchListener() {
        @Override
        public void onAdsClicked() {
            // The key goes through showPremiumMessage and showMessage, so the host receives
            // "homeopathy_go_premium" as the url with an empty title.
            showPremiumMessage("homeopathy_go_premium");
        }

        @Override
        public void onSearchClicked() {
            showHomeopathySearch();
        }

        @Override
        public void onNavigationClicked(View homeopathySearchView) {
            // Closing the homeopathy screen closes the whole panel through the host, not just the
            // top screen.
            listener.onClose();
        }

        @Override
        public void onDrugClicked(final Drug drug) {
            // showDrug runs 300 ms later on the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDrug(drug.id, drug.str_id);
                }
            }, 300);
        }
    };

    /**
     * Shared by every screen pushed here except the homeopathy search screen, so any screen can
     * open any other screen type through these callbacks.
     */
    private DrugPageView.Listener searchListener = new DrugPageView.Listener() {
        @Override
        public void onSearchItemSelected(SearchItem item) {
            // A search result leaves this layout and goes to the host unchanged.
            if (listener != null) {
                listener.onItemSelected(item);
            }
        }

        @Override
        public void onViewClicked(View v) {
            listener.onClose();
        }

        @Override
        public void onDrugSelected(final Drug drug) {
            // An existing screen for the same drug stops observing at once; showDrug later adds a
            // fresh screen and removes this old one 200 ms after that.
            View v = stack.findViewWithTag("drug_" + drug.str_id);
            if (v instanceof DrugPageView) {
                ((DrugPageView) v).unregisterObserver();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDrug(drug.id, drug.str_id);
                }
            }, 300);
        }

        @Override
        public void onLinkOpened(String url, String urlTitle) {
            showMessage(url, urlTitle);
        }

        @Override
        public void onReferenceInfoOpened() {
            showReferenceInfo();
        }

        @Override
        public void onMkb10Opened(String mkb, String text, String atc) {
            // Passes -1 as the id and false for useBackground. The screen is tagged from the mkb
            // code, so opening the same code again replaces its earlier screen.
            showMkb10Item(-1, mkb, text, atc, false);
        }

        @Override
        public void onFtgSearchOpened() {
            showFtgSearch();
        }

        @Override
        public void onSectionOpened(final String s) {
            // The section name is sent as the url argument; showMessage forwards only that, with
            // an empty title.
            showMessage(s, "Данная информация доступна по подписке.");
        }

        @Override
        public void onAtcLevelOpened(String atc, String title, String subtitle) {
            // The drug list is tagged by the ATC code string ("atc_" + atc), while showAtcItem
            // tags by numeric id.
            showAtcDetail(-1, atc, title, subtitle);
        }

        @Override
        public void onUrlOpened(String url) {
            openUrl(url);
        }

        @Override
        public void onAtcGroupOpened(int atcId, String code, String name) {
            // Unlike the other navigation callbacks here, this one pushes the ATC group screen at
            // once, with no delay.
            showAtcItem(atcId, code, name);
        }

        @Override
        public void onBookmarkToggled(Drug drug) {
            // Opens the bookmark groups sheet over the current screen instead of pushing a screen.
            showBookmarkGroups(drug);
        }

        @Override
        public void onQueryChanged(final String query) {
            // After 300 ms the query goes to the host as a url with a fixed title. listener is
            // checked when the runnable runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onOpenUrl(query, "plus_2021.01");
                    }
                }
            }, 300);
        }

        @Override
        public void onMkb10SearchOpened() {
            showMkb10Search();
        }

        @Override
        public void onFormLinkClicked(DrugForm drugForm, String search_query) {

            // search_query has the form "prefix=number". For "ftg_id=42", replace strips the
            // prefix, parseInt gives 42, and drugForm.ftg is scanned for _id 42. Only the first
            // match opens a screen, 300 ms later, because of the break. With no match nothing
            // happens. A null query or list, or a non-numeric rest such as "ftg_id=x", throws, and
            // the empty catch leaves everything unchanged.
            try {
                if (search_query.startsWith("ftg_id=")) {
                    int ftg_id = Integer.parseInt(search_query.replace("ftg_id=", ""));
                    for (final RefBookItem item : drugForm.ftg) {
                        if (item._id == ftg_id) {
                            // Copies into final locals so the delayed runnable captures this
                            // item's values rather than the loop variable.
                            final Integer id = item._id;
                            final String name = item.ru;
                            // The screen is pushed 300 ms later through a Handler on the calling
                            // thread's looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showFtgItem(id, name);
                                }
                            }, 300);
                            break;
                        }
                    }
                } else if (search_query.startsWith("atc_id=")) {
                    // Same parse and scan as the ftg branch. For "atc_id=7" it looks in
                    // drugForm.atc for _id 7.
                    int atc_id = Integer.parseInt(search_query.replace("atc_id=", ""));
                    for (final RefBookItem item : drugForm.atc) {
                        if (item._id == atc_id) {
                            final Integer id = item._id;
                            // The item's string id becomes the group title, and its numeric _id
                            // keys the screen tag.
                            final String name = item.id;
                            // TextUtils.isEmpty covers both null and "", so a missing Russian name
                            // falls back to the English one.
                            final String subtitle = TextUtils.isEmpty(item.ru) ? item.en : item.ru;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAtcItem(id, name, subtitle);
                                }
                            }, 300);
                            break;
                        }
                    }
                } else if (search_query.startsWith("molecule_id=")) {
                    // Molecules are matched by molecule_id, not by _id as in the other two
                    // branches.
                    int molecule_id = Integer.parseInt(search_query.replace("molecule_id=", ""));
                    for (final Molecule item : drugForm.molecules) {
                        if (item.molecule_id == molecule_id) {
                            final Integer id = item.molecule_id;
                            final String name = item.molecule_ru;
                            // The string id becomes showMolecule's subtitle, which is also its tag
                            // key ("molecule_" + subtitle).
                            final String subtitle = item.molecule_str_id;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showMolecule(id, name, subtitle);
                                }
                            }, 300);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onAtcSearchOpened() {
            showAtcSearch();
        }

        @Override
        public void onFtgSelected(int ftg_id, final String name) {
            // ftg_id is effectively final, so the runnable can capture it without a copy.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFtgItem(ftg_id, name);
                }
            }, 300);
        }
    };

    public SearchStackLayout(BaseActivity context, SearchPanelListener listener) {
        // initViews must run before anything else, because it creates stack, which every later
        // step uses.
        super(context);

        initViews();
        this.listener = listener;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        // Added after stack, so it sits above it. It fills the parent and starts empty until a
        // sheet opens.
        slideContainer = new com.google.android.material.internal.ScrimInsetsFrameLayout(getContext());
        slideContainer.setFitsSystemWindows(true);
        slideContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(slideContainer);

        // On an empty stack this only resets the stack's layout params.
        layoutChildren();
        // Replaces the field's initial true with the value of AdConfig.shouldShowAds().
        premium = AdConfig.shouldShowAds();
    }

    private void openUrl(String url) {
        // открываем сайт
        try {
            // Uri.parse does no validation. If no app can handle the intent, startActivity throws,
            // and the empty catch leaves the screen unchanged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Pops the topmost screen. The stack must hold at least one child, which handleBack checks
     * first. A DrugFormView2 on top gets the back press first through closeForm; when that
     * returns true, nothing is removed.
     */
    private void popTopChild() {
        // Tagged "lifetime" rather than TAG.
        Log.d("lifetime", "lifetime removeLastChild");
        if ((stack.getChildAt(stack.getChildCount() - 1) instanceof DrugFormView2)) {
            if (((DrugFormView2) stack.getChildAt(stack.getChildCount() - 1)).closeForm()) {
                return;
            }
        }
        // Observers and subscriptions are released only when the slide-out animation ends, so the
        // view keeps its content while it moves off screen. The end removes the screen that slid
        // out, not whatever is on top by then.
        final View top = stack.getChildAt(stack.getChildCount() - 1);
        AnimationUtils.slideOut(top, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View child = top;
                if (child instanceof DrugPageView) {
                    ((DrugPageView) child).unregisterObserver();
                } else
                    if (child instanceof DrugFormView2) {
                        ((DrugFormView2) child).unsubscribe();
                    }

                stack.removeView(child);
                super.onAnimationEnd(animation);
                // After removal, the screen that is now on top is refreshed according to its type.
                // If the stack has become empty, getChildAt(-1) returns null, every instanceof
                // test fails, and nothing runs.
                if (stack.getChildAt(stack.getChildCount() - 1) instanceof DrugFormView) {
                    ((DrugFormView) stack.getChildAt(stack.getChildCount() - 1)).removeDelayedAdItem();
                } else
                    if (stack.getChildAt(stack.getChildCount() - 1) instanceof MoleculeCardView) {
                        ((MoleculeCardView) stack.getChildAt(stack.getChildCount() - 1)).refresh();
                    } else
                        if (stack.getChildAt(stack.getChildCount() - 1) instanceof DrugFormView2) {
                            ((DrugFormView2) stack.getChildAt(stack.getChildCount() - 1)).updatePremiumVisibility();
                        }
            }
        });
    }

    /**
     * The old search screen is looked up before the new one is added; otherwise findViewWithTag
     * could return the new view.
     */
    private void showAtcSearch() {
        final View v = stack.findViewWithTag("atc_search");
        // Inflated with a null root, so its layout params come only from the lines below.
        final ATCSearchView view = (ATCSearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_atc_search, null);
        view.setTag("atc_search");
        view.setListener(searchListener);
        ViewGroup.MarginLayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the four inflated search screens get this 24 dp top margin; the screens built in
        // code fill the stack with no margin.
        layoutParams.topMargin += Dimens.dp(24);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        // The first screen appears in place. Later screens start Dimens.slideOffset to the side
        // and slide over the screen below.
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        // The old instance stays under the new one for 200 ms, so the slide-in covers it before it
        // disappears from the stack.
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    private void showFtgSearch() {
        // Same lookup, push and delayed replace as showAtcSearch, under the tag "ftg_search".
        final View v = stack.findViewWithTag("ftg_search");
        FtgSearchView view = (FtgSearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_ftg_search, null);
        view.setTag("ftg_search");
        view.setListener(searchListener);
        ViewGroup.MarginLayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin += Dimens.dp(24);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    private void showHomeopathySearch() {
        // Same pattern under the tag "homeopathy_search". This screen gets searchListener, not
        // homeopathyListener.
        final View v = stack.findViewWithTag("homeopathy_search");
        HomeopathySearchView view = (HomeopathySearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_homeopathy_search, null);
        view.setTag("homeopathy_search");
        view.setListener(searchListener);
        ViewGroup.MarginLayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin += Dimens.dp(24);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    private void showMkb10Search() {
        // Same pattern under the tag "mkb10_search", with the MKB-10 2017 layout.
        final View v = stack.findViewWithTag("mkb10_search");
        Mkb102017SearchView view = (Mkb102017SearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_mkb_10_2017_search, null);
        view.setTag("mkb10_search");
        view.setListener(searchListener);
        ViewGroup.MarginLayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin += Dimens.dp(24);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    private void showAtcItem(Integer id, String name, String atc) {
        // The tag is built from the Integer id, so the same id reuses the tag and replaces the
        // older group screen; a null id gives "atc_null".
        final View v = stack.findViewWithTag("atc_" + id);
        AtcGroupView view = new AtcGroupView(getContext(), id, name, atc, searchListener);
        view.setTag("atc_" + id);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Runs from the constructor, refreshLayout and updateChildren. It resets the stack to full
     * size and then gives every screen, not only the top one, the refresh its type needs. Each
     * view gets at most one action, chosen by the first matching instanceof test.
     */
    private void layoutChildren() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = 0;
        stack.setLayoutParams(layoutParams);

        for (int i = 0; i < stack.getChildCount(); i++) {
            if (stack.getChildAt(i) instanceof DrugFormView) {
                ((DrugFormView) stack.getChildAt(i)).removeDelayedAdItem();
            } else
                if (stack.getChildAt(i) instanceof MoleculeCardView) {
                    ((MoleculeCardView) stack.getChildAt(i)).refresh();
                } else
                    if (stack.getChildAt(i) instanceof MoleculeInfoView) {
                        ((MoleculeInfoView) stack.getChildAt(i)).refreshAll();
                    } else
                        if (stack.getChildAt(i) instanceof AtcGroupView) {
                            ((AtcGroupView) stack.getChildAt(i)).refreshAfterDelay();
                        } else
                            if (stack.getChildAt(i) instanceof DrugFormView2) {
                                ((DrugFormView2) stack.getChildAt(i)).updatePremiumVisibility();
                            }
        }
    }

    /**
     * Opens a bottom sheet for choosing the bookmark groups of a drug, preloaded with its groups
     * from backgroundSync. slideContent stays non-null while the sheet is up, and handleBack tests
     * exactly that.
     */
    private void showBookmarkGroups(final Drug drug) {
        // Drops any previous sheet so only one BottomSheetView exists in the layer.
        slideContainer.removeAllViews();
        // Preloads the drug's current groups from backgroundSync; App.instanceRef.get() must not
        // be null here.
        slideContent = new SearchRowView(getContext(), drug, App.instanceRef.get().backgroundSync.getDrugBookmarkGroups(drug),
                new SearchRowView.SheetHost() {
                });

        slideView = new BottomSheetView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slideView.setLayoutParams(params);
        slideContainer.addView(slideView);
        slideView.setListener(new BottomSheetView.SheetListener() {
            @Override
            public void onCancel() {
                slideContent = null;
            }

            @Override
            public void onChildHidden(BottomSheetView.SheetChild child) {
                // The selection is saved for the drug of the top screen, not for the drug the
                // sheet was opened with. The top screen is updated and the groups are stored only
                // when it is a DrugFormView2 or a DrugDetailView2; in every case slideContent is
                // cleared.
                if (stack.getChildAt(stack.getChildCount() - 1) instanceof DrugFormView2) {
                    ((DrugFormView2) stack.getChildAt(stack.getChildCount() - 1)).updateBookmarks(((SearchRowView) child).getSelectedGroups());
                    Drug selectedDrug = ((DrugFormView2) stack.getChildAt(stack.getChildCount() - 1)).getDrug();
                    HashSet<String> bookmarkGroups = ((SearchRowView) child).getSelectedGroups();
                    App.instanceRef.get().backgroundSync.setDrugBookmarksGroups(selectedDrug, bookmarkGroups);
                } else if (stack.getChildAt(stack.getChildCount() - 1) instanceof DrugDetailView2) {
                    ((DrugDetailView2) stack.getChildAt(stack.getChildCount() - 1)).updateBookmarkVisibility(((SearchRowView) child).getSelectedGroups());
                    Drug selectedDrug = ((DrugDetailView2) stack.getChildAt(stack.getChildCount() - 1)).getDrug();
                    HashSet<String> bookmarkGroups = ((SearchRowView) child).getSelectedGroups();
                    App.instanceRef.get().backgroundSync.setDrugBookmarksGroups(selectedDrug, bookmarkGroups);
                }
                slideContent = null;
            }
        });

        slideView.setOnSlideListener(new BottomSheetView.SlideListener() {
            @Override
            public void onStateChanged(int state) {
                // Stores the sheet's latest reported state in sheetState.
                sheetState = state;
            }

            @Override
            public void onSlide(float slideOffset) {
                // Offset 0 is the collapsed position, where these sheets open, not hidden: the
                // sheet tells its child and hides itself at STATE_HIDDEN (BottomSheetView).
            }
        });
        slideView.setChild(slideContent);
        // setChild and setViewClickable come after both listeners are set, so events from showing
        // the child reach them.
        slideView.setViewClickable(true);
    }

    /**
     * Last sheet state reported by the bookmark groups sheet; -1 until the first change.
     */
    private int sheetState = -1;

    /**
     * The title argument becomes the url passed to showMessage; the fixed subscription text is the
     * title.
     */
    private void showPremiumMessage(String title) {
        showMessage(title,
                "Данная информация доступна по подписке.");
    }

    /**
     * Hides the sheet and drops the reference. The no-thanks analytics event is logged on every
     * dismiss through back, whichever sheet was open, and slideContent is cleared even when
     * slideView was already null.
     */
    private void dismissSlide() {
        if (slideView != null) {
            slideView.hideSheet();
            slideView = null;
        }
        AnalyticsLogger2.logNoThanks();
        slideContent = null;
    }

    private void initViews() {
        // Both the root and stack request system-window fitting, so their padding follows the
        // window insets.
        setFitsSystemWindows(true);
        stack = new com.google.android.material.internal.ScrimInsetsFrameLayout(getContext());
        stack.setFitsSystemWindows(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stack.setLayoutParams(params);
        addView(stack);
    }

    /**
     * Returns true when the back press was used. An open sheet always takes priority over the
     * screen stack. popTopChild may leave the stack unchanged when a DrugFormView2 handles the
     * press, but true is still returned.
     */
    public boolean handleBack() {
        if (slideContent != null) {
            dismissSlide();
            return true;
        } else
            if (stack.getChildCount() > 0) {
                popTopChild();
                return true;
            } else {
                return false;
            }
    }

    /**
     * These lifecycle hooks have no work here; callers can invoke them freely.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * refreshLayout and updateChildren both just rerun layoutChildren.
     */
    public void refreshLayout() {
        layoutChildren();
    }

    public void updateChildren() {
        layoutChildren();
    }

    /**
     * Shows the reference info sheet. Unlike showBookmarkGroups, hiding it saves nothing; it only
     * clears slideContent.
     */
    public void showReferenceInfo() {
        slideContainer.removeAllViews();
        slideContent = new ReferenceInfoView(getContext());

        slideView = new BottomSheetView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slideView.setLayoutParams(params);
        slideContainer.addView(slideView);
        slideView.setListener(new BottomSheetView.SheetListener() {
            @Override
            public void onCancel() {
                slideContent = null;
            }

            @Override
            public void onChildHidden(BottomSheetView.SheetChild child) {
                slideContent = null;
            }
        });

        // Slide events are ignored here, so sheetState keeps the last state from a bookmark sheet.
        slideView.setOnSlideListener(new BottomSheetView.SlideListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onSlide(float slideOffset) {
            }
        });
        slideView.setChild(slideContent);
        slideView.setViewClickable(true);
    }

    public void showFeedback(String drug) {
        // One feedback screen per tag: a new call replaces the earlier one after 200 ms.
        final View v = stack.findViewWithTag("send_feedback");
        FeedbackView view = new FeedbackView(getContext(), searchListener);
        view.setTag("send_feedback");
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        // The text is set before the view enters the stack, so it is present when the slide-in
        // starts.
        view.setText(drug);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showMessage(String url, String title) {
        // Only url reaches the host, with an empty title; listener must be non-null.
        listener.onOpenUrl(url, "");
    }

    /**
     * DrugPageView observers and DrugFormView2 subscriptions are released before the views are
     * removed, because removeAllViews does not call unregisterObserver or unsubscribe.
     */
    public void clearStack() {
        for (int i = 0; i < stack.getChildCount(); i++) {
            View child = stack.getChildAt(i);
            if (child instanceof DrugPageView) {
                ((DrugPageView) child).unregisterObserver();
            } else if (child instanceof DrugFormView2) {
                ((DrugFormView2) child).unsubscribe();
            }
        }
        stack.removeAllViews();
    }

    public void refreshFeedback() {
        // Saves the draft of every feedback screen in the stack, not only the top one.
        for (int i = 0; i < stack.getChildCount(); i++) {
            if (stack.getChildAt(i) instanceof FeedbackView) {
                ((FeedbackView) stack.getChildAt(i)).saveDraft();
            }
        }
    }

    public void showAtcDetail(int id, String atc, String name, String subtitle) {
        // Keyed by the ATC code string; a DrugListView and an AtcGroupView whose keys produce the
        // same tag would replace each other.
        final View v = stack.findViewWithTag("atc_" + atc);
        DrugListView view = new DrugListView(getContext(), id, atc, name, subtitle, searchListener);
        view.setTag("atc_" + atc);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showDrug(int id, String name) {
        // Drug screens are keyed by the drug's string name, so opening the same drug again
        // replaces its screen.
        final View v = stack.findViewWithTag("drug_" + name);
        // The old screen stops its subscription before the new one is built, so it does not update
        // while it is being covered.
        if (v instanceof DrugFormView2) {
            ((DrugFormView2) v).unsubscribe();
        }

        DrugFormView2 view = new DrugFormView2(getContext(), id, name, false, searchListener);
        view.setTag("drug_" + name);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                    // Called again after removal, so the old view is unsubscribed even if it was
                    // not a DrugFormView2 when first checked.
                    if (v instanceof DrugFormView2) {
                        ((DrugFormView2) v).unsubscribe();
                    }
                }
            }, 200);
        }
    }

    public void showFtgItem(int id, String name) {
        // FTG group screens are keyed by numeric id and shown as MoleculeInfoView.
        View v = stack.findViewWithTag("ftg_" + id);
        MoleculeInfoView view = new MoleculeInfoView(getContext(), id, name, searchListener);
        view.setTag("ftg_" + id);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showFtgView(boolean expandedBookmarks) {
        // Only one list view under the tag "ftg_view" stays in the stack; a repeat call replaces
        // it.
        View v = stack.findViewWithTag("ftg_view");
        DrugsListView view = new DrugsListView(getContext(), false, searchListener);
        view.setTag("ftg_view");
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showHomeopathy(boolean value) {
        View v = stack.findViewWithTag("homeopathy");
        // Uses homeopathyListener, so its search, ads and close actions go through the callbacks
        // at the top of the class.
        DrugSearchView view = new DrugSearchView(getContext(), false, homeopathyListener);
        view.setTag("homeopathy");
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showMkb10Item(int id, String name, String text, String atc, boolean useBackground) {
        // Keyed by the MKB-10 code passed as name, matching the tag used by onMkb10Opened.
        View v = stack.findViewWithTag("mkb10_" + name);
        DrugListView2 view = new DrugListView2(getContext(), id, name, text, atc, false, searchListener);
        view.setTag("mkb10_" + name);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public void showMolecule(int id, String name, String subtitle) {
        // Keyed by subtitle (the molecule's string id from onFormLinkClicked), not by the numeric
        // id.
        View v = stack.findViewWithTag("molecule_" + subtitle);
        MoleculeCardView view = new MoleculeCardView(getContext(), id, name, subtitle, false, searchListener);
        view.setTag("molecule_" + subtitle);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        stack.addView(view);
        if (stack.getChildCount() > 1) {
            view.setTranslationX(Dimens.slideOffset);
            AnimationUtils.slideIn(view, null);
        }
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stack.removeView(v);
                }
            }, 200);
        }
    }

    public int getInfoChildCount() {
        // Counts only screens; sheets live in slideContainer and are not included. With 0 and no
        // open sheet, handleBack returns false.
        return stack.getChildCount();
    }

    /**
     * Host contract. onOpenUrl receives real urls as well as section names, premium keys and
     * search queries, and onClose is expected to close the whole panel.
     */
    public interface SearchPanelListener {
        void onClose();

        void onItemSelected(SearchItem searchItem);

        void onOpenUrl(String url, String title);
    }
}
