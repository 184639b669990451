package ru.telrira.drugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.drugdetail.BookmarkToolbar;
import app.drugdetail.DrugDetailView2;
import app.drugdetail.DrugFormView2;
import app.drugdetail.MainBottomBarLayout;
import app.drugdetail.MoleculeCardView;
import app.lanrero.SearchRowView;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.view.LinkTextView;

/** Drug, form, molecule and reference-book pages, from MainActivity; a tall screen lays out whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DrugScreensTest {

    private MainActivity activity;
    private MainBottomBarLayout content;
    private ViewGroup stack;

    @After
    public void tearDown() {
        Screens.reset();
    }

    @Test
    public void drugPageShowsFormsPriceAndBookmarkSheet() throws Exception {
        DrugFormView2 page = openDrug();
        see("Целапрофен\nСтоимость: 120 - 340 руб.\nтаблетки, покрытые пленочной оболочкой\n200 мг; 400 мг\nсуспензия для приема внутрь\n100 мг/5 мл");
        bookmarkButton(page).performClick();
        Screens.idle(400);
        assertEquals(1, Screens.find(activity.getWindow().getDecorView(), SearchRowView.class).size());
    }

    @Test
    public void formPageShowsItsDataAndLinksOpenMoleculeAndAnalog() throws Exception {
        DrugFormView2 page = openDrug();
        BookmarkToolbar form = openForm(page, "таблетки");
        tap(form, "Производство");
        see("Референтный", "Активное вещество\nЦелапрофен\nCelaprofen", "АТХ\nM01AX Прочие нестероидные средства",
                "Нестероидные противовоспалительные средства", "ЛП-009101\nР/У: ООО Лесфарм (Россия)", "Аналоги\nЦеладор", "Целапрофен-Нова");
        // Both form pages carry their bookmark button (the lite one, and the full edition's DrugDetailView2).
        assertTrue(bookmarkButton(form).isShown());
        DrugDetailView2 full = new DrugDetailView2(activity, page, page.getDrug(), page.getDrug().forms.get(0), null);
        assertEquals(View.VISIBLE, bookmarkButton(full).getVisibility());
        tap(form, "Целапрофен\nCelaprofen");
        Screens.waitFor(() -> top() instanceof MoleculeCardView && texts(top()).contains("Целадор"));
        activity.onBackPressed();
        Screens.idle(600);
        tap(form, "Целадор");
        opened("d_celador");
    }

    @Test
    public void instructionChaptersToggleAndAMissingOneCanBeRequested() throws Exception {
        DrugFormView2 page = openDrug();
        BookmarkToolbar form = openForm(page, "таблетки");
        tap(form, "Инструкция по применению");
        see("Показания к применению\nПротивопоказания");
        String chapter = "Показания к применению\nВымышленный текст: показания к применению.";
        tap(form, "Показания к применению");
        assertTrue(texts(form).contains(chapter));
        tap(form, "Показания к применению");
        assertFalse(texts(form).contains(chapter));
        activity.onBackPressed();
        openForm(page, "суспензия");
        see("Инструкция ожидает добавления\nЕсли хотите раньше", "Хочу раньше");
    }

    @Test
    public void moleculePageFromSearchHitAndRecentRow() throws Exception {
        start();
        search(content.getSearchView(), "целапрофен");
        hit(content.getSearchView(), "Целапрофен", "Активное вещество");
        see("Целадор\n180 - 260 руб.\nЦелапрофен\n120 - 340 руб.\nЦелапрофен-Нова", "Тиамерол, Целапрофен");
        View first = top();
        content.getShowRecentImageView().performClick();
        tap(content.getHomeView(), "Целапрофен");
        Screens.waitFor(() -> top() != first && top() instanceof MoleculeCardView && texts(top()).contains("Целапрофен-Нова"));
        tap(top(), "Целапрофен-Нова");
        opened("d_celaprofen_nova");
    }

    @Test
    public void atcTreeGroupTabsDrugAndSearch() throws Exception {
        start();
        for (String row : new String[]{"АТХ - ", "M  ", "M01  ", "M01A  ", "M01AX  "}) {
            tap(row.startsWith("А") ? content.getReferenceBooksView() : top(), row);
        }
        // Both tabs fill: all drugs, and the drugs by form.
        see("Целадор\n180 - 260 руб.", "суспензия для приема внутрь\nтаблетки, покрытые пленочной оболочкой");
        tap(top(), "Целадор");
        opened("d_celador");
        tap(content.getReferenceBooksView(), "АТХ - ");
        menuSearch(top(), "нестероидные");
        tap(top(), "M01AX  ");
        see("M01AX Прочие нестероидные средства", "Целадор");
    }

    @Test
    public void pharmGroupsGroupTabsDrugAndSearch() throws Exception {
        start();
        tap(content.getReferenceBooksView(), "Фармакотерапевтические");
        tap(top(), "Нестероидные противовоспалительные средства");
        see("Целадор\n180 - 260 руб.", "Тиамерол, Целапрофен");
        tap(top(), "Целадор");
        opened("d_celador");
        tap(content.getReferenceBooksView(), "Фармакотерапевтические");
        menuSearch(top(), "антибиотики");
        tap(top(), "Антибиотики");
        see("Антибиотики", "Дорамин");
    }

    @Test
    public void icd10TreeAndSearch() throws Exception {
        start();
        tap(content.getReferenceBooksView(), "МКБ-10");
        tap(top(), "M00-M99  ");
        tap(top(), "M05-M14  ");
        see("M06  Другие ревматоидные артриты");
        tap(content.getReferenceBooksView(), "МКБ-10");
        menuSearch(top(), "ревматоидные");
        see("M06  Другие ревматоидные артриты");
    }

    @Test
    public void homeopathyListDrugAndSearch() throws Exception {
        start();
        tap(content.getReferenceBooksView(), "Гомеопатические");
        see("Гомеокальм\n330 - 380 руб.\nМелисан гомеопатический");
        View list = top();
        tap(list, "Мелисан");
        opened("d_melisan");
        menuSearch(list, "гомеокальм");
        hit(top(), "Гомеокальм", "Препарат");
        opened("d_gomeokalm");
    }

    private void start() throws Exception {
        activity = Screens.start();
        content = (MainBottomBarLayout) field(activity, "contentView");
        stack = (ViewGroup) ((ViewGroup) field(activity, "resultsView")).getChildAt(0); // its screens; the sheets come after
    }

    private DrugFormView2 openDrug() throws Exception {
        start();
        search(content.getSearchView(), "целапрофен");
        hit(content.getSearchView(), "Целапрофен", "Препарат");
        opened("d_celaprofen");
        return (DrugFormView2) top();
    }

    private void opened(String drug) {
        Screens.waitFor(() -> top() instanceof DrugFormView2 && ((DrugFormView2) top()).getDrug() != null && drug.equals(((DrugFormView2) top()).getDrug().str_id));
        Screens.idle(400);
    }

    /** Waits until the top screen shows each part (texts in order, one a line). */
    private void see(String... parts) {
        Screens.waitFor(() -> Arrays.stream(parts).allMatch(texts(top())::contains));
    }

    private BookmarkToolbar openForm(DrugFormView2 page, String name) {
        tap(page, name);
        Screens.waitFor(() -> Screens.find(page, BookmarkToolbar.class).size() == 1);
        Screens.idle(400);
        return Screens.find(page, BookmarkToolbar.class).get(0);
    }

    private View top() {
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private void menuSearch(View page, String query) {
        Screens.find(page, Toolbar.class).get(0).getMenu().performIdentifierAction(R.id.action_search, 0);
        Screens.idle(400);
        search(top(), query);
    }

    private static void search(View root, String query) {
        Screens.find(root, EditText.class).get(0).setText(query);
        Screens.idle(400);
    }

    private static View bookmarkButton(ViewGroup page) {
        String add = page.getContext().getString(R.string.add_to_bookmarks);
        return Screens.find(page, ImageView.class).stream()
                .filter(v -> v.getParent() == page && add.equals(String.valueOf(v.getContentDescription()))).findFirst().get();
    }

    /** Taps a search row (item_view_lite) by its title and type label. */
    private static void hit(View root, String title, String type) {
        View[] row = new View[1];
        Screens.waitFor(() -> Screens.find(root, FrameLayout.class).stream().anyMatch(r -> r.findViewById(R.id.type_view) != null
                && type.equals(text(r.findViewById(R.id.type_view))) && title.equals(text(r.findViewById(R.id.title_view))) && (row[0] = r) != null));
        row[0].findViewById(R.id.clickable_view).performClick();
    }

    /** Taps what shows this text as a finger would: the view or row that takes the click. */
    private static void tap(View root, String text) {
        View[] found = new View[1];
        Screens.waitFor(() -> (found[0] = clickable(root, text)) != null);
        found[0].performClick();
        Screens.idle(400);
    }

    private static View clickable(View root, String text) {
        for (View v : Screens.find(root, View.class)) {
            if ((v.isShown() || !root.isShown()) && text(v) != null && text(v).contains(text)) {
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    List<View> inRow = p.getParent() instanceof RecyclerView ? Screens.find(p, View.class) : Collections.singletonList(p);
                    for (View c : inRow) {
                        if (c.hasOnClickListeners()) {
                            return c;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String texts(View root) {
        return Screens.find(root, View.class).stream().filter(v -> v.isShown() && text(v) != null && !text(v).isEmpty())
                .map(v -> text(v) + "\n").collect(Collectors.joining());
    }

    private static String text(View v) {
        if (v instanceof LinkTextView) {
            return ((LinkTextView) v).getLayout() == null ? "" : ((LinkTextView) v).getLayout().getText().toString();
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
