package ru.telrira.drugs;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.*;

import app.ads.DrugsDataThread;
import history.HistoryDao;
import ru.telrira.drugs.model.*;

/** The drug data (src/main/sql) and the user's data through DrugsDataThread as App starts it. */
@RunWith(RobolectricTestRunner.class)
public class DrugDataTest {

    private static final String M01AX = "Целадор,Целапрофен,Целапрофен-Нова";
    private static final String BY_FORM = "суспензия для приема внутрь=Целапрофен,Целапрофен-Нова~;"
            + "таблетки, покрытые пленочной оболочкой=" + M01AX + ";";
    private static final String BY_MOLECULES = "Тиамерол, Целапрофен=Целадор;Целапрофен=Целапрофен,Целапрофен-Нова;";

    private final Map<String, List<Object[]>> calls = new HashMap<>();
    private DrugsDataThread data;
    private DrugsDataThread.DrugsListener listener; // held here: the thread keeps listeners weakly

    @Before
    public void setUp() {
        data = App.instanceRef.get().backgroundSync;
        listener = (DrugsDataThread.DrugsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DrugsDataThread.DrugsListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : (Object) 0;
                    calls.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(args);
                    return null;
                });
        data.addListener(listener);
        Screens.waitFor(() -> data.initialized);
        calls.clear();
    }

    @After
    public void tearDown() {
        Screens.reset();
    }

    /** Argument i of the callback's first call, once it has come. */
    private Object arg(String callback, int i) {
        Screens.waitFor(() -> calls.containsKey(callback));
        return calls.get(callback).get(0)[i];
    }

    /** Drugs by name (~ inactive), reference items by code (else title), search hits as type:strId, groups as key=list;. */
    private static String names(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            ((Map<?, ?>) o).forEach((k, v) -> b.append(k).append('=').append(names(v)).append(';'));
            return b.toString();
        }
        for (Object x : (List<?>) o) {
            b.append(b.length() > 0 ? "," : "");
            if (x instanceof Drug) b.append(((Drug) x).nameRu).append(((Drug) x).is_active ? "" : "~");
            else if (x instanceof RefBookItem) b.append(((RefBookItem) x).id != null ? ((RefBookItem) x).id : ((RefBookItem) x).ru);
            else b.append(((SearchItem) x).objectType).append(':').append(((SearchItem) x).objectStrId);
        }
        return b.toString();
    }

    private static String items(Object searchResult) {
        return names(searchResult instanceof SearchResult ? ((SearchResult) searchResult).items : ((RefItemsSearchResult) searchResult).items);
    }

    /** Waits until the worker has handled all that was posted before (its messages run in order). */
    private void barrier() {
        calls.clear();
        data.searchDrugs("барьер");
        arg("onSearchComplete", 0);
        calls.clear();
    }

    private static HistoryDao stored() {
        return new HistoryDao(RuntimeEnvironment.getApplication());
    }

    private static Drug celaprofen() {
        Drug drug = new Drug();
        drug.id = 1;
        drug.str_id = "d_celaprofen";
        drug.nameRu = "Целапрофен";
        return drug;
    }

    @Test
    public void searchFoldsVowelsCaseAndPunctuationAndFindsDrugAndMolecule() {
        data.searchDrugs("(ЦЕЛОПРОФЭН).");
        String found = items(arg("onSearchComplete", 0));
        assertTrue(found, found.contains("1:d_celaprofen") && found.contains("2:m_celaprofen"));

        calls.clear();
        data.searchDrugs("Зупрекс");
        assertEquals("", items(arg("onSearchComplete", 0)));
    }

    @Test
    public void drugDetailsGiveFormsMoleculesGroupsRegistrationsAnalogsAndPrices() {
        data.loadDrugInfo(1, "d_celaprofen");
        Drug drug = (Drug) arg("onDrugInfoLoaded", 0);
        assertEquals(Arrays.asList(120, 340), Arrays.asList(drug.priceFrom, drug.priceTo));
        assertEquals(2, drug.forms.size());
        DrugForm tablets = drug.forms.get(0);
        assertEquals("таблетки, покрытые пленочной оболочкой", tablets.composition_name_ru);
        assertEquals("m_celaprofen", tablets.molecules.get(0).molecule_str_id);
        assertEquals("M01AX/Нестероидные противовоспалительные средства", names(tablets.atc) + "/" + names(tablets.ftg));
        FormData rn = tablets.formData.get(0);
        assertEquals("ЛП-009101 ООО Лесфарм (Россия) 200 мг; 400 мг [ООО Лесфарм (Россия)] [Юньшань Кемикал Ко (Китай)]",
                rn.reg_number + " " + rn.holder + " " + rn.dosage + " " + rn.manufacturersArray + " " + rn.fsManufacturersArray);
        assertEquals("Целадор,Целапрофен-Нова", names(tablets.analogs));
        assertEquals("100 мг/5 мл", drug.forms.get(1).formData.get(0).dosage);
        assertEquals("Целапрофен-Нова~", names(drug.forms.get(1).analogs)); // its suspension is not active
    }

    @Test
    public void atcTreeLevelByLevelAndAGroupsDrugsAllAndByForm() {
        String[][] levels = {{"", "J,M"}, {"M", "M01,M02"}, {"M01", "M01A"}, {"M01A", "M01AX"}};
        for (String[] level : levels) {
            calls.clear();
            data.loadAtc(level[0]);
            assertEquals(level[0] + ">" + level[1], arg("onAtcRefItemsLoaded", 0) + ">" + names(arg("onAtcRefItemsLoaded", 1)));
        }
        RefBookItem group = ((List<RefBookItem>) arg("onAtcRefItemsLoaded", 1)).get(0);
        assertFalse(group.hasChildren);

        calls.clear();
        data.loadAtcInfo(group._id);
        assertEquals(M01AX, names(arg("onAtcDrugsLoaded", 1)));
        assertEquals(BY_FORM, names(arg("onAtcDrugsByFormLoaded", 1)));
    }

    @Test
    public void pharmGroupsAndAGroupsDrugsAllByFormAndByMolecule() {
        data.loadFtg();
        assertEquals("Анальгезирующие средства,Антибиотики,Гомеопатические средства,"
                + "Нестероидные противовоспалительные средства,Противопротозойные средства", names(arg("onFtgItemsLoaded", 0)));

        calls.clear();
        data.loadFtgInfo(1);
        assertEquals(M01AX, names(arg("onFtgDrugsLoaded", 1)));
        assertEquals(BY_FORM, names(arg("onFtgDrugsByFormLoaded", 1)));
        assertEquals(BY_MOLECULES, names(arg("onFtgDrugsByMoleculeLoaded", 1)));
    }

    @Test
    public void icd10TreeAndHomeopathyList() {
        data.loadMkb10("");
        assertEquals("A00-B99,M00-M99", names(arg("onMkb10Loaded", 1)));
        calls.clear();
        data.loadMkb10("A00-A09");
        assertEquals("A04,A09", names(arg("onMkb10Loaded", 1)));

        data.loadHomeopathyDrugs();
        assertEquals("Гомеокальм,Мелисан гомеопатический", names(arg("onHomeopathyDrugsLoaded", 0)));
    }

    @Test
    public void searchInAtcPharmGroupsIcd10AndHomeopathy() {
        data.searchAtc("макролиды");
        data.searchFtg("АНТИБИОТИКИ");
        data.searchMkb102017("Диарея");
        data.searchHomeopathy("гомеокальм");
        assertEquals("J01F", items(arg("onAtcSearchComplete", 0)));
        assertEquals("Антибиотики", items(arg("onFtgSearchComplete", 0)));
        assertEquals("A09", items(arg("onMkb102017SearchComplete", 0)));
        assertEquals("1:d_gomeokalm", items(arg("onHomeopathySearchComplete", 0)));

        calls.clear(); // a drug that is not homeopathic is not found there
        data.searchHomeopathy("целапрофен");
        assertEquals("", items(arg("onHomeopathySearchComplete", 0)));
    }

    @Test
    public void moleculeDrugsAllByMoleculeSetByPharmGroupAndByForm() {
        data.loadMoleculeDrugs(1, "m_celaprofen");
        assertEquals(M01AX, names(arg("onMoleculeDrugsLoaded", 1)));
        assertEquals(BY_MOLECULES, names(arg("onDrugsByMoleculeLoaded", 1)));
        assertEquals("Анальгезирующие средства=Целадор;Нестероидные противовоспалительные средства=" + M01AX + ";",
                names(arg("onDrugsByFtgLoaded", 1)));
        assertEquals(BY_FORM, names(arg("onDrugsByFormLoaded", 1)));
    }

    @Test
    public void recentAndSearchHistoryAddListClear() {
        RecentRecord record = new RecentRecord();
        record.objectId = record.objectType = 1;
        record.objectStrId = "d_celaprofen";
        record.title = "Целапрофен";
        data.addToRecent(record);
        data.addToSearchHistory("целапрофен");
        data.addToSearchHistory("дорамин");
        data.addToSearchHistory("целапрофен"); // a repeated query moves to the top
        barrier();
        assertEquals(Arrays.asList("целапрофен", "дорамин"), data.getSearchHistory());
        assertEquals("d_celaprofen", data.getRecentRecords().get(0).objectStrId);
        assertEquals("d_celaprofen", stored().getRecentRecords().get(0).objectStrId);

        data.clearRecentRecords();
        data.clearSearchHistory();
        Screens.waitFor(() -> data.getSearchHistory().isEmpty() && data.getRecentRecords().isEmpty());
        assertTrue(stored().getSearchHistory().isEmpty() && stored().getRecentRecords().isEmpty());
    }

    @Test
    public void bookmarkGroupsAddRenameAndDeleteWithTheirBookmarks() {
        data.setBookmarksGroup("g1", "Работа");
        data.setBookmarksGroup("g1", "Дом");
        data.setBookmarksGroup("g2", "Дача");
        data.setDrugBookmarksGroups(celaprofen(), new HashSet<>(Arrays.asList("g1", "g2")));
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2")), new HashSet<>(data.getDrugBookmarkGroups(celaprofen())));
        barrier();
        assertEquals("Дом", stored().getBookmarksGroups().get(0).title);

        data.deleteBookmarksGroup("g1");
        assertNull(data.getBookmarkRecords("g1"));
        assertEquals(Arrays.asList("g2"), data.getDrugBookmarkGroups(celaprofen()));
        barrier(); // history.db read anew: the group and its bookmarks are gone
        assertEquals("Дача", stored().getBookmarksGroups().get(0).title);
        assertEquals(Collections.singleton("g2"), stored().getBookmarksByGroup().keySet());
    }

    @Test
    public void instructionAndPdfRequestsAddAndRemove() {
        data.reportInstructionAdding("instr-doramin-3");
        data.reportPdfAdding("instr-doramin-5");
        barrier();
        assertTrue(data.reportedInstructions.contains("instr-doramin-3") && data.reportedPdfs.contains("instr-doramin-5"));
        assertTrue(stored().getReportAddingInstructionKeys().contains("instr-doramin-3"));
        assertTrue(stored().getReportAddingPdfInstructionKeys().contains("instr-doramin-5"));

        data.reportInstructionRemoval("instr-doramin-3");
        data.reportPdfRemoval("instr-doramin-5");
        assertFalse(data.reportedInstructions.contains("instr-doramin-3") || data.reportedPdfs.contains("instr-doramin-5"));
        barrier();
        assertTrue(stored().getReportAddingInstructionKeys().isEmpty() && stored().getReportAddingPdfInstructionKeys().isEmpty());
    }

    @Test
    public void storedInstructionIsFoundByItsHashAndEndsItsRequest() {
        data.loadDrugInfo(3, "d_doramin"); // opens the instruction store
        arg("onDrugInfoLoaded", 0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("instructions_v1_4x.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO instructions (instruction_sha1, instruction_exists, instruction_description) VALUES (?, 1, ?)",
                new Object[]{"instr-celaprofen-1", "Описание"});
        db.close();
        data.reportInstructionAdding("instr-celaprofen-1");
        barrier();

        data.loadDrugInfo(1, "d_celaprofen");
        InstructionState state = (InstructionState) arg("onInstructionStateChanged", 0);
        assertEquals("instr-celaprofen-1 2 Описание", state.instruction_key + " " + state.state + " " + state.instruction.description);
        assertFalse(data.reportedInstructions.contains("instr-celaprofen-1"));
    }

    @Test
    public void drugsOpenedFromTheFullListAreEachListedOnceInRecent() {
        MainActivity activity = Screens.start();
        List<View> rows = new ArrayList<>(); // the search tab's list of all drugs, by name
        for (View v : Screens.find(activity.getWindow().getDecorView(), View.class))
            if (v.getId() == ru.telrira.drugs.lite.R.id.clickable_view) rows.add(v);
        rows.get(0).performClick();
        arg("onDrugInfoLoaded", 0);
        barrier();
        activity.onBackPressed();
        Screens.idle(400);
        rows.get(1).performClick();
        arg("onDrugInfoLoaded", 0);
        barrier();
        List<String> recent = new ArrayList<>();
        for (RecentRecord record : data.getRecentRecords()) recent.add(record.objectStrId);
        assertEquals(Arrays.asList("d_abuzelon", "d_abudarin"), recent);
    }
}
