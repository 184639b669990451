/*
 * Exercises the app's Firebase jobs under Robolectric: instruction chapters and PDF lists on a
 * form page, the instruction and PDF loaders, reports of requests for an earlier instruction, the
 * log file, PDF downloads, the review feedback form, and push tokens and messages with their
 * notifications. It also covers offline behaviour and the drug data cache. Results are read from
 * Firestore, from the shadow NotificationManager, and from the JSON files under
 * files/firebase-stub through standIn. All tests share app and its backgroundSync thread, and
 * tearDown resets Screens after each test.
 */
package ru.telrira.drugs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.*;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BiConsumer;

import app.ads.*;
import app.drugdetail.DrugFormView;
import app.lanrero.FeedbackView;
import app.notify.AppSettings;
import history.HistoryDao;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.*;
import ru.telrira.drugs.view.*;

/** Issue 5: what the app keeps in and reads from Firebase, its push messages and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // tall, so a form page lays out all its rows
public class FirebaseJobsTest {

    /**
     * K2 is the key the suspension form records when an earlier instruction is requested; in the
     * loader test, K1 ends in state 2 and K2 in state 3.
     */
    private static final String K1 = "instr-celaprofen-1", K2 = "instr-celaprofen-2";
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The application's single data thread; tests read its initialized flag, its network state and
     * fileDataByName directly.
     */
    private final DrugsDataThread data = app.backgroundSync;

    @After
    public void tearDown() {
        Screens.reset();
    }

    @Test
    public void formShowsInstructionChaptersOrOffersAnEarlierRequest() {
        // Gives the messaging service a token first, so the request made below can register tok1
        // under K2's notification groups.
        Robolectric.setupService(FbMessagingService.class).onNewToken("tok1");
        MainActivity activity = openDrug();
        DrugFormView tablets = openForm(activity, "таблетки");
        click(row(tablets, "Инструкция по применению"));
        // Waits until the chapter titles are shown, one per line and in this order.
        Screens.waitFor(() -> text(tablets).contains("Состав\nОписание\nФармакодинамика\nПоказания к применению\n"));
        String chapter = "Показания к применению\nВымышленный текст: показания к применению.\n";
        // The first tap expands the chapter to show its text; the second tap collapses it again.
        Screens.tap(tablets, "Показания к применению");
        assertTrue(text(tablets).contains(chapter));
        Screens.tap(tablets, "Показания к применению");
        assertFalse(text(tablets).contains(chapter));

        DrugFormView suspension = openForm(activity, "суспензия");
        Screens.waitFor(() -> text(suspension).contains("Инструкция ожидает добавления\n"));
        // Matches the button by its exact text, and contentEquals compares against the
        // CharSequence as shown.
        click(Screens.find(suspension, TextView.class).stream().filter(v -> "Хочу раньше".contentEquals(v.getText())).findFirst().get());
        assertTrue(text(suspension).contains("Ожидание инструкции\n") && !text(suspension).contains("Хочу раньше"));
        // The key reaches the local history asynchronously, so the test waits for it before
        // checking Firestore.
        Screens.waitFor(() -> new HistoryDao(app).getReportAddingInstructionKeys().contains(K2));
        assertTrue(exists("notification_tokens_by_groups/notify_about_new_instructions/" + K2 + "/tok1"));
        assertTrue(exists("notification_tokens_by_groups/notify_about_new_pdf_instructions/" + K2 + "/tok1"));
        // The report is stored under release_lite/free, keyed by the instruction key joined to the
        // drug id.
        assertTrue(standIn("database.json").contains("\"report_adding_instructions\":{\"release_lite\":{\"free\":{\"data\":{\"" + K2 + "__d_celaprofen___"));
    }

    @Test
    public void instructionIsReadFromTheCacheThenTheServer() {
        InstructionLoader loader = new InstructionLoader(); // reused for each load
        assertEquals("[1, 1, 2] 2", load(loader, K1)); // loading; none cached: loading from the server; loaded
        // Takes the network away; K1 is now cached from the previous load.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("[1, 2] 2", load(loader, K1)); // the cached one stays when the server fails
        // K2 goes through the same loading steps as K1 did, but ends in state 3 where K1 ended in
        // 2.
        assertEquals("[1, 1, 3] 3", load(loader, K2));
    }

    @Test
    public void aPdfLoadAgainListsEachPdfOnceAndReportsAFailedServer() {
        PdfLoader loader = new PdfLoader();
        List<Integer> shown = new ArrayList<>();
        // Records each callback: the count of displayed PDFs when state is 2, and otherwise the
        // state negated, so state 1 is recorded as -1.
        PdfLoader.PdfListener listener = () -> shown.add(loader.state.state == 2 ? loader.displayedPdfs.size() : -loader.state.state);
        loader.setListener(listener);
        loader.load(app, new HashSet<>(Collections.singletonList("ЛП-009101")));
        Screens.idle(300);
        // A second load with an empty number set still reports 1 PDF, never 2, so the PDF loaded
        // earlier is not listed twice.
        loader.load(app, new HashSet<>());
        Screens.idle(300);
        assertEquals("[-1, -1, 1, -1, 1, 1]", shown.toString()); // LOADING as n < 0, LOADED as the PDFs' count
        // With Firestore's network off, a new registration number cannot be fetched, and the
        // loader ends in FAILED_TO_LOAD.
        FirebaseFirestore.getInstance().disableNetwork();
        loader.load(app, new HashSet<>(Collections.singletonList("ЛП-000001")));
        Screens.idle(300);
        assertEquals(PdfState.FAILED_TO_LOAD, loader.state.state);
    }

    @Test
    public void anEarlierRequestBeforeThePushTokenCameIsStillLogged() {
        // No push token is set in this test, yet both reports must still reach database.json.
        AnalyticsLogger2.reportAddingPdfInstructions("d_celaprofen", "Целапрофен", "суспензия", K2); // as the form's button does
        AnalyticsLogger2.reportAddingInstructions("d_celaprofen", "Целапрофен", "суспензия", K2);
        String database = standIn("database.json");
        assertTrue(database.contains("\"report_adding_instructions\":{\"release_lite\":{\"free\":{\"data\":{\"" + K2 + "__d_celaprofen___"));
        assertTrue(database.contains("\"report_adding_pdf_instructions\":{\"release_lite\":{\"free\":{\"data\":{\"" + K2 + "__d_celaprofen___"));
    }

    @Test
    public void logLinesReachTheLogFile() throws Exception {
        File log = new File(app.getExternalCacheDir(), "logs.txt");
        Screens.waitFor(log::exists); // the writer thread has started
        LogWriter.getInstance().sendMessage("Лекарство открыто");
        // The line is written off the test thread, so the file length is polled.
        Screens.waitFor(() -> log.length() > 0);
        // The file must end with the message after a four-space indent; whatever comes before it
        // on the line is not checked.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").endsWith("    Лекарство открыто\n"));
    }

    @Test
    public void formPageListsRegistrationPdfsAndOpensADownloadedOne() throws Exception {
        DrugFormView tablets = openForm(openDrug(), "таблетки");
        click(row(tablets, "Инструкция по применению"));
        Screens.waitFor(() -> text(tablets).contains("ЛП-009101"));
        // Opening the registration row lists its documents, including the change notice checked
        // next.
        click(row(tablets, "ЛП-009101"));
        assertTrue(text(tablets).contains("Изменение №1 05.10.2022"));
        click(row(tablets, "Инструкция 12.03.2021"));
        // The first tap on the instruction downloads it; waitForDownload also checks for the .info
        // file saved beside it.
        waitForDownload("instruction[12.03.2021]_0.pdf");
        // A second tap, now that the file is local, starts a chooser whose EXTRA_INTENT is the
        // VIEW intent checked below.
        click(row(tablets, "Инструкция 12.03.2021"));
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.VIEW application/pdf ru.telrira.drugs.lite.provider",
                view.getAction() + " " + view.getType() + " " + view.getData().getAuthority());
        // Reading the content URI must return the downloaded file's full 1798 bytes.
        assertEquals(1798, app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    @Test
    public void pdfDownloadReportsProgressAndSuccessAndACancelStopsIt() {
        List<String> events = new ArrayList<>();
        // Logs each listener call as the method name plus the progress of the FileData passed in.
        PdfDownloadManager.DownloadListener listener = listener(PdfDownloadManager.DownloadListener.class, (m, arg) -> events.add(m + " " + ((FileData) arg).progress));
        PdfDownloadManager manager = new PdfDownloadManager();
        manager.addListener(listener);
        FileData file = fileData("instruction[05.10.2022]_1.pdf");
        manager.downloadFile(app, file);
        // Cancels before idle lets the download run, so no local file is left and the listener
        // records a failure at 0.
        manager.cancelFileDownload(file);
        Screens.idle(300);
        File local = new File(app.getExternalFilesDir("files"), file.fileName);
        assertFalse(local.exists());
        manager.downloadFile(app, file);
        Screens.waitFor(() -> events.size() == 4);
        // The cancelled attempt's failure comes first, then the second run's progress at 75 and
        // 100, then its completion.
        assertEquals("[onFileDownloadFailed 0, onFileDownloadProgress 75, onFileDownloadProgress 100, onFileDownloaded 100]", events.toString());
        assertEquals(1365, local.length());
    }

    @Test
    public void feedbackFromTheReviewPromptIsSentUnlessEmpty() {
        View root = Screens.start().getWindow().getDecorView();
        View review = Screens.find(Screens.find(root, SettingsView.class).get(0), Review.class).get(0);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(3);
        // After a rating of 3 the test uses the prompt's report_yes_button, while tests that rate
        // 5 use play_yes_button.
        Screens.idle(400);
        click(review.findViewById(R.id.report_yes_button));
        FeedbackView feedback = Screens.find(root, FeedbackView.class).get(0);
        Toolbar toolbar = Screens.find(feedback, Toolbar.class).get(0);
        // Sending with an empty message puts the error on its TextInputLayout and leaves the page
        // open.
        toolbar.getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        TextInputLayout message = Screens.find(feedback, TextInputLayout.class).stream().filter(l -> l.getError() != null).findFirst().get();
        assertEquals("Отзыв не указан", message.getError().toString());
        Screens.idle(400);
        assertTrue(feedback.isAttachedToWindow());
        message.getEditText().setText("Нет инструкции");
        toolbar.getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        Screens.idle(600);
        assertFalse(feedback.isAttachedToWindow()); // sent, and closed as the back arrow closes it
    }

    @Test
    public void pushTokenIsSyncedAndMessagesRaiseNotifications() throws Exception {
        FbMessagingService service = Robolectric.setupService(FbMessagingService.class);
        // A new token is kept in AppSettings, written to the all and anonymous token collections
        // in Firestore, and added to database.json.
        service.onNewToken("tok2");
        Screens.idle(100);
        assertEquals("tok2", AppSettings.getInstance().getString("fb_messaging_token"));
        assertTrue(exists("notification_tokens_all/tok2") && exists("notification_tokens_anonymous/tok2"));
        String database = standIn("database.json");
        assertTrue(database.contains("{\"anonymous\":{\"tok2\":true},\"all\":{\"tok2\":true},\"info\":{\"tok2\":{\"token\":\"tok2\","));
        assertTrue(database.contains("\"total\":{\"tok2\":{\"token\":\"tok2\","));

        // Each instruction_added message raises a notification whose id is the hashCode of its
        // key.
        service.onMessageReceived(message("instruction_added", "instructions_v1_key", K1));
        service.onMessageReceived(message("instruction_added", "instructions_v1_key", K2));
        // K2's notification is posted second, so waiting for it means K1's is already shown.
        Screens.waitFor(() -> shown(K2.hashCode()) != null);
        Notification added = shown(K1.hashCode());
        assertEquals("Инструкция, которую Вы ждали: Целапрофен", added.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Both the content and the delete pending intents must be immutable.
        assertTrue(shadowOf(added.contentIntent).isImmutable() && shadowOf(added.deleteIntent).isImmutable());
        // Sending the content intent starts MainActivity with the drug id and removes K1's
        // notification.
        added.contentIntent.send();
        Screens.idle(100);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName() + " d_celaprofen", opened.getComponent().getClassName() + " " + opened.getStringExtra("drug_id"));
        assertNull(shown(K1.hashCode()));
        shown(K2.hashCode()).deleteIntent.send();
        Screens.idle(100);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size()); // the summary went with the last
        // A PDF message for the same key uses the hashCode of K1 + "_pdf", so it never replaces
        // the text-instruction notification.
        service.onMessageReceived(message("pdf_instruction_added", "instructions_v1_key", K1));
        Screens.waitFor(() -> shown((K1 + "_pdf").hashCode()) != null);
        shown((K1 + "_pdf").hashCode()).deleteIntent.send();
        Screens.idle(100);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // A service message is shown under id 1, with its first text line being the message
        // followed by ": ".
        service.onMessageReceived(message("service_message", "message_en", "Обновите приложение"));
        assertEquals("Обновите приложение: ", shown(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertTrue(shadowOf(shown(1).contentIntent).isImmutable());
    }

    @Test
    public void withoutNetworkTheMainScreenSaysSoAndPdfDownloadsWait() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Makes the data thread re-read connectivity while the network is still up.
        Screens.connectivityChanged();
        assertTrue(data.isNetworkAvailable());
        // The network is removed before the activity starts, so the start shows the offline toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Screens.start();
        assertFalse(data.isNetworkAvailable());
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());

        Screens.waitFor(() -> data.initialized);
        // Offline, the download does not start, and no file entry exists even after 1.5 s.
        data.downloadFile(fileData("instruction[12.03.2021]_0.pdf"));
        Screens.idle(1500);
        assertTrue(data.fileDataByName.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is back, the waiting download runs without being requested again.
        Screens.connectivityChanged();
        waitForDownload("instruction[12.03.2021]_0.pdf");
    }

    @Test
    public void trimMemoryClearsTheDataCache() {
        int[] loaded = {0};
        // Counts only the onDrugInfoLoaded calls among those the thread makes.
        DrugsDataThread.DrugsListener listener = listener(DrugsDataThread.DrugsListener.class, (m, arg) -> loaded[0] += m.equals("onDrugInfoLoaded") ? 1 : 0);
        data.addListener(listener);
        Screens.waitFor(() -> data.initialized);
        data.loadDrugInfo(1, "d_celaprofen");
        Screens.waitFor(() -> loaded[0] == 1);
        data.loadDrugInfo(1, "d_celaprofen");
        assertEquals(2, loaded[0]); // from the cache, at once
        // Clears the cache, so the next load is answered later by the thread instead of at once.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        data.loadDrugInfo(1, "d_celaprofen");
        assertEquals(2, loaded[0]); // asked of the data thread again
        Screens.waitFor(() -> loaded[0] == 3);
    }

    private MainActivity openDrug() { // as a tapped notification does
        // Refreshes the data thread's network state before the activity is built.
        Screens.connectivityChanged();
        Intent intent = new Intent(app, MainActivity.class).putExtra("drug_id", "d_celaprofen");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.idle(300);
        return activity;
    }

    /**
     * Waits for a ContentView whose text starts with the form name and clicks it; then returns the
     * DrugFormView whose title starts with that name, and get throws if none opened.
     */
    private static DrugFormView openForm(MainActivity activity, String form) {
        View root = activity.getWindow().getDecorView();
        Screens.waitFor(() -> Screens.find(root, ContentView.class).stream().anyMatch(v -> text(v).startsWith(form)));
        click(Screens.find(root, ContentView.class).stream().filter(v -> text(v).startsWith(form)).findFirst().get());
        return Screens.find(root, DrugFormView.class).stream().filter(v -> v.getTitle().toString().startsWith(form)).findFirst().get();
    }

    private static View row(DrugFormView form, String s) {
        // Only rows that are laid out are searched, which is why the class asks for a tall screen.
        RecyclerView list = Screens.find(form, RecyclerView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(s)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + s + " in\n" + text(form));
    }

    private static void click(View v) {
        v.performClick();
        Screens.idle(400);
    }

    /** What the view shows: the text of its visible text views and hand-drawn text, a line each. */
    private static String text(View v) {
        // A hidden view contributes nothing, children included; only this view and its descendants
        // are tested, not the root's ancestors.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        // The LinkTextView's text is taken from its layout, and only once a layout exists.
        if (v instanceof LinkTextView && ((LinkTextView) v).getLayout() != null) b.append(((LinkTextView) v).getLayout().getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private void waitForDownload(String name) {
        // Done when the thread's file map has the name and marks its local file as present.
        Screens.waitFor(() -> data.fileDataByName.containsKey(name) && data.fileDataByName.get(name).isLocalFileExists);
        assertTrue(new File(app.getExternalFilesDir("files"), name + ".info").exists());
    }

    private static FileData fileData(String name) {
        // Every file built here belongs to the tablets' registration number.
        FileData file = new FileData();
        file.fileName = name;
        file.registrationNumber = "ЛП-009101";
        return file;
    }

    /** The states the callback was handed, then the state it was handed as it stands after the load. */
    private static String load(InstructionLoader loader, String key) {
        // A fresh state is made per call, so only the loader object is shared between loads.
        InstructionState state = new InstructionState();
        state.drug_str_id = "d_celaprofen";
        state.instruction_key = key;
        List<Integer> states = new ArrayList<>();
        // Records each state handed to the callback; the key argument is ignored.
        loader.load(state, (k, s) -> states.add(s.state));
        Screens.idle(300);
        return states + " " + state.state;
    }

    @SuppressWarnings("unchecked")
    private static <T> T listener(Class<T> type, BiConsumer<String, Object> calls) {
        // Builds a dynamic proxy of the listener interface that reports each call's method name
        // and first argument, or null when there are none, and always returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // equals and hashCode are answered by identity so the proxy works in listener
            // collections; these calls are not reported.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : (Object) System.identityHashCode(proxy);
            calls.accept(m.getName(), args == null ? null : args[0]);
            return null;
        });
    }

    private static RemoteMessage message(String id, String key, String value) {
        // The message's kind goes in message_id, alongside one data entry.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message_id", id).addData(key, value).build();
    }

    private Notification shown(int id) {
        // Reads the shadow NotificationManager; returns null when no notification with that id is
        // posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static boolean exists(String path) {
        // Splits at the first slash only: the first segment names the collection and the rest is
        // the document path.
        String[] p = path.split("/", 2);
        // getResult is called right away, so the server read must already be complete when get
        // returns, or this throws.
        return FirebaseFirestore.getInstance().collection(p[0]).document(p[1]).get(Source.SERVER).getResult().exists();
    }

    /** The file in which a stand-in keeps what reached it. */
    private String standIn(String name) {
        try {
            File f = new File(app.getFilesDir(), "firebase-stub/" + name);
            // Returns an empty string when the file was never written.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
