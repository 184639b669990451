/*
 * Robolectric tests that drive the app's own DrugsDataThread through a dynamic-proxy listener,
 * which records every callback's arguments by method name. A test posts a request and then blocks
 * in arg until the matching callback has been recorded. barrier() uses a search round trip to make
 * sure earlier posted work has finished before the test reads HistoryDao storage or the thread's
 * sets.
 */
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

/** Rules of the drug data (src/main/sql) and the user's data that no screen test reaches, through DrugsDataThread as App starts it. */
@RunWith(RobolectricTestRunner.class)
public class DrugDataTest {

    /**
     * Maps a callback name to the arguments of each of its calls, in order. It is cleared before
     * each request so that arg reads that request's answer.
     */
    private final Map<String, List<Object[]>> calls = new HashMap<>();
    private DrugsDataThread data;
    private DrugsDataThread.DrugsListener listener; // held here: the thread keeps listeners weakly

    @Before
    public void setUp() {
        // Uses the thread the running App created, not a new one.
        data = App.instanceRef.get().backgroundSync;
        listener = (DrugsDataThread.DrugsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DrugsDataThread.DrugsListener.class}, (proxy, method, args) -> {
                    // equals compares identity; the other Object methods are answered with 0 and
                    // are not recorded.
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : (Object) 0;
                    calls.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(args);
                    return null;
                });
        data.addListener(listener);
        // Waits for start-up, then drops the start-up callbacks so they cannot satisfy later
        // waits.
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
        // Returns the first recorded call only, which is why callers clear calls between requests.
        return calls.get(callback).get(0)[i];
    }

    /** Search hits as type:strId. */
    private static String items(Object searchResult) {
        StringBuilder b = new StringBuilder();
        for (SearchItem x : ((SearchResult) searchResult).items) {
            // For example, the output looks like "1:d_celaprofen,2:m_celaprofen".
            b.append(b.length() > 0 ? "," : "").append(x.objectType).append(':').append(x.objectStrId);
        }
        return b.toString();
    }

    /** Waits until the worker has handled all that was posted before (its messages run in order). */
    private void barrier() {
        calls.clear();
        // The query text does not matter; only the completion callback is awaited.
        data.searchDrugs("барьер");
        arg("onSearchComplete", 0);
        calls.clear();
    }

    private static HistoryDao stored() {
        return new HistoryDao(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchFoldsVowelsCaseAndPunctuationAndFindsDrugAndMolecule() {
        data.searchDrugs("(ЦЕЛОПРОФЭН).");
        String found = items(arg("onSearchComplete", 0));
        // Uppercase, the Э vowel and the surrounding punctuation are folded away, so both a type-1
        // and a type-2 hit for celaprofen must appear.
        assertTrue(found, found.contains("1:d_celaprofen") && found.contains("2:m_celaprofen"));

        calls.clear();
        data.searchDrugs("Зупрекс");
        // A name with no match gives an empty result, which items turns into "".
        assertEquals("", items(arg("onSearchComplete", 0)));
    }

    @Test
    public void instructionAndPdfRequestsAddAndRemove() {
        data.reportInstructionAdding("instr-doramin-3");
        data.reportPdfAdding("instr-doramin-5");
        // The writes to storage happen on the worker, so DAO reads wait for the barrier.
        barrier();
        assertTrue(data.reportedInstructions.contains("instr-doramin-3") && data.reportedPdfs.contains("instr-doramin-5"));
        assertTrue(stored().getReportAddingInstructionKeys().contains("instr-doramin-3"));
        assertTrue(stored().getReportAddingPdfInstructionKeys().contains("instr-doramin-5"));

        data.reportInstructionRemoval("instr-doramin-3");
        data.reportPdfRemoval("instr-doramin-5");
        // The in-memory sets are already updated when the removal calls return, which is checked
        // before the barrier; the stored keys are checked after it.
        assertFalse(data.reportedInstructions.contains("instr-doramin-3") || data.reportedPdfs.contains("instr-doramin-5"));
        barrier();
        assertTrue(stored().getReportAddingInstructionKeys().isEmpty() && stored().getReportAddingPdfInstructionKeys().isEmpty());
    }

    @Test
    public void storedInstructionIsFoundByItsHashAndEndsItsRequest() {
        // The instruction database file is opened directly next, so it has to exist first.
        data.loadDrugInfo(3, "d_doramin"); // opens the instruction store
        arg("onDrugInfoLoaded", 0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("instructions_v1_4x.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The row is keyed by the same value that is reported next, with instruction_exists = 1.
        db.execSQL("INSERT INTO instructions (instruction_sha1, instruction_exists, instruction_description) VALUES (?, 1, ?)",
                new Object[]{"instr-celaprofen-1", "Описание"});
        db.close();
        data.reportInstructionAdding("instr-celaprofen-1");
        barrier();

        data.loadDrugInfo(1, "d_celaprofen");
        InstructionState state = (InstructionState) arg("onInstructionStateChanged", 0);
        // Loading the drug is expected to give state 2 together with the description taken from
        // the inserted row.
        assertEquals("instr-celaprofen-1 2 Описание", state.instruction_key + " " + state.state + " " + state.instruction.description);
        // Finding the stored instruction is expected to remove the pending request.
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
        // Lets the back navigation finish before the next row is tapped.
        Screens.idle(400);
        rows.get(1).performClick();
        arg("onDrugInfoLoaded", 0);
        barrier();
        List<String> recent = new ArrayList<>();
        for (RecentRecord record : data.getRecentRecords()) recent.add(record.objectStrId);
        // Expects exactly the two opened drugs, one entry each, in this order.
        assertEquals(Arrays.asList("d_abuzelon", "d_abudarin"), recent);
    }
}
