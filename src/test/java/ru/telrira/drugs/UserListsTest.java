package ru.telrira.drugs;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import app.ads.DrugsDataThread;
import app.drugdetail.*;
import app.lanrero.*;
import history.HistoryDao;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.*;
import ru.telrira.drugs.view.LinkTextView;

/** Bookmarks and recent (issue 7, jobs 6 and 7), driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    private MainActivity activity;
    private MainBottomBarLayout content;
    private SearchStackLayout results;
    private DrugsDataThread data;

    @Before
    public void setUp() throws Exception {
        activity = Screens.start();
        content = (MainBottomBarLayout) field(activity, "contentView");
        results = (SearchStackLayout) field(activity, "resultsView");
        data = App.instanceRef.get().backgroundSync;
        Screens.waitFor(() -> data.initialized);
    }

    @After
    public void tearDown() {
        Screens.reset();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A view's text: a shown TextView's, a LinkTextView's, or its children's joined by |. */
    private static String text(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        if (v instanceof LinkTextView) return ((LinkTextView) v).getLayout() == null ? "" : ((LinkTextView) v).getLayout().getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
        }
        return b.toString();
    }

    /** The rows with text that the shown lists under root hold now. */
    private static List<View> rowViews(View root) {
        Screens.idle(400);
        List<View> out = new ArrayList<>();
        for (RecyclerView list : Screens.find(root, RecyclerView.class)) {
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                if (!text(list.getChildAt(i)).isEmpty()) out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    private static List<String> rows(View root) {
        return rowViews(root).stream().map(UserListsTest::text).collect(java.util.stream.Collectors.toList());
    }

    private static View row(View root, String text) {
        for (View row : rowViews(root)) if (text(row).equals(text)) return row;
        throw new AssertionError("no row " + text + " in " + rows(root));
    }

    private static void click(View row) {
        View clickable = row.findViewById(R.id.clickable_view);
        (clickable != null ? clickable : row).performClick();
        Screens.idle(400);
    }

    /** A finger's DOWN and UP at (x, y) of the view. */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(100);
    }

    private static Toolbar toolbar(View root) {
        return Screens.find(root, Toolbar.class).stream().filter(View::isShown).findFirst().get();
    }

    private static AlertDialog dialog() {
        Screens.idle(400);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen on top of the results panel's stack. */
    private View top() {
        ViewGroup stack = (ViewGroup) results.getChildAt(0);
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private void back() {
        activity.onBackPressed();
        Screens.idle(600);
    }

    /** Types a word in the search field and taps its hit of that type (1 drug, 2 molecule). */
    private void openHit(int type) throws Exception {
        content.getShowSearchImageView().performClick();
        Screens.find(content.getSearchView(), EditText.class).get(0).setText("целапрофен");
        Screens.waitFor(() -> rows(content.getSearchView()).contains("Целапрофен"));
        for (View row : rowViews(content.getSearchView())) {
            Object item = field(((RecyclerView) row.getParent()).getChildViewHolder(row), "item");
            if (item instanceof SearchItem && ((SearchItem) item).objectType == type) {
                click(row);
                return;
            }
        }
        fail("no hit of type " + type);
    }

    private DrugFormView2 openDrugPage() throws Exception {
        openHit(1);
        DrugFormView2 page = (DrugFormView2) top();
        Screens.waitFor(() -> page.getDrug() != null);
        return page;
    }

    /** Taps the page's bookmark button; the sheet must be open and stay open. */
    private BottomSheetView openSheet(DrugFormView2 page) {
        ArrayList<View> buttons = new ArrayList<>();
        for (int description : new int[]{R.string.add_to_bookmarks, R.string.remove_from_bookmarks}) {
            page.findViewsWithText(buttons, activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        buttons.get(0).performClick();
        Screens.idle(1000);
        List<BottomSheetView> sheets = Screens.find(results, BottomSheetView.class);
        assertEquals(1, sheets.size());
        assertTrue(sheets.get(0).isShown());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheets.get(0).getChildAt(0)).getState());
        return sheets.get(0);
    }

    private Set<String> groupsOf(DrugFormView2 page) {
        return new HashSet<>(data.getDrugBookmarkGroups(page.getDrug()));
    }

    private static Drug celaprofen() {
        Drug drug = new Drug();
        drug.id = 1; drug.str_id = "d_celaprofen"; drug.nameRu = "Целапрофен";
        return drug;
    }

    @Test
    public void bookmarkButtonOpensTheSheetThatStaysOpenAndBackStoresTheChosenGroups() throws Exception {
        data.setBookmarksGroup("100", "Дача");
        DrugFormView2 page = openDrugPage();
        BottomSheetView sheet = openSheet(page);
        SearchRowView groups = Screens.find(sheet, SearchRowView.class).get(0);
        assertEquals(Arrays.asList("Аптечка", "Дача"), rows(groups));
        tap(row(groups, "Аптечка"), 200, 50);
        tap(row(groups, "Дача"), 200, 50);
        back();
        assertFalse(sheet.isShown());
        assertSame(page, top());
        assertEquals(new HashSet<>(Arrays.asList("", "100")), groupsOf(page));
        assertEquals("Добавлено в Аптечку: Целапрофен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSheetAlsoClosesAndStoresOnAnOutsideTapAndWhenSwipedHidden() throws Exception {
        DrugFormView2 page = openDrugPage();
        BottomSheetView sheet = openSheet(page);
        int[] hidden = new int[1];
        BottomSheetView.SheetListener stack = (BottomSheetView.SheetListener) field(sheet, "listener");
        sheet.setListener(new BottomSheetView.SheetListener() {
            public void onChildHidden(BottomSheetView.SheetChild child) { hidden[0]++; stack.onChildHidden(child); }
            public void onCancel() { stack.onCancel(); }
        });
        tap(row(sheet, "Аптечка"), 200, 50);
        sheet.performClick();
        Screens.idle(600);
        assertEquals(1, hidden[0]);
        assertEquals(Collections.singleton(""), groupsOf(page));

        sheet = openSheet(page);
        tap(row(sheet, "Аптечка"), 200, 50);
        BottomSheetBehavior.from(sheet.getChildAt(0)).setState(BottomSheetBehavior.STATE_HIDDEN);
        Screens.idle(600);
        assertFalse(sheet.isShown());
        assertEquals(Collections.emptySet(), groupsOf(page));
        back();
        assertEquals(0, results.getInfoChildCount());
    }

    @Test
    public void bookmarksTabListsGroupsAndRecordsAndARecordOpensTheDrug() {
        data.setBookmarksGroup("100", "Дача");
        data.setDrugBookmarksGroups(celaprofen(), new HashSet<>(Arrays.asList("", "100")));
        content.getShowBookmarksImageView().performClick();
        BookmarksView bookmarks = content.getBookmarksView();
        assertEquals(Arrays.asList("Дача", "Целапрофен"), rows(bookmarks));
        row(bookmarks, "Дача").performClick();
        assertEquals(Arrays.asList("Целапрофен"), rows(bookmarks));
        assertEquals("100", bookmarks.getBookmarksGroup());
        click(row(bookmarks, "Целапрофен"));
        assertEquals("drug_d_celaprofen", top().getTag());
    }

    @Test
    public void groupsAreAddedRenamedAndDeletedWithTheirBookmarksThroughTheDialogs() {
        content.getShowBookmarksImageView().performClick();
        BookmarksView bookmarks = content.getBookmarksView();
        Screens.find(bookmarks, CardView.class).get(0).performClick();
        AlertDialog add = dialog();
        assertEquals(activity.getString(R.string.ok), add.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SimpleEditTextDialog"));
        Screens.find(add.getWindow().getDecorView(), EditText.class).get(0).setText("Работа");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Работа"), rows(bookmarks));
        String key = data.getBookmarkGroups().get(0).key;
        data.setDrugBookmarksGroups(celaprofen(), new HashSet<>(Arrays.asList(key)));

        row(bookmarks, "Работа").performClick();
        Screens.idle(400);
        Toolbar toolbar = toolbar(bookmarks);
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        AlertDialog edit = dialog();
        EditText title = Screens.find(edit.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Работа", title.getText().toString());
        title.setText("Офис");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(400);
        assertEquals("Офис", toolbar.getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(400);
        assertEquals("", bookmarks.getBookmarksGroup());
        assertEquals(Collections.emptyList(), rows(bookmarks));
        assertNull(data.getBookmarkRecords(key));
        // as the data thread reads history.db at the next start
        HistoryDao stored = new HistoryDao(activity);
        Screens.waitFor(() -> stored.getBookmarksGroups().isEmpty());
        assertFalse(stored.getBookmarksByGroup().containsKey(key));
    }

    @Test
    public void recentListsOpenedDrugAndMoleculeOpensOneAndClears() throws Exception {
        openHit(1);
        back();
        openHit(2);
        back();
        content.getShowRecentImageView().performClick();
        RecentView recent = content.getHomeView();
        assertEquals(Arrays.asList("Целапрофен", "Целапрофен"), rows(recent));
        assertEquals(2, data.getRecentRecords().get(0).objectType);
        click(rowViews(recent).get(0));
        assertTrue(top() instanceof MoleculeCardView);
        back();

        // "Очистить" stands in the toolbar's overflow, whose icon follows the theme, not as text on the bar.
        assertTrue(Screens.find(toolbar(recent), TextView.class).stream().noneMatch(t -> "Очистить".contentEquals(t.getText())));
        toolbar(recent).getMenu().performIdentifierAction(R.id.clear_recent, 0);
        Screens.waitFor(() -> rows(recent).isEmpty());
        assertTrue(new HistoryDao(activity).getRecentRecords().isEmpty());
    }

    @Test
    public void recentCountsAHundredAndElevenAndTwelveDrugsInTheManyForm() {
        ArrayList<RecentRecord> records = new ArrayList<>();
        for (int number : new int[]{111, 112, 121, 122}) {
            RecentRecord record = new RecentRecord();
            record.title = "m" + number; record.objectType = 2; record.number = number;
            records.add(record);
        }
        content.getShowRecentImageView().performClick();
        content.getHomeView().setData(records);
        assertEquals(Arrays.asList("m111|111 препаратов", "m112|112 препаратов", "m121|121 препарат", "m122|122 препарата"),
                rows(content.getHomeView()));
    }
}
