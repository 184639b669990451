/*
 * Drives MainActivity from its first start. It covers onboarding and the hello role choice, the
 * four bottom tabs, search and its history, and the all-drugs list with its review prompt and fast
 * scroller. It also covers search result ordering, the settings page, and a launch straight into a
 * drug where back unwinds every layer. Private activity fields are read by reflection through
 * field, and the current page is the last child of the results panel's first child. A test must
 * set activity, usually through startHome, before any helper reads it.
 */
package ru.telrira.drugs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.drugdetail.*;
import app.lanrero.BottomSheetView;
import app.lanrero.FeedbackView;
import app.notify.AppSettings;
import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.*;

/** Issue 7, jobs 1, 2, 8, 9: the main screen driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Screens.reset();
    }

    /**
     * Looks only at the given class, not its superclasses; setAccessible lets private fields be
     * read.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The cast is unchecked, so a wrong T fails at the caller's assignment; a missing field fails
     * here as an AssertionError.
     */
    private <T> T field(String name) {
        try {
            return (T) field(MainActivity.class, name).get(activity);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MainBottomBarLayout content() {
        return field("contentView");
    }

    private SearchStackLayout results() {
        return field("resultsView");
    }

    /** The page on top of the results panel. */
    private View top() {
        // When the stack is empty, getChildAt(-1) returns null, which the launch test relies on.
        ViewGroup stack = (ViewGroup) results().getChildAt(0);
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static void click(View v) {
        v.performClick();
        Screens.idle(400);
    }

    private void back() {
        activity.onBackPressed();
        Screens.idle(400);
    }

    private static TextView label(View root, String text) {
        // Needs an exact, whole-text match and returns the first match in tree order.
        for (TextView t : Screens.find(root, TextView.class)) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no " + text);
    }

    private static View row(View root, String text) {
        // Assumes the label's direct parent is the clickable row.
        return (View) label(root, text).getParent();
    }

    private static List<View> rows(RecyclerView list, String title) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are checked, so rows scrolled off screen are not found.
            TextView t = list.getChildAt(i).findViewById(R.id.title_view);
            if (t != null && title.contentEquals(t.getText())) out.add(list.getChildAt(i));
        }
        return out;
    }

    private RecyclerView searchList() {
        return Screens.find(content().getSearchView(), RecyclerView.class).get(0);
    }

    private void startHome() {
        activity = Screens.start();
        home();
    }

    /** Past the first-start overlays: onboarding (on top), then hello with a role. */
    private void home() {
        // Clicks through every onboarding overlay found, then checks pharmacy_worker so the hello
        // button can close hello.
        for (OnBoardingView o : Screens.find(content(), OnBoardingView.class)) click(o.findViewById(R.id.button));
        HelloView hello = Screens.find(content(), HelloView.class).get(0);
        ((RadioButton) hello.findViewById(R.id.pharmacy_worker)).setChecked(true);
        click(hello.findViewById(R.id.button));
    }

    @Test
    public void firstStartHelloRoleOnboardingThenFourTabs() throws Exception {
        activity = Screens.start();
        OnBoardingView onboarding = Screens.find(content(), OnBoardingView.class).get(0);
        click(onboarding.findViewById(R.id.button));
        assertFalse(onboarding.isAttachedToWindow());
        HelloView hello = Screens.find(content(), HelloView.class).get(0);
        click(hello.findViewById(R.id.button)); // no role chosen: a dialog, and hello stays
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Still a first launch, because no role was chosen.
        assertTrue(AppSettings.isFirstLaunch());

        home();
        assertTrue(Screens.find(content(), HelloView.class).isEmpty());
        assertFalse(AppSettings.isFirstLaunch());
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "firebase-stub/analytics.log").toPath()), "UTF-8");
        // (?s) lets .* cross lines, while [^\n]* keeps type=Pharmacy worker on the same line as
        // the user_type event.
        assertTrue(log, log.matches("(?s).* user_type \\{[^\\n]*type=Pharmacy worker}.*"));

        // Lite edition: the bar and MainActivity agree on four tabs; each tab shows its own page.
        assertEquals(4, Screens.find((View) content().getShowSearchImageView().getParent(), ImageView.class).size());
        View[][] tabs = {{content().getShowRecentImageView(), content().getHomeView()},
                {content().getShowBookmarksImageView(), content().getBookmarksView()},
                {content().getShowSettingsImageView(), content().getSettingsView()},
                {content().getShowSearchImageView(), content().getSearchView()}};
        for (View[] tab : tabs) {
            click(tab[0]);
            // After each tab click only that tab's page is shown, and the reference-books page
            // never is.
            for (View[] other : tabs) assertEquals(other == tab, other[1].isShown());
            assertFalse(content().getReferenceBooksView().isShown());
        }
    }

    @Test
    public void searchTypedWordListsDrugAndMoleculeNotFoundAsksFeedbackHistoryClears() {
        startHome();
        View search = content().getSearchView();
        // Opens the drug search from its row before typing.
        click(row(search, activity.getString(R.string.search_drugs)));
        EditText input = Screens.find(search, EditText.class).get(0);
        input.setText("целапрофен");
        RecyclerView list = searchList();
        // Two rows are titled Целапрофен: the drug and its molecule.
        Screens.waitFor(() -> rows(list, "Целапрофен").size() == 2);
        List<Class<?>> opened = new ArrayList<>(); // the drug and its molecule, each its own page
        for (View hit : rows(list, "Целапрофен")) {
            click(hit.findViewById(R.id.clickable_view));
            opened.add(top().getClass());
            // Goes back after each hit, so the next hit is clicked from the list again.
            back();
        }
        assertEquals(Arrays.asList(DrugFormView2.class, MoleculeCardView.class), opened);

        input.setText("зупрекс");
        // An unknown word shows the ask button, which opens feedback with the query prefilled in
        // its second EditText.
        View ask = search.findViewById(R.id.ask_button);
        Screens.waitFor(ask::isShown);
        click(ask);
        FeedbackView feedback = (FeedbackView) top();
        assertEquals("'зупрекс' не найден. Почему?", Screens.find(feedback, EditText.class).get(1).getText().toString());
        back();

        input.setText(""); // history; a row searches again; the menu clears it
        // An empty query turns the list into history rows, so the first child becomes a
        // HistoryItemView.
        Screens.waitFor(() -> list.getChildAt(0) instanceof HistoryItemView);
        HistoryItemView first = (HistoryItemView) list.getChildAt(0);
        assertEquals("целапрофен", first.getTitleView().getLayout().getText().toString());
        // Clicking the history row reruns its search, which Целапрофен-Нова appearing shows.
        click(first);
        Screens.waitFor(() -> !rows(list, "Целапрофен-Нова").isEmpty());
        input.setText("");
        Screens.find(search, Toolbar.class).get(0).getMenu().performIdentifierAction(R.id.clear_search_history, 0);
        // After clearing the history the list is empty and the placeholder is shown.
        Screens.waitFor(() -> list.getChildCount() == 0);
        TextView placeholder = label(search, activity.getString(R.string.search_description));
        Screens.waitFor(placeholder::isShown);
        click(label(search, activity.getString(R.string.cancel))); // back to all drugs, with no placeholder over them
        // More than 120 items means the full drug list is back.
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 120);
        assertFalse(placeholder.isShown());
    }

    private static void touch(RecyclerView list, int action, float x, float y, long t) {
        // Every event shares downTime 0 with no meta state; only the event time changes between
        // calls.
        MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // The 50 ms idle after each event lets the list and its scroller react.
        Screens.idle(50);
    }

    @Test
    public void allDrugsListReviewPromptAndFastScroller() {
        startHome();
        RecyclerView list = searchList();
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 120);
        ((RatingBar) list.getChildAt(0).findViewById(R.id.ratingBar)).setRating(5); // the review prompt heads it
        // A five-star rating on the prompt that heads the list leads to play_yes_button, which
        // opens this package's store page.
        Screens.idle(400);
        click(list.getChildAt(0).findViewById(R.id.play_yes_button));
        assertEquals("market://details?id=ru.telrira.drugs.lite", shadowOf(activity).getNextStartedActivity().getDataString());

        // A slow drag shows the fast scroller; its thumb pulled to the bottom shows the list's end.
        float x = list.getWidth() / 2f;
        // Down at y 300, then moves to 250 and 200 a second apart, then up at 3 s; the event times
        // are passed explicitly.
        touch(list, MotionEvent.ACTION_DOWN, x, 300, 0);
        touch(list, MotionEvent.ACTION_MOVE, x, 250, 1000);
        touch(list, MotionEvent.ACTION_MOVE, x, 200, 2000);
        touch(list, MotionEvent.ACTION_UP, x, 200, 3000);
        int thumb = activity.getResources().getDimensionPixelSize(R.dimen.fastscroll_thumb_height);
        // The thumb's centre is the top padding plus half the thumb plus the scroll fraction times
        // the track; for example, with padding 0, a 48 px thumb, a 1000 px list and half the
        // scroll range used, y = 24 + 0.5 × 952 = 500.
        float y = list.getPaddingTop() + thumb / 2f + list.computeVerticalScrollOffset()
                * (list.getHeight() - list.getPaddingTop() - thumb) / (float) (list.computeVerticalScrollRange() - list.computeVerticalScrollExtent());
        // Two pixels in from the right edge, on the thumb's column.
        float edge = list.getWidth() - 2;
        touch(list, MotionEvent.ACTION_DOWN, edge, y, 3100);
        // Dragging to the list's full height pulls the thumb to the bottom.
        touch(list, MotionEvent.ACTION_MOVE, edge, list.getHeight(), 3200);
        touch(list, MotionEvent.ACTION_UP, edge, list.getHeight(), 3300);
        Screens.idle(400);
        // The last adapter position must then be visible.
        assertEquals(list.getAdapter().getItemCount() - 1,
                ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void aReviewGivenInSettingsHidesTheListPromptScrolledBackTo() {
        startHome();
        RecyclerView list = searchList();
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 120);
        // Scrolls to the end first, so the prompt row is off screen while the review is given in
        // settings.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Screens.idle(400);
        click(content().getShowSettingsImageView());
        Review review = Screens.find(content().getSettingsView(), Review.class).get(0);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(5);
        Screens.idle(400);
        click(review.findViewById(R.id.play_yes_button));
        click(content().getShowSearchImageView());
        list.scrollToPosition(0);
        Screens.idle(400);
        // Scrolled back to the top, the first row's content is no longer shown, because a review
        // was given.
        assertFalse(list.getChildAt(0).findViewById(R.id.content).isShown());
    }

    private static SearchItem item(int type, String title) {
        SearchItem item = new SearchItem();
        item.objectType = type;
        item.title = title;
        return item;
    }

    @Test
    public void searchResultsSortDrugsAndMoleculesFirstByTitleAndNoItemsShowNotFound() {
        startHome();
        ru.telrira.drugs.view.SearchView search = content().getSearchView();
        SearchResult result = new SearchResult(); // as the data thread's answer reaches it through MainActivity
        result.items = new ArrayList<>(Arrays.asList(item(1, "Целадор"), item(3, "Бизо"), item(2, "Абу")));
        search.setSearchResult(result);
        // setSearchResult reorders result.items in place: types 1 and 2 come before 3 and are
        // sorted by title, so Абу (type 2) precedes Целадор (type 1) and Бизо (type 3) comes last.
        assertEquals(Arrays.asList("Абу", "Целадор", "Бизо"), Arrays.asList(result.items.get(0).title, result.items.get(1).title, result.items.get(2).title));
        result = new SearchResult();
        // Null items count as no results and bring up the ask button.
        result.items = null;
        search.setSearchResult(result);
        Screens.idle(100);
        assertTrue(search.findViewById(R.id.ask_button).isShown());
    }

    @Test
    public void settingsTextSizeDarkThemeShareTelegramReviewFeedback() {
        startHome();
        click(content().getShowSettingsImageView());
        SettingsView settings = content().getSettingsView();
        click(row(settings, activity.getString(R.string.messages_text_size)));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks 20 in the text-size dialog and confirms it with the positive button.
        Screens.find(picker.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(20);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        click(content().getShowSearchImageView());
        RecyclerView list = searchList();
        Screens.waitFor(() -> list.getChildCount() > 3);
        // After picking 20, the third row's title is expected at 22 sp, compared in pixels through
        // the display metrics within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics()),
                ((TextView) list.getChildAt(2).findViewById(R.id.title_view)).getTextSize(), 0.01f);

        click(content().getShowSettingsImageView());
        TextView label = label(settings, activity.getString(R.string.dark_theme));
        int light = label.getCurrentTextColor();
        // The first Switch in settings turns on the dark theme.
        click(Screens.find(settings, Switch.class).get(0));
        // The content background must equal ThemeResolver.panelColorFor(2), and the
        // light-status-bar flag must be cleared.
        assertEquals(ThemeResolver.panelColorFor(2), ((ColorDrawable) content().getBackground()).getColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertNotEquals(light, label.getCurrentTextColor());

        click(row(settings, "Рассказать другу"));
        // Sharing goes through a chooser whose inner intent's text carries this package's store
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("details?id=ru.telrira.drugs.lite"));

        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.telegram.messenger";
        app.activityInfo.name = "Main";
        // Registers an app that resolves the channel link, so the row can start its VIEW intent;
        // the started intent's data must be that link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(telegram, app);
        click(row(settings, "Наш Телеграм-канал"));
        assertEquals(telegram.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Review review = Screens.find(settings, Review.class).get(0);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(5);
        Screens.idle(400);
        click(review.findViewById(R.id.play_yes_button));
        assertEquals("market://details?id=ru.telrira.drugs.lite", shadowOf(activity).getNextStartedActivity().getDataString());

        click(row(settings, activity.getString(R.string.send_feedback)));
        // Feedback opens as the top results page, with the same panel colour the switch set.
        FeedbackView feedback = (FeedbackView) top();
        assertTrue(feedback.isShown());
        assertEquals(ThemeResolver.panelColorFor(2), ((ColorDrawable) feedback.getBackground()).getColor());
    }

    @Test
    public void aStartInDarkThemeClearsTheLightStatusBar() {
        startHome();
        click(content().getShowSettingsImageView());
        click(Screens.find(content().getSettingsView(), Switch.class).get(0));
        // A new start reads the saved theme, so the panel colour and the status bar flag hold from
        // the first frame.
        activity = Screens.start();
        assertEquals(ThemeResolver.panelColorFor(2), ((ColorDrawable) content().getBackground()).getColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void launchWithDrugIdOpensItAndBackUnwindsOverlaySheetFormAndPage() {
        Screens.connectivityChanged();
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("drug_id", "d_celaprofen")).setup();
        activity = run.get();
        Screens.idle(400);
        DrugFormView2 page = (DrugFormView2) top();
        // getDrug is null until the drug has loaded.
        Screens.waitFor(() -> page.getDrug() != null);
        assertEquals("Целапрофен", page.getDrug().nameRu);
        RecyclerView forms = Screens.find(page, RecyclerView.class).get(0);
        // Waits until the forms list has laid out its ContentView rows.
        Screens.waitFor(() -> !Screens.find(forms, ContentView.class).isEmpty());

        click(Screens.find(forms, ClickableTitleView.class).get(0)); // "remove ads": subscriptions overlay
        assertEquals(1, Screens.find(content(), SubscriptionsView.class).size());
        back();
        assertTrue(Screens.find(content(), SubscriptionsView.class).isEmpty());
        // Back removed only the overlay, and the drug page stays on top.
        assertSame(page, top());

        click(Screens.find(forms, ContentView.class).get(0)); // a form, then its bookmark sheet
        BookmarkToolbar form = Screens.find(page, BookmarkToolbar.class).get(0);
        ArrayList<View> add = new ArrayList<>();
        // The add button is found by its content description through findViewsWithText.
        form.findViewsWithText(add, activity.getString(R.string.add_to_bookmarks), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(add.get(0));
        // The sheet lives under the results panel but outside the page stack that top() reads.
        BottomSheetView sheet = Screens.find(results(), BottomSheetView.class).get(0);
        assertTrue(sheet.isShown());
        // Each back press removes one layer, in this order: the sheet, then the form, then the
        // page; once the stack is empty top() is null.
        back();
        assertFalse(sheet.isShown());
        assertTrue(form.isAttachedToWindow());
        back();
        assertFalse(form.isAttachedToWindow());
        assertSame(page, top());
        back();
        assertNull(top());
        View search = content().getSearchView();
        run.pause().stop().destroy(); // the search tab goes with its activity and takes no more data callbacks
        assertFalse(Screens.listens(search));
    }
}
