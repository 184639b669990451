/*
 * Drives MainActivity under Robolectric the way a user would. A test searches for a drug, opens
 * its page, then its forms, its molecule and its ATC and pharmacological group pages, and checks
 * the text each page shows. It also checks that a closed page stops listening. start reads the
 * activity's private contentView and resultsView by reflection, and every page is then reached
 * through top(), the last child of the results stack. So each test must call start, directly or
 * through openDrug, before any helper that reads stack. Waiting goes through Screens.waitFor and
 * Screens.idle.
 */
package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import app.drugdetail.BookmarkToolbar;
import app.drugdetail.AtcGroupView;
import app.drugdetail.DrugFormView2;
import app.drugdetail.MainBottomBarLayout;
import app.drugdetail.MoleculeCardView;
import app.drugdetail.MoleculeInfoView;
import app.lanrero.SearchRowView;
import ru.telrira.drugs.lite.R;

/** Drug, form, molecule and reference-book pages, from MainActivity; a tall screen lays out whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DrugScreensTest {

    /**
     * Set by start and null before it, so top(), content and the search helpers fail if a test
     * calls them first.
     */
    private MainActivity activity;
    private MainBottomBarLayout content;
    /**
     * The first child of resultsView; its children are the pushed pages, the last one on top, and
     * sheets in later siblings are never returned by top().
     */
    private ViewGroup stack;

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the next test starts from the
        // reset state of Screens.
        Screens.reset();
    }

    @Test
    public void drugPageShowsFormsPriceAndBookmarkSheet() throws Exception {
        DrugFormView2 page = openDrug();
        // see treats each string as a run of lines that must appear together and in that order in
        // the page's shown text: here the name, the price range, and each form followed by its
        // dosages.
        see("Целапрофен\nСтоимость: 120 - 340 руб.\nтаблетки, покрытые пленочной оболочкой\n200 мг; 400 мг\nсуспензия для приема внутрь\n100 мг/5 мл");
        bookmarkButton(page).performClick();
        // Gives the sheet time to open; it is then searched for under the decor view because
        // sheets do not sit inside the page.
        Screens.idle(400);
        // The test expects the bookmark sheet to bring exactly one SearchRowView into the window.
        assertEquals(1, Screens.find(activity.getWindow().getDecorView(), SearchRowView.class).size());
    }

    @Test
    public void formPageShowsItsDataAndLinksOpenMoleculeAndAnalog() throws Exception {
        DrugFormView2 page = openDrug();
        BookmarkToolbar form = openForm(page, "таблетки");
        // see only counts shown views, so the production section is opened first to make the
        // registration line visible.
        Screens.tap(form, "Производство");
        see("Референтный", "Активное вещество\nЦелапрофен\nCelaprofen", "АТХ\nM01AX Прочие нестероидные средства",
                "Нестероидные противовоспалительные средства", "ЛП-009101\nР/У: ООО Лесфарм (Россия)", "Аналоги\nЦеладор", "Целапрофен-Нова");
        // bookmarkButton throws NoSuchElementException unless the form toolbar has the button as a
        // direct child.
        assertTrue(bookmarkButton(form).isShown());
        Screens.tap(form, "Целапрофен\nCelaprofen");
        // Waits until a molecule card is on top and filled with its drugs, Целадор among them.
        Screens.waitFor(() -> top() instanceof MoleculeCardView && texts(top()).contains("Целадор"));
        View card = top();
        // Back pops the card, and the 600 ms idle lets it finish sliding out before the listens
        // check.
        activity.onBackPressed();
        Screens.idle(600);
        assertFalse(Screens.listens(card));
        // The form lies under the closed card and is still on the page, so its analog link can be
        // tapped.
        Screens.tap(form, "Целадор");
        opened("d_celador");
    }

    @Test
    public void moleculePageFromSearchHitAndRecentRow() throws Exception {
        start();
        search(content.getSearchView(), "целапрофен");
        // Search rows carry a type label; here the row typed as an active substance is tapped, not
        // the drug row that openDrug taps.
        hit(content.getSearchView(), "Целапрофен", "Активное вещество");
        see("Целадор\n180 - 260 руб.\nЦелапрофен\n120 - 340 руб.\nЦелапрофен-Нова", "Тиамерол, Целапрофен");
        // Kept so the wait below can tell the second molecule card from this one.
        View first = top();
        content.getShowRecentImageView().performClick();
        Screens.tap(content.getHomeView(), "Целапрофен");
        // Waits until a different card is on top, is a molecule card, and has its drug list
        // filled.
        Screens.waitFor(() -> top() != first && top() instanceof MoleculeCardView && texts(top()).contains("Целапрофен-Нова"));
        Screens.tap(top(), "Целапрофен-Нова");
        opened("d_celaprofen_nova");
    }

    @Test
    public void atcGroupFromAFormLinkShowsAllDrugsAndByFormAndOpensADrug() throws Exception {
        Screens.tap(openForm(openDrug(), "таблетки"), "M01AX Прочие нестероидные средства");
        Screens.waitFor(() -> top() instanceof AtcGroupView);
        View group = top();
        // Both tabs fill: all drugs, and the drugs by form.
        see("Целадор\n180 - 260 руб.", "суспензия для приема внутрь\nтаблетки, покрытые пленочной оболочкой");
        Screens.tap(top(), "Целадор");
        opened("d_celador");
        // Back twice before the slide-out moves: only the drug page goes; then back closes the group, which stops listening.
        activity.onBackPressed();
        activity.onBackPressed();
        Screens.idle(600);
        // The group is still on top, which shows that the second back press did not close it.
        assertSame(group, top());
        activity.onBackPressed();
        Screens.idle(600);
        assertFalse(Screens.listens(group));
    }

    @Test
    public void pharmGroupFromAFormLinkShowsItsDrugsByMoleculeAndOpensADrug() throws Exception {
        BookmarkToolbar form = openForm(openDrug(), "таблетки");
        Screens.tap(form, "Нестероидные противовоспалительные средства");
        Screens.waitFor(() -> top() instanceof MoleculeInfoView);
        View group = top();
        see("Целадор\n180 - 260 руб.", "Тиамерол, Целапрофен");
        Screens.tap(top(), "Целадор");
        opened("d_celador");
        // The first back closes the drug page and the second closes the group page.
        for (int i = 0; i < 2; i++) {
            activity.onBackPressed();
            Screens.idle(600);
        }
        assertFalse(Screens.listens(group));
    }

    /**
     * Starts the activity through Screens and reads the two private fields every other helper
     * needs; throws if either field is missing.
     */
    private void start() throws Exception {
        activity = Screens.start();
        content = (MainBottomBarLayout) field(activity, "contentView");
        stack = (ViewGroup) ((ViewGroup) field(activity, "resultsView")).getChildAt(0); // its screens; the sheets come after
    }

    /**
     * Each drug test starts a fresh activity, types the query, taps the row typed Препарат, and
     * waits for that drug's page.
     */
    private DrugFormView2 openDrug() throws Exception {
        start();
        search(content.getSearchView(), "целапрофен");
        hit(content.getSearchView(), "Целапрофен", "Препарат");
        opened("d_celaprofen");
        return (DrugFormView2) top();
    }

    private void opened(String drug) {
        // getDrug stays null until the drug has loaded, hence the null check before str_id is
        // compared.
        Screens.waitFor(() -> top() instanceof DrugFormView2 && ((DrugFormView2) top()).getDrug() != null && drug.equals(((DrugFormView2) top()).getDrug().str_id));
        // The extra idle lets the page's lists lay out before the caller reads them.
        Screens.idle(400);
    }

    /** Waits until the top screen shows each part (texts in order, one a line). */
    private void see(String... parts) {
        // texts puts a newline after each shown view's text, so a part matches only when its lines
        // come from views that follow each other in tree order; for example, "Целадор\n180 - 260
        // руб." needs the title view directly followed by the price view.
        Screens.waitFor(() -> Arrays.stream(parts).allMatch(texts(top())::contains));
    }

    /**
     * Taps the form by name and waits until exactly one BookmarkToolbar sits inside the drug page;
     * then it returns that toolbar as the form page.
     */
    private BookmarkToolbar openForm(DrugFormView2 page, String name) {
        Screens.tap(page, name);
        Screens.waitFor(() -> Screens.find(page, BookmarkToolbar.class).size() == 1);
        Screens.idle(400);
        return Screens.find(page, BookmarkToolbar.class).get(0);
    }

    private View top() {
        // With an empty stack this is getChildAt(-1), which returns null.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static void search(View root, String query) {
        // Types into the first EditText under root, and the 400 ms idle lets the search run.
        Screens.find(root, EditText.class).get(0).setText(query);
        Screens.idle(400);
    }

    private static View bookmarkButton(ViewGroup page) {
        // The button is matched by its content description, the localized add-to-bookmarks string,
        // and only among direct children of page, so buttons in nested views are skipped.
        String add = page.getContext().getString(R.string.add_to_bookmarks);
        return Screens.find(page, ImageView.class).stream()
                .filter(v -> v.getParent() == page && add.equals(String.valueOf(v.getContentDescription()))).findFirst().get();
    }

    /** Taps a search row (item_view_lite) by its title and type label. */
    private static void hit(View root, String title, String type) {
        // A one-slot array lets the lambda hand back the row it matched; the assignment comes last
        // in the && chain, so it only runs for a full match and is always true for the non-null r.
        View[] row = new View[1];
        Screens.waitFor(() -> Screens.find(root, FrameLayout.class).stream().anyMatch(r -> r.findViewById(R.id.type_view) != null
                && type.equals(Screens.text(r.findViewById(R.id.type_view))) && title.equals(Screens.text(r.findViewById(R.id.title_view))) && (row[0] = r) != null));
        // The click goes to clickable_view inside the row, not to the row's FrameLayout itself.
        row[0].findViewById(R.id.clickable_view).performClick();
    }

    private static String texts(View root) {
        // Keeps only shown views whose Screens.text is non-empty and puts a newline after each, in
        // the order Screens.find returns them.
        return Screens.find(root, View.class).stream().filter(v -> v.isShown() && Screens.text(v) != null && !Screens.text(v).isEmpty())
                .map(v -> Screens.text(v) + "\n").collect(Collectors.joining());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on MainActivity itself.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
