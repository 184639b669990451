/*
 * Runs a background Looper thread that copies the bundled drug databases, opens the drug,
 * instruction and user-history stores, and answers requests sent to it as Message objects. Public
 * methods post requests to workerHandler. handleWorkerMessage queries the stores on the worker and
 * posts results to mainHandler, which runs on the main looper, fills in-memory caches and calls
 * every live DrugsListener. workerHandler exists only after run() has prepared the databases, so
 * many request methods retry on the main looper while it is null. Repeated loads are answered from
 * the caches without a worker round trip until clearCaches empties them.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import net.sqlcipher.database.SQLiteDatabase;

import app.instructions.InstructionStore;
import history.HistoryDao;
import app.notify.AppSettings;
import app.notify.InstructionCache;

import ru.telrira.drugs.datamodel.drugsdb.DrugDatabase;
import ru.telrira.drugs.datamodel.drugsdb.DrugsOpenHelper;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;

public class DrugsDataThread extends Thread {

	private static final Pattern URL_PATTERN = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
			+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
			+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	private static final String TAG = DrugsDataThread.class.getSimpleName();
	/**
	 * Created in run() on the worker thread; its progress, failure and success callbacks reach
	 * this class through downloadListener.
	 */
	private PdfDownloadManager pdfDownloader;
	/**
	 * These three stores are created in run() and used only from run() and handleWorkerMessage, so
	 * all database access stays on the worker thread.
	 */
	private DrugDatabase drugsRepository;
	private InstructionStore instructionStore;
	private HistoryDao userDataStore;
	/**
	 * Null until run() creates it on the worker looper. Request methods handle that window in one
	 * of three ways: they drop the call, they retry through postDelayed on the main looper, or
	 * they post directly.
	 */
	private Handler workerHandler;
	/**
	 * Set to true on the main thread when the ThreadInicialized message arrives, which is after
	 * run() has posted every initial data load.
	 */
	public boolean initialized = false;
	/**
	 * Last value passed to setNetworkState. It is kept so that a value set before workerHandler
	 * existed can be forwarded once the worker is ready.
	 */
	private boolean networkAvailable = false;
	private Context context;
	/**
	 * 0 until the one-time feedback document has been written in buildSearchResult, then 1. It
	 * lives only in memory, so a new instance starts again at 0.
	 */
	int feedbackSent = 0;
	/**
	 * A fresh push key from the Firebase Realtime Database, used only as the Firestore document id
	 * in buildSearchResult, where it is regenerated if empty.
	 */
	String userId = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().push().getKey();
	/**
	 * The latest PdfFile seen for each md5, and the latest FileData seen for each fileName.
	 * mainHandler overwrites the entry on every progress, failure or success message, so it holds
	 * the most recent state of each download.
	 */
	public HashMap<String, PdfFile> pdfFiles = new HashMap<>();
	public HashMap<String, FileData> fileDataByName = new HashMap<>();

	/**
	 * Weak references, so registering a listener does not keep it alive. Every fan-out loop skips
	 * cleared references, and removeListener prunes them.
	 */
	private ArrayList<WeakReference<DrugsListener>> listeners
			= new ArrayList<>();

	/**
	 * Message.what values are the ordinals of these constants, and both handlers branch by
	 * comparing against them. The three onPDFDownload* types carry either a PdfFile or a FileData,
	 * and the receiver tells them apart with instanceof.
	 */
	enum MessageType {
		DoSearch, SearchComplete, DrugInfo, GetMoleculeDrugs, MoleculeDrugs, AddToRecent,
		AddedToRecent, HistoryLoaded, AllDrugsLoaded, AddToSearchHistory, SearchHistoryLoaded,
		ClearSearchHistory, ClearRecent, ClearBookmarks, BookmarksLoaded, AddToBookmarks, DeleteFromBookmarks,
		AddedToBookmarks, DeletedFromBookmarks, LoadDrugInstruction, GetFTGDrugs, FTGDrugs, GetATCDrugs, ATCDrugs,
		GetDrugInfo, Mkb10, DoMkb102017Search, Mkb102017SearchComplete, GetFtg, Ftg, DoFtgSearch, FtgSearchComplete,
		GetHomeopathyDrugs, HomeopathyDrugs, DoHomeopathySearch, HomeopathySearchComplete, GetInstruction,
		InstructionStateChanged, DrugsByMolecules, DrugsByFtgs, DrugsByForm, FTGDrugsByMolecules, FTGDrugsByForm,
		SetBookmarksGroup, BookmarksGroupsLoaded, SetDrugBookmarksGroups, GetATC, ATC, ATCDrugsByForm,
		DeleteBookmarksGroup, GetMkb10, ATCSearchComplete, UpdateNetworkState, ThreadInicialized, UpdateInstructionMap,
		InstructionMapUpdated, ReportAddingInstruction, ReportAddingPDFInstruction,
		RemoveReportAddingInstruction, RemoveReportAddingPDFInstruction,

		DoATCSearch, DownloadPDF, CancelDownloadPDF, onPDFDownloadProgressChanged, onPDFDownloadFailed, onPDFDownloadSuccess
	}

	/**
	 * mainHandler invokes these callbacks on the main looper. The public load and bookmark methods
	 * call some of them directly on the caller's thread when they answer from a cache or change
	 * bookmarks in memory.
	 */
	public interface DrugsListener {
		void onSearchComplete(SearchResult searchResult);

		void onDrugInfoLoaded(Drug drug);

		void onMoleculeDrugsLoaded(int moleculeId, ArrayList<Drug> drugs);

		void onHistoryLoaded();

		void onBookmarksLoaded();

		void onSearchHistoryLoaded();

		void onAllDrugsLoaded();

		void onInstructionStateChanged(InstructionState instruction);

		void onInitialized();

		void onMkb102017SearchComplete(RefItemsSearchResult searchResult);

		void onFtgItemsLoaded(ArrayList<RefBookItem> items);

		void onFtgSearchComplete(RefItemsSearchResult searchResult);

		void onMkb10Loaded(String id, ArrayList<RefBookItem> items);

		void onHomeopathySearchComplete(SearchResult searchResult);

		void onFtgDrugsLoaded(int ftgId, ArrayList<Drug> drugs);

		void onAtcDrugsLoaded(int atcId, ArrayList<Drug> drugs);

		void onHomeopathyDrugsLoaded(ArrayList<Drug> drugs);

		void onAtcRefItemsLoaded(String atcCode, ArrayList<RefBookItem> items);

		void onDrugsByMoleculeLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onDrugsByFtgLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onDrugsByFormLoaded(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onFtgDrugsByMoleculeLoaded(int ftgId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onFtgDrugsByFormLoaded(int ftgId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onAtcDrugsByFormLoaded(int atcId, LinkedHashMap<String, ArrayList<Drug>> list);

		void onBookmarksGroupsChanged();

		void onBookmarksGroupChanged(String groupKey, String groupName);

		void onAtcSearchComplete(RefItemsSearchResult searchResult);

		void onFileDownloadFailed(FileData fileData);

		void onPdfDownloadFailed(PdfFile pdfFile);

		void onPdfDownloadSuccess(PdfFile pdfFile);

		void onFileDownloadSuccess(FileData fileData);

		void onFileDownloadProgress(FileData fileData);

		void onPdfDownloadProgress(PdfFile pdfFile);

	}

	private int pendingCount = 0;

	/**
	 * Drug details keyed by drug id. notifyDrugInfo fills this map, and loadDrugInfo answers from
	 * it when it can.
	 */
	private HashMap<Integer, Drug> drugsById = new HashMap<>();
	/**
	 * Holds only states whose state field is 2, keyed by instruction_key;
	 * notifyInstructionStateChanged enforces this.
	 */
	public HashMap<String, InstructionState> instructionStates = new HashMap<>();
	/**
	 * Caches keyed by molecule id, filled from the four results of one GetMoleculeDrugs request.
	 * loadMoleculeDrugs treats a key in moleculeDrugs as a hit for all four maps.
	 */
	private HashMap<Integer, ArrayList<Drug>> moleculeDrugs = new HashMap<>();
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByMolecule = new HashMap<>();
	/**
	 * Caches keyed by FTG or ATC id. loadFtgInfo and loadAtcInfo use ftgDrugs and atcDrugs as the
	 * hit test and then read the grouped maps for the same id.
	 */
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByMolecule = new HashMap<>();
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> ftgDrugsByForm = new HashMap<>();
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> atcDrugsByForm = new HashMap<>();
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByFtg = new HashMap<>();
	private HashMap<Integer, LinkedHashMap<String, ArrayList<Drug>>> drugsByForm = new HashMap<>();
	private HashMap<Integer, ArrayList<Drug>> ftgDrugs = new HashMap<>();
	private HashMap<Integer, ArrayList<Drug>> atcDrugs = new HashMap<>();
	/**
	 * Child reference-book items keyed by the parent id or code that was requested.
	 */
	private HashMap<String, ArrayList<RefBookItem>> mkb10Items = new HashMap<>();
	private HashMap<String, ArrayList<RefBookItem>> atcRefItems = new HashMap<>();
	/**
	 * One SearchItem per drug in allDrugs, rebuilt by buildSearchResult; refreshSearchResult
	 * compares its size with allDrugs.
	 */
	public SearchResult searchResult = new SearchResult();
	private ArrayList<Drug> allDrugs = new ArrayList<>();
	/**
	 * An empty list makes loadFtg ask the worker; a non-empty list is served directly.
	 */
	private ArrayList<RefBookItem> ftgItems = new ArrayList<>();

	/**
	 * Main-thread mirrors of user data. run() loads them at startup, and they are then kept in
	 * step with the worker's writes.
	 */
	private ArrayList<RecentRecord> recentRecords = new ArrayList<>();
	private ArrayList<BookmarksGroup> bookmarkGroups = new ArrayList<>();
	private HashMap<String, ArrayList<BookmarkRecord>> bookmarksByGroup = new HashMap<>();
	private ArrayList<String> searchHistory = new ArrayList<>();
	// Synchronized: the worker removes keys while the main thread adds and reads them.
	public Set<String> reportedInstructions = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Replaced in run() by the persisted key set. It is a plain HashSet and is changed only
	 * through reportPdfAdding and markPdfForRemoval.
	 */
	public HashSet<String> reportedPdfs = new HashSet<>();
	/**
	 * Receives PdfDownloadManager callbacks and relays them to mainHandler. Each callback posts a
	 * new object built from the one it was given, so the main thread does not get the downloader's
	 * own instance. PDF and plain-file variants share the same three message types.
	 */
	PdfDownloadManager.DownloadListener downloadListener = new PdfDownloadManager.DownloadListener() {
		@Override
		public void onFileDownloadFailed(FileData fileData) {
			final FileData data = new FileData(fileData);
			mainHandler.obtainMessage(MessageType.onPDFDownloadFailed.ordinal(), data).sendToTarget();
		}

		@Override
		public void onPdfDownloadFailed(PdfFile pdfFile) {
			final PdfFile file = new PdfFile(pdfFile);
			mainHandler.obtainMessage(MessageType.onPDFDownloadFailed.ordinal(), file).sendToTarget();
		}

		@Override
		public void onPdfDownloaded(PdfFile pdfFile) {
			final PdfFile file = new PdfFile(pdfFile);
			mainHandler.obtainMessage(MessageType.onPDFDownloadSuccess.ordinal(), file).sendToTarget();
		}

		@Override
		public void onFileDownloaded(FileData fileData) {
			final FileData data = new FileData(fileData);
			// A finished plain file uses the same success type as a PDF; mainHandler routes it to
			// onFileDownloadSuccess because the payload is a FileData.
			mainHandler.obtainMessage(MessageType.onPDFDownloadSuccess.ordinal(), data).sendToTarget();
		}

		@Override
		public void onFileDownloadProgress(FileData fileData) {
			final FileData data = new FileData(fileData);
			mainHandler.obtainMessage(MessageType.onPDFDownloadProgressChanged.ordinal(), data).sendToTarget();
		}

		@Override
		public void onPdfDownloadProgress(PdfFile pdfFile) {
			final PdfFile file = new PdfFile(pdfFile);
			mainHandler.obtainMessage(MessageType.onPDFDownloadProgressChanged.ordinal(), file).sendToTarget();
		}
	};

	/**
	 * Only stores the context. Nothing is opened until start() runs run() on the new thread.
	 */
	public DrugsDataThread(Context context) {
		this.context = context;
	}

	/**
	 * The cache write must come before the fan-out, because loadMoleculeDrugs decides a hit by the
	 * key in moleculeDrugs.
	 */
	private void notifyMoleculeDrugsLoaded(int moleculeId, ArrayList<Drug> drugs) {
		moleculeDrugs.put(moleculeId, drugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onMoleculeDrugsLoaded(moleculeId, drugs);
			}
		}
	}

	/**
	 * Rebuilds searchResult from allDrugs and then tells listeners that all drugs are loaded. For
	 * example, three drugs of which one is homeopathic give three items with objectType 1, and
	 * only the homeopathic item has number set to 1.
	 */
	private void buildSearchResult() {
		searchResult = new SearchResult();
		for (Drug drug : allDrugs) {
			SearchItem item = new SearchItem();
			if (drug.is_homeopathy) {
				item.number = 1;
			}
			item.title = drug.nameRu;
			item.objectId = drug.id;
			item.objectStrId = drug.str_id;
			item.objectType = 1;
			searchResult.items.add(item);
		}

		try {
			// userId is set in the field initializer; this regenerates it if that produced an
			// empty value, because Firestore needs a document id.
			if (TextUtils.isEmpty(userId)) {
				userId = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().push().getKey();
			}

			// The report is written at most once per instance. It is sent only when premium is
			// active but both purchaseToken and orderId are empty.
			if (feedbackSent == 0) {
				if (SubscriptionManager.getInstance().hasPremium()) {
					if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) &&
							TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)) {
						Map<String, String> map = new HashMap<>();
						Gson serializer = new Gson();
						String info = serializer.toJson(AnalyticsLogger2.buildStatInfo(true));

						map.put("email", "");
						// With 1234 drugs loaded, the message reads "INVALID DATA sz - 1234".
						map.put("message", INVALID_DATA_MESSAGE.toUpperCase()
								+ " sz - " + allDrugs.size());
						map.put("info", info);

						FirebaseFirestore.getInstance().collection("feedback").document(userId).set(map);
						feedbackSent = 1;
					}
				}
			}
		} catch (Exception ignored) {
		}

		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onAllDrugsLoaded();
			}
		}
	}

	/**
	 * Text of the feedback message; buildSearchResult upper-cases it before sending.
	 */
	String INVALID_DATA_MESSAGE = "invalid data";

	/**
	 * Makes sure both databases for the bundled version exist on disk, and copies them from assets
	 * otherwise. It runs on the worker before any store is opened, so every store finds its file
	 * in place.
	 */
	private void copyDatabasesIfNeeded() {
		// The stored version defaults to -1, so on first run newVersion is greater and the copy
		// always happens.
		int currentVersion = AppSettings.getInstance().getInt("drugs_db_version", -1);
		int newVersion = 280;
		FirebaseCrashlytics.getInstance().log("drugs currentVersion - " + currentVersion + "; newVersion - " + newVersion);
		Log.e("Drugs", "drugs c=" + currentVersion + ", n=" + newVersion);
		// Skips copying only when the stored version is at least newVersion and both files exist.
		// If the stored version is current but the prices file is missing, both files are copied
		// again.
		if (newVersion <= currentVersion) {
			File drugsDb = new File(DrugsOpenHelper.getDrugsDbPath(context, newVersion));
			File drugsPDb = new File(DrugsOpenHelper.getPricesDbPath(context, newVersion));
			if (drugsDb.exists()) {
				if (drugsPDb.exists()) {
					return;
				}
			}
		}

		Log.e("Drugs", "todo - update document's ids");
		// Removes the files of the stored version and any leftover main database of the new
		// version, including the SQLite -wal and -shm side files of the drugs database. This way
		// the copy below does not mix with stale journal data.
		new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion)).delete();
		new File(DrugsOpenHelper.getPricesDbPath(context, currentVersion)).delete();
		new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion) + "-wal").delete();
		new File(DrugsOpenHelper.getDrugsDbPath(context, currentVersion) + "-shm").delete();

		new File(DrugsOpenHelper.getDrugsDbPath(context, newVersion)).delete();
		new File(DrugsOpenHelper.getDrugsDbPath(context, newVersion) + "-wal").delete();
		new File(DrugsOpenHelper.getDrugsDbPath(context, newVersion) + "-shm").delete();

		File drugsDb = new File(DrugsOpenHelper.getDrugsDbPath(context, newVersion));
		// FileOutputStream cannot create missing directories, so the parent directory is made
		// first.
		if (!drugsDb.getParentFile().exists()) {
			Log.e("Drugs", "drugsDb - creating " + drugsDb.getParentFile().getAbsolutePath());
			drugsDb.getParentFile().mkdirs();
		}

		// The file can still exist here only if the earlier delete failed; this tries again and
		// logs the result.
		if (drugsDb.exists()) {
			boolean deleted = drugsDb.delete();
			Log.e("Drugs", "drugsDb.delete - " + deleted);
		}

		FirebaseCrashlytics.getInstance().log("drugsDb - " + drugsDb.getAbsolutePath() + " " + drugsDb.getParentFile());

		try {
			// Streams the asset in 1 KB chunks. read returns -1 at end of stream, which ends the
			// loop.
			InputStream inputStream = context.getAssets().open("d2_" + newVersion + ".db");
			OutputStream output = new FileOutputStream(drugsDb);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
			output.close();
			inputStream.close();
		} catch (Exception e) {
			Log.e("Drugs", "failed - " + e.getMessage());
			FirebaseCrashlytics.getInstance().log("failed - " + e.getMessage());
			// crash on purpose: the app cannot work without the bundled database
			int k = 100 / 0;
		}

		// Same steps for the prices database, using the p2_ asset for the same version.
		File drugsDbP = new File(DrugsOpenHelper.getPricesDbPath(context, newVersion));
		if (!drugsDbP.getParentFile().exists()) {
			Log.e("Drugs", "drugsDbP - creating " + drugsDbP.getParentFile().getAbsolutePath());
			drugsDbP.getParentFile().mkdirs();
		}

		if (drugsDbP.exists()) {
			boolean deleted = drugsDbP.delete();
			Log.e("Drugs", "drugsDbP.delete - " + deleted);
		}

		FirebaseCrashlytics.getInstance().log("drugsDbP - " + drugsDbP.getAbsolutePath() + " " + drugsDbP.getParentFile());

		try {
			InputStream inputStream = context.getAssets().open("p2_" + newVersion + ".db");
			OutputStream output = new FileOutputStream(drugsDbP);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
			output.close();
			inputStream.close();
			// The version is saved only after the prices copy succeeds. If either copy fails, the
			// stored version is left unchanged and the next start repeats both copies.
			AppSettings.getInstance().putInt("drugs_db_version", newVersion);
		} catch (Exception e) {
			Log.e("Drugs", "failed - " + e.getMessage());
			FirebaseCrashlytics.getInstance().log("failed - " + e.getMessage());
			// crash on purpose: the app cannot work without the bundled database
			int k = 100 / 0;
		}
	}


	/**
	 * Callers must check that workerHandler is non-null first; updateInstructionMap does.
	 */
	private void sendInstructionMapUpdate(Map<String, String> map) {
		workerHandler.obtainMessage(MessageType.UpdateInstructionMap.ordinal(), map).sendToTarget();
	}

	/**
	 * The Pair carries the numeric id and the string id, and GetDrugInfo hands both to
	 * getDrugDetails.
	 */
	private void requestDrugInfo(Integer id, String strId) {
		Log.d("DrugsList", "loadDrug - " + id + " " + (workerHandler == null));
		Pair<Integer, String> pair = new Pair<>(id, strId);
		workerHandler.obtainMessage(MessageType.GetDrugInfo.ordinal(),
				pair).sendToTarget();
	}


	/**
	 * Drops the key from the in-memory set at once, so main-thread readers see the change
	 * immediately; the persistent removal happens later on the worker.
	 */
	private void markInstructionForRemoval(final String key) {
		reportedInstructions.remove(key);
		workerHandler.obtainMessage(MessageType.RemoveReportAddingInstruction.ordinal(), key).sendToTarget();
	}

	private void markPdfForRemoval(final String key) {
		reportedPdfs.remove(key);
		workerHandler.obtainMessage(MessageType.RemoveReportAddingPDFInstruction.ordinal(), key).sendToTarget();
	}

	/**
	 * Posted from the worker, so notifyDrugInfo and the listeners run on the main looper.
	 */
	private void postDrugInfo(Drug drug) {
		mainHandler.obtainMessage(MessageType.DrugInfo.ordinal(), drug).sendToTarget();
	}

	/**
	 * Runs on the worker thread for every message sent to workerHandler. It picks a branch by
	 * comparing message.what with ordinals, and types it does not list are ignored. Results are
	 * never delivered directly; each is posted to mainHandler.
	 */
	private void handleWorkerMessage(Message message) {
		// The general search uses searchAllByText, while the homeopathy search below uses
		// searchByText. Both copy the results into a new SearchResult tagged with the request
		// text, so listeners can match a result to its query.
		if (message.what == MessageType.DoSearch.ordinal()) {
			String request = (String) message.obj;
			Collection<SearchItem> items = drugsRepository.searchAllByText(request);
			Log.d("DrugsList", "search - " + request + " - " + items.size() + " items");
			SearchResult searchResult = new SearchResult();
			searchResult.request = request;
			searchResult.items = new ArrayList<>();
			searchResult.items.addAll(items);
			mainHandler.obtainMessage(MessageType.SearchComplete.ordinal(),
					searchResult).sendToTarget();
		} else if (message.what == MessageType.DoHomeopathySearch.ordinal()) {
			String request = (String) message.obj;
			Collection<SearchItem> items = drugsRepository.searchByText(request);
			Log.d("DrugsList", "search - " + request + " - " + items.size() + " items");
			SearchResult searchResult = new SearchResult();
			searchResult.request = request;
			searchResult.items = new ArrayList<>();
			searchResult.items.addAll(items);
			mainHandler.obtainMessage(MessageType.HomeopathySearchComplete.ordinal(),
					searchResult).sendToTarget();
		} else if (message.what == MessageType.GetInstruction.ordinal()) {
			InstructionState state = (InstructionState) message.obj;
		} else if (message.what == MessageType.DoMkb102017Search.ordinal()) {
			String request = (String) message.obj;
			Collection<RefBookItem> items = drugsRepository.searchMkb(request);
			Log.d("DrugsList", "search - " + request + " - " + items.size() + " items");
			RefItemsSearchResult searchResult = new RefItemsSearchResult();
			searchResult.request = request;
			searchResult.items = new ArrayList<>();
			searchResult.items.addAll(items);
			mainHandler.obtainMessage(MessageType.Mkb102017SearchComplete.ordinal(),
					searchResult).sendToTarget();
		} else if (message.what == MessageType.DoFtgSearch.ordinal()) {
			String request = (String) message.obj;
			Collection<RefBookItem> items = drugsRepository.searchFtg(request);
			Log.d("DrugsList", "search - " + request + " - " + items.size() + " items");
			RefItemsSearchResult searchResult = new RefItemsSearchResult();
			searchResult.request = request;
			searchResult.items = new ArrayList<>();
			searchResult.items.addAll(items);
			mainHandler.obtainMessage(MessageType.FtgSearchComplete.ordinal(),
					searchResult).sendToTarget();
		} else if (message.what == MessageType.DoATCSearch.ordinal()) {
			String request = (String) message.obj;
			Collection<RefBookItem> items = drugsRepository.searchAtc(request);
			RefItemsSearchResult searchResult = new RefItemsSearchResult();
			searchResult.request = request;
			searchResult.items = new ArrayList<>();
			searchResult.items.addAll(items);
			mainHandler.obtainMessage(MessageType.ATCSearchComplete.ordinal(),
					searchResult).sendToTarget();
		} else if (message.what == MessageType.UpdateNetworkState.ordinal()) {
			// Forwards the flag posted by setNetworkState unchanged to setPaused.
			boolean flag = (Boolean) message.obj;
			pdfDownloader.setPaused(flag);
		} else if (message.what == MessageType.ReportAddingInstruction.ordinal()) {
			// The four report branches only persist the change. The in-memory sets were already
			// updated by the public methods that posted these messages.
			String key = (String) message.obj;
			userDataStore.addReportAddingInstruction(key);
		} else if (message.what == MessageType.ReportAddingPDFInstruction.ordinal()) {
			String key = (String) message.obj;
			userDataStore.addReportAddingPdfInstruction(key);
		} else if (message.what == MessageType.RemoveReportAddingInstruction.ordinal()) {
			String key = (String) message.obj;
			userDataStore.removeReportAddingInstruction(key);
		} else if (message.what == MessageType.RemoveReportAddingPDFInstruction.ordinal()) {
			String key = (String) message.obj;
			userDataStore.removeReportAddingPdfInstruction(key);
		} else if (message.what == MessageType.UpdateInstructionMap.ordinal()) {
			// enrichInstructionInfo receives the map, and the same map object is then handed to
			// the main thread for InstructionCache.
			Map<String, String> map = (Map<String, String>) message.obj;
			drugsRepository.enrichInstructionInfo(map);
			mainHandler.obtainMessage(MessageType.InstructionMapUpdated.ordinal(),
					map).sendToTarget();
		} else if (message.what == MessageType.GetDrugInfo.ordinal()) {
			Pair<Integer, String> pair = (Pair<Integer, String>) message.obj;
			Drug drug = new Drug();
			// If loading throws, the empty Drug created above is posted instead. If getDrugDetails
			// returns null, notifyDrugInfo ignores it and the form loop is skipped.
			try {
				drug = drugsRepository.getDrugDetails(pair);
			} catch (Exception e) {
			}
			// The drug is posted before any instruction state, so listeners always see the drug
			// before the states of its forms.
			postDrugInfo(drug);
			// Calendar.MONTH is 0-based, January being 0, and the value is compared with the
			// loading_month stored on the instruction.
			int monthCheck = Calendar.getInstance().get(Calendar.MONTH);
			if (drug != null) {
				for (DrugForm form : drug.forms) {
					// Posts one InstructionState per form. State 2 is set only when the
					// instruction store has an entry for the form's key, and
					// notifyInstructionStateChanged caches only that state.
					InstructionState state = new InstructionState();
					state.drug_str_id = form.drug_str_id;
					state.instruction_key = form.instruction_key;
					state.instruction = instructionStore.getInstruction(state.instruction_key);

					if (state.instruction != null) {
						state.state = 2;
						// An instruction that exists clears any pending "report adding" flag for
						// its sha1, both in the synchronized in-memory set and in the user store.
						if (state.instruction.exists) {
							reportedInstructions.remove(state.instruction.sha1);
							userDataStore.removeReportAddingInstruction(state.instruction.sha1);
						}
					}
					mainHandler.obtainMessage(MessageType.InstructionStateChanged.ordinal(),
							state).sendToTarget();

					if (state.instruction == null || !state.instruction.exists
							|| monthCheck != state.instruction.loading_month) {
						InstructionState state2 = new InstructionState();
						state2.drug_str_id = form.drug_str_id;
						state2.instruction_key = form.instruction_key;
					}
				}
			}

		} else if (message.what == MessageType.LoadDrugInstruction.ordinal()) {
			InstructionState state = (InstructionState) message.obj;
		} else if (message.what == MessageType.GetMoleculeDrugs.ordinal()) {
			// Posts four results in a fixed order: the flat list, then the groups by molecule set,
			// by FTG and by form. The flat list therefore lands in moleculeDrugs before any
			// grouped map.
			Pair<Integer, String> pair = (Pair<Integer, String>) message.obj;
			ArrayList<Drug> drugs = drugsRepository.getDrugsByMoleculeName(pair);
			// The flat list is emptied when premium is active while both purchaseToken and orderId
			// are empty. The grouped results below are still sent.
			if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) &&
					TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)) {
				if (SubscriptionManager.getInstance().hasPremium()) {
					drugs.clear();
				}
			}
			Pair<Integer, ArrayList<Drug>> drugsPair = new Pair<>(pair.first, drugs);
			mainHandler.obtainMessage(MessageType.MoleculeDrugs.ordinal(),
					drugsPair).sendToTarget();
			LinkedHashMap<String, ArrayList<Drug>> groups =
					drugsRepository.groupDrugsByMoleculeSet(pair.first);
			Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> groupsPair = new Pair<>(pair.first, groups);
			mainHandler.obtainMessage(MessageType.DrugsByMolecules.ordinal(), groupsPair).sendToTarget();

			groups = drugsRepository.groupDrugsByFtgMolecule(pair.first);
			groupsPair = new Pair<>(pair.first, groups);
			mainHandler.obtainMessage(MessageType.DrugsByFtgs.ordinal(), groupsPair).sendToTarget();

			groups = drugsRepository.groupDrugsByMolecule(pair.first);
			groupsPair = new Pair<>(pair.first, groups);
			mainHandler.obtainMessage(MessageType.DrugsByForm.ordinal(), groupsPair).sendToTarget();
		} else if (message.what == MessageType.GetHomeopathyDrugs.ordinal()) {
			// The default empty list is posted if the query throws, so listeners always get a
			// reply.
			ArrayList<Drug> drugs = new ArrayList<>();
			try {
				drugs = drugsRepository.getHomeopathyDrugs();
			} catch (Exception ignored) {
			}
			mainHandler.obtainMessage(MessageType.HomeopathyDrugs.ordinal(),
					drugs).sendToTarget();
		} else if (message.what == MessageType.GetFTGDrugs.ordinal()) {
			Integer ftgId = (Integer) message.obj;
			ArrayList<Drug> list = drugsRepository.getDrugsByFtg(ftgId);
			// Same premium check as for molecules: only the flat FTG list is emptied, and both
			// grouped maps are still sent.
			if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) &&
					TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)) {
				if (SubscriptionManager.getInstance().hasPremium()) {
					list.clear();
				}
			}
			Pair<Integer, ArrayList<Drug>> pair = new Pair<>(ftgId, list);
			mainHandler.obtainMessage(MessageType.FTGDrugs.ordinal(),
					pair).sendToTarget();
			LinkedHashMap<String, ArrayList<Drug>> groups = drugsRepository.groupDrugsByFtgMoleculeSet(ftgId);
			Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> groupsPair = new Pair<>(ftgId, groups);
			mainHandler.obtainMessage(MessageType.FTGDrugsByMolecules.ordinal(),
					groupsPair).sendToTarget();

			groups = drugsRepository.groupDrugsByFtg(ftgId);
			groupsPair = new Pair<>(ftgId, groups);
			mainHandler.obtainMessage(MessageType.FTGDrugsByForm.ordinal(),
					groupsPair).sendToTarget();
		} else if (message.what == MessageType.GetATCDrugs.ordinal()) {
			Integer atcId = (Integer) message.obj;
			// Here the premium check is inside the try, and an exception leaves an empty list that
			// is still posted with the id.
			ArrayList<Drug> list = new ArrayList<>();
			try {
				list = drugsRepository.getDrugsByAtc(atcId);
				if (TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken) &&
						TextUtils.isEmpty(SubscriptionManager.getInstance().orderId)) {
					if (SubscriptionManager.getInstance().hasPremium()) {
						list.clear();
					}
				}
			} catch (Exception ignored) {
			}
			Pair<Integer, ArrayList<Drug>> pair = new Pair<>(atcId, list);
			mainHandler.obtainMessage(MessageType.ATCDrugs.ordinal(),
					pair).sendToTarget();

			LinkedHashMap<String, ArrayList<Drug>> groups =
					drugsRepository.groupDrugsByAtcForm(atcId);
			Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> groupsPair = new Pair<>(atcId, groups);
			mainHandler.obtainMessage(MessageType.ATCDrugsByForm.ordinal(),
					groupsPair).sendToTarget();
		} else if (message.what == MessageType.GetMkb10.ordinal()) {
			String mkb10Id = (String) message.obj;
			// An empty child list is posted on failure, and notifyMkb10Loaded caches it like any
			// other result.
			ArrayList<RefBookItem> list = new ArrayList<>();
			try {
				list = drugsRepository.getMkbChildren(mkb10Id);
			} catch (Exception ignored) {
			}
			Pair<String, ArrayList<RefBookItem>> pair = new Pair<>(mkb10Id, list);
			mainHandler.obtainMessage(MessageType.Mkb10.ordinal(), pair).sendToTarget();
		} else if (message.what == MessageType.GetATC.ordinal()) {
			String atcId = (String) message.obj;
			ArrayList<RefBookItem> list = new ArrayList<>();
			try {
				list = drugsRepository.getAtcChildren(atcId);
			} catch (Exception ignored) {
			}
			Pair<String, ArrayList<RefBookItem>> pair = new Pair<>(atcId, list);
			mainHandler.obtainMessage(MessageType.ATC.ordinal(), pair).sendToTarget();
		} else if (message.what == MessageType.GetFtg.ordinal()) {
			ArrayList<RefBookItem> items = new ArrayList<>();
			try {
				items = drugsRepository.getAllFtg();
			} catch (Exception ignored) {
			}
			mainHandler.obtainMessage(MessageType.Ftg.ordinal(), items).sendToTarget();
		} else if (message.what == MessageType.AddToRecent.ordinal()) {
			RecentRecord record = (RecentRecord) message.obj;
			// rowid is read before saveRecent runs and is posted with the record; mainHandler uses
			// only the record.
			long id = record.rowid;

			userDataStore.saveRecent(record);

			Pair<Long, RecentRecord> pair = new Pair<>(id, record);
			mainHandler.obtainMessage(MessageType.AddedToRecent.ordinal(), pair).sendToTarget();
		} else if (message.what == MessageType.AddToBookmarks.ordinal()) {
			Drug drug = (Drug) message.obj;
			// Bookmark rows mirror search items: objectType 1 marks a drug, and number is 1 for
			// homeopathic drugs.
			BookmarkRecord record = new BookmarkRecord();
			record.number = drug.is_homeopathy ? 1 : 0;
			record.objectId = drug.id;
			record.objectStrId = drug.str_id;
			record.objectType = 1;
			record.title = drug.nameRu;
			userDataStore.saveBookmark(record);
			mainHandler.obtainMessage(MessageType.AddedToBookmarks.ordinal(), record).sendToTarget();
		} else if (message.what == MessageType.SetDrugBookmarksGroups.ordinal()) {
			Pair<Drug, HashSet<String>> pair = (Pair<Drug, HashSet<String>>) message.obj;
			userDataStore.setDrugBookmarksGroups(pair.first, pair.second);
		} else if (message.what == MessageType.SetBookmarksGroup.ordinal()) {
			BookmarksGroup group = (BookmarksGroup) message.obj;
			userDataStore.saveBookmarksGroup(group);
		} else if (message.what == MessageType.DeleteBookmarksGroup.ordinal()) {
			String groupKey = (String) message.obj;
			userDataStore.removeBookmarksGroup(groupKey);
		} else if (message.what == MessageType.DeleteFromBookmarks.ordinal()) {
			Drug drug = (Drug) message.obj;
			// The removal record is built with only id, type 1, title and number 0, and
			// removeBookmark receives it.
			BookmarkRecord record = new BookmarkRecord();
			record.number = 0;
			record.objectId = drug.id;
			record.objectType = 1;
			record.title = drug.nameRu;
			userDataStore.removeBookmark(record);

			mainHandler.obtainMessage(MessageType.DeletedFromBookmarks.ordinal(), record).sendToTarget();
		} else if (message.what == MessageType.AddToSearchHistory.ordinal()) {
			String query = (String) message.obj;
			// After saving, the whole history is re-read, so the main thread gets the stored order
			// and contents rather than just appending locally.
			userDataStore.saveSearchQuery(query);
			final ArrayList<String> history = userDataStore.getSearchHistory();
			mainHandler.obtainMessage(MessageType.SearchHistoryLoaded.ordinal(), history).sendToTarget();
		} else if (message.what == MessageType.ClearRecent.ordinal()) {
			// Each clear posts an empty collection through the usual loaded message, so the
			// main-thread mirror is reset and listeners are notified by the same code path as a
			// normal load.
			userDataStore.clearRecent();
			mainHandler.obtainMessage(MessageType.HistoryLoaded.ordinal(), new ArrayList<RecentRecord>()).sendToTarget();
		} else if (message.what == MessageType.ClearBookmarks.ordinal()) {
			userDataStore.clearBookmarks();
			mainHandler.obtainMessage(MessageType.BookmarksLoaded.ordinal(),
					new ArrayList<BookmarkRecord>()).sendToTarget();
		} else if (message.what == MessageType.ClearSearchHistory.ordinal()) {
			userDataStore.clearSearch();
			mainHandler.obtainMessage(MessageType.SearchHistoryLoaded.ordinal(), new ArrayList<String>()).sendToTarget();
		} else if (message.what == MessageType.DownloadPDF.ordinal()) {
			// One message type serves both kinds of download. The payload class selects the
			// manager call, and any other payload is ignored.
			Object object = message.obj;
			if (object instanceof PdfFile) {
				PdfFile pdfFile = (PdfFile) object;
				pdfDownloader.downloadPdf(context, pdfFile);
			} else if (object instanceof FileData) {
				final FileData fileData = (FileData) object;
				pdfDownloader.downloadFile(context, fileData);
			}
		} else if (message.what == MessageType.CancelDownloadPDF.ordinal()) {
			Object object = message.obj;
			if (object instanceof PdfFile) {
				PdfFile pdfFile = (PdfFile) object;
				pdfDownloader.cancelPdfDownload(pdfFile);
			} else if (object instanceof FileData) {
				final FileData fileData = (FileData) object;
				pdfDownloader.cancelFileDownload(fileData);
			}
		}
	}

	/**
	 * Bound to the main looper in the field initializer, whatever thread builds this object. So
	 * every branch below, including the cache writes and listener calls, runs on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// setNetworkState only stores the flag while workerHandler is null. Re-sending it here
			// delivers any state set before the worker was ready.
			if (msg.what == MessageType.ThreadInicialized.ordinal()) {
				setNetworkState(networkAvailable);
				initialized = true;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onInitialized();
					}
				}
			} else if (msg.what == MessageType.SearchComplete.ordinal()) {
				SearchResult searchResult = (SearchResult) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onSearchComplete(searchResult);
					}
				}
			} else if (msg.what == MessageType.HomeopathySearchComplete.ordinal()) {
				SearchResult searchResult = (SearchResult) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onHomeopathySearchComplete(searchResult);
					}
				}
			} else if (msg.what == MessageType.Mkb102017SearchComplete.ordinal()) {
				RefItemsSearchResult searchResult = (RefItemsSearchResult) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onMkb102017SearchComplete(searchResult);
					}
				}
			} else if (msg.what == MessageType.FtgSearchComplete.ordinal()) {
				RefItemsSearchResult searchResult = (RefItemsSearchResult) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onFtgSearchComplete(searchResult);
					}
				}
			} else if (msg.what == MessageType.ATCSearchComplete.ordinal()) {
				RefItemsSearchResult searchResult = (RefItemsSearchResult) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onAtcSearchComplete(searchResult);
					}
				}
			} else if (msg.what == MessageType.DrugInfo.ordinal()) {
				Drug drug = (Drug) msg.obj;
				notifyDrugInfo(drug);
			} else if (msg.what == MessageType.MoleculeDrugs.ordinal()) {
				Pair<Integer, ArrayList<Drug>> pair = (Pair<Integer, ArrayList<Drug>>) msg.obj;
				notifyMoleculeDrugsLoaded(pair.first, pair.second);
			} else if (msg.what == MessageType.DrugsByMolecules.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyDrugsByMolecule(pair.first, pair.second);
			} else if (msg.what == MessageType.FTGDrugsByMolecules.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyFtgDrugsByMolecule(pair.first, pair.second);
			} else if (msg.what == MessageType.FTGDrugsByForm.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyFtgDrugsByForm(pair.first, pair.second);
			} else if (msg.what == MessageType.ATCDrugsByForm.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyAtcDrugsByForm(pair.first, pair.second);
			} else if (msg.what == MessageType.DrugsByFtgs.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyDrugsByFtg(pair.first, pair.second);
			} else if (msg.what == MessageType.DrugsByForm.ordinal()) {
				Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>> pair =
						(Pair<Integer, LinkedHashMap<String, ArrayList<Drug>>>) msg.obj;
				notifyDrugsByForm(pair.first, pair.second);
			} else if (msg.what == MessageType.HomeopathyDrugs.ordinal()) {
				ArrayList<Drug> list = (ArrayList<Drug>) msg.obj;
				notifyHomeopathyDrugsLoaded(list);
			} else if (msg.what == MessageType.FTGDrugs.ordinal()) {
				Pair<Integer, ArrayList<Drug>> pair = (Pair<Integer, ArrayList<Drug>>) msg.obj;
				notifyFtgDrugsLoaded(pair.first, pair.second);
			} else if (msg.what == MessageType.ATCDrugs.ordinal()) {
				Pair<Integer, ArrayList<Drug>> pair = (Pair<Integer, ArrayList<Drug>>) msg.obj;
				notifyAtcDrugsLoaded(pair.first, pair.second);
			} else if (msg.what == MessageType.Mkb10.ordinal()) {
				Pair<String, ArrayList<RefBookItem>> pair = (Pair<String, ArrayList<RefBookItem>>) msg.obj;
				notifyMkb10Loaded(pair.first, pair.second);
			} else if (msg.what == MessageType.ATC.ordinal()) {
				Pair<String, ArrayList<RefBookItem>> pair = (Pair<String, ArrayList<RefBookItem>>) msg.obj;
				notifyAtcRefItemsLoaded(pair.first, pair.second);
			} else if (msg.what == MessageType.Ftg.ordinal()) {
				// Replaced by the worker's list, which is empty if getAllFtg threw; an empty list
				// makes the next loadFtg query again.
				ftgItems = (ArrayList<RefBookItem>) msg.obj;
				notifyFtgItemsLoaded();
			} else if (msg.what == MessageType.AddedToRecent.ordinal()) {
				Pair<Long, RecentRecord> pair = (Pair<Long, RecentRecord>) msg.obj;
				// Moves the record to the front and removes only the first entry with the same
				// object id and type. For example, [A, B, C] with B added again becomes [B, A, C].
				// The break is needed because removing inside a for-each loop would otherwise fail
				// with ConcurrentModificationException on the next step.
				for (RecentRecord rec : recentRecords) {
					if (rec.objectId == pair.second.objectId &&
							rec.objectType == pair.second.objectType) {
						recentRecords.remove(rec);
						break;
					}
				}
				recentRecords.add(0, pair.second);
			} else if (msg.what == MessageType.AddedToBookmarks.ordinal() ||
					msg.what == MessageType.DeletedFromBookmarks.ordinal()) {
				BookmarkRecord record = (BookmarkRecord) msg.obj;
			} else if (msg.what == MessageType.HistoryLoaded.ordinal()) {
				recentRecords = (ArrayList<RecentRecord>) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onHistoryLoaded();
					}
				}
			} else if (msg.what == MessageType.AllDrugsLoaded.ordinal()) {
				// The drug list is swapped in before buildSearchResult, which reads allDrugs to
				// build the search index.
				allDrugs = (ArrayList<Drug>) msg.obj;
				buildSearchResult();
			} else if (msg.what == MessageType.BookmarksGroupsLoaded.ordinal()) {
				ArrayList<BookmarksGroup> list = (ArrayList<BookmarksGroup>) msg.obj;
				// Groups are appended to the existing list rather than replacing it.
				bookmarkGroups.addAll(list);
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onBookmarksGroupsChanged();
					}
				}
			} else if (msg.what == MessageType.BookmarksLoaded.ordinal()) {
				// The whole map is replaced, so getBookmarkRecords afterwards returns the worker's
				// lists.
				bookmarksByGroup = (HashMap<String, ArrayList<BookmarkRecord>>) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onBookmarksLoaded();
					}
				}
			} else if (msg.what == MessageType.SearchHistoryLoaded.ordinal()) {
				searchHistory = (ArrayList<String>) msg.obj;
				for (WeakReference<DrugsListener> ref : listeners) {
					if (ref != null && ref.get() != null) {
						ref.get().onSearchHistoryLoaded();
					}
				}
			} else if (msg.what == MessageType.InstructionStateChanged.ordinal()) {
				final InstructionState state = (InstructionState) msg.obj;
				notifyInstructionStateChanged(state);
			} else if (msg.what == MessageType.InstructionMapUpdated.ordinal()) {
				final Map<String, String> map = (Map<String, String>) msg.obj;
				InstructionCache.getInstance(context).onMessageReceived(map);
			} else if (msg.what == MessageType.onPDFDownloadProgressChanged.ordinal()) {
				final Object object = msg.obj;
				// Progress, failure and success all first record the payload under its key in
				// pdfFiles or fileDataByName, then call the matching PDF or file callback.
				if (object instanceof PdfFile) {
					final PdfFile pdfFile = (PdfFile) object;
					pdfFiles.put(pdfFile.md5, pdfFile);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onPdfDownloadProgress(pdfFile);
						}
					}
				} else if (object instanceof FileData) {
					final FileData fileData = (FileData) object;
					fileDataByName.put(fileData.fileName, fileData);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onFileDownloadProgress(fileData);
						}
					}
				}
			} else if (msg.what == MessageType.onPDFDownloadFailed.ordinal()) {
				final Object object = msg.obj;
				if (object instanceof PdfFile) {
					final PdfFile pdfFile = (PdfFile) object;
					pdfFiles.put(pdfFile.md5, pdfFile);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onPdfDownloadFailed(pdfFile);
						}
					}
				} else if (object instanceof FileData) {
					final FileData fileData = (FileData) object;
					fileDataByName.put(fileData.fileName, fileData);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onFileDownloadFailed(fileData);
						}
					}
				}
			} else if (msg.what == MessageType.onPDFDownloadSuccess.ordinal()) {
				final Object object = msg.obj;
				if (object instanceof PdfFile) {
					final PdfFile pdfFile = (PdfFile) object;
					pdfFiles.put(pdfFile.md5, pdfFile);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onPdfDownloadSuccess(pdfFile);
						}
					}
				} else if (object instanceof FileData) {
					final FileData fileData = (FileData) object;
					fileDataByName.put(fileData.fileName, fileData);
					for (WeakReference<DrugsListener> ref : listeners) {
						if (ref != null && ref.get() != null) {
							ref.get().onFileDownloadSuccess(fileData);
						}
					}
				}
			}

		}
	};

	/**
	 * Each notify method below first stores its result in the matching cache and then calls every
	 * live listener. The load methods call the same methods on a cache hit, which re-stores the
	 * same value.
	 */
	private void notifyAtcRefItemsLoaded(String atcCode, ArrayList<RefBookItem> items) {
		atcRefItems.put(atcCode, items);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onAtcRefItemsLoaded(atcCode, items);
			}
		}
	}

	private void notifyAtcDrugsLoaded(int atcId, ArrayList<Drug> drugs) {
		atcDrugs.put(atcId, drugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onAtcDrugsLoaded(atcId, drugs);
			}
		}
	}

	private void notifyAtcDrugsByForm(int atcId, LinkedHashMap<String, ArrayList<Drug>> groups) {
		atcDrugsByForm.put(atcId, groups);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onAtcDrugsByFormLoaded(atcId, groups);
			}
		}
	}

	/**
	 * A null drug is dropped without notifying, so listeners never get onDrugInfoLoaded(null) from
	 * this path.
	 */
	private void notifyDrugInfo(Drug drug) {
		if (drug == null) {
			return;
		}
		drugsById.put(drug.id, drug);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onDrugInfoLoaded(drug);
			}
		}
	}

	private void notifyDrugsByForm(int moleculeId,
								   LinkedHashMap<String, ArrayList<Drug>> formDrugs) {
		drugsByForm.put(moleculeId, formDrugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onDrugsByFormLoaded(moleculeId, formDrugs);
			}
		}
	}

	private void notifyDrugsByFtg(int moleculeId,
								  LinkedHashMap<String, ArrayList<Drug>> formDrugs) {
		drugsByFtg.put(moleculeId, formDrugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onDrugsByFtgLoaded(moleculeId, formDrugs);
			}
		}

	}

	private void notifyDrugsByMolecule(int moleculeId,
									   LinkedHashMap<String, ArrayList<Drug>> formDrugs) {
		drugsByMolecule.put(moleculeId, formDrugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onDrugsByMoleculeLoaded(moleculeId, formDrugs);
			}
		}
	}

	private void notifyFtgDrugsLoaded(int ftgId, ArrayList<Drug> list) {
		ftgDrugs.put(ftgId, list);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onFtgDrugsLoaded(ftgId, list);
			}
		}
	}

	private void notifyFtgDrugsByForm(int ftgId, LinkedHashMap<String, ArrayList<Drug>> groups) {
		ftgDrugsByForm.put(ftgId, groups);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onFtgDrugsByFormLoaded(ftgId, groups);
			}
		}
	}

	private void notifyFtgDrugsByMolecule(int ftgId,
										  LinkedHashMap<String, ArrayList<Drug>> formDrugs) {
		ftgDrugsByMolecule.put(ftgId, formDrugs);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onFtgDrugsByMoleculeLoaded(ftgId, formDrugs);
			}
		}
	}

	/**
	 * No cache write here: the Ftg branch of mainHandler has already assigned ftgItems.
	 */
	private void notifyFtgItemsLoaded() {
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onFtgItemsLoaded(ftgItems);
			}
		}
	}

	/**
	 * Homeopathy lists are not cached, so loadHomeopathyDrugs always asks the worker.
	 */
	private void notifyHomeopathyDrugsLoaded(ArrayList<Drug> list) {
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onHomeopathyDrugsLoaded(list);
			}
		}
	}

	/**
	 * Only state 2 is kept. Other states still reach listeners but leave instructionStates
	 * unchanged.
	 */
	private void notifyInstructionStateChanged(InstructionState instruction) {
		if (instruction.state == 2) {
			instructionStates.put(instruction.instruction_key, instruction);
		}
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onInstructionStateChanged(instruction);
			}
		}
	}

	/**
	 * Records without objectStrId are logged and dropped before reaching the worker. Callers must
	 * wait for the worker to start, since workerHandler is dereferenced without a null check.
	 */
	public void addToRecent(RecentRecord record) {
		if (record == null) {
			return;
		}
		if (TextUtils.isEmpty(record.objectStrId)) {
			FirebaseCrashlytics.getInstance().log("invalid RecentRecord " + record.title + " " + record.number);
			Log.e("onFtgSearchResult", "invalid RecentRecord " + record.title + " " + record.number);
			return;
		}
		workerHandler.obtainMessage(MessageType.AddToRecent.ordinal(), record).sendToTarget();
	}

	/**
	 * Empties the id-keyed lookup caches so later loads go back to the worker. allDrugs,
	 * searchResult, ftgItems, download state and the user-data mirrors are kept.
	 */
	public void clearCaches() {
		drugsById.clear();
		instructionStates.clear();
		moleculeDrugs.clear();
		drugsByMolecule.clear();
		ftgDrugsByMolecule.clear();
		ftgDrugsByForm.clear();
		atcDrugsByForm.clear();
		drugsByFtg.clear();
		drugsByForm.clear();
		ftgDrugs.clear();
		atcDrugs.clear();
		mkb10Items.clear();
		atcRefItems.clear();
	}

	/**
	 * No duplicate check: adding the same listener twice gives two callbacks per event until
	 * removeListener removes both.
	 */
	public void addListener(DrugsListener l) {
		listeners.add(new WeakReference<>(l));
	}

	/**
	 * Removes every entry equal to the listener, and also drops references whose listener has been
	 * collected.
	 */
	public void removeListener(DrugsListener l) {
		Iterator<WeakReference<DrugsListener>> iter = listeners.iterator();
		while (iter.hasNext()) {
			WeakReference<DrugsListener> ref = iter.next();
			if (ref == null || ref.get() == null
					|| ref.get().equals(l)) {
				iter.remove();
			}
		}
	}

	/**
	 * Empty or null requests are ignored; others are saved on the worker and the full history is
	 * posted back.
	 */
	public void addToSearchHistory(String request) {
		if (TextUtils.isEmpty(request)) {
			return;
		}
		workerHandler.obtainMessage(MessageType.AddToSearchHistory.ordinal(), request).sendToTarget();
	}

	/**
	 * While the worker is not ready, this re-posts itself on the main looper every 1000 ms, with
	 * no limit on retries.
	 */
	public void reportInstructionRemoval(final String key) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					reportInstructionRemoval(key);
				}
			}, 1000);
		} else {
			markInstructionForRemoval(key);
		}
	}

	public void reportPdfRemoval(final String key) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					reportPdfRemoval(key);
				}
			}, 1000);
		} else {
			markPdfForRemoval(key);
		}
	}

	/**
	 * Plain-file and PDF cancellations share CancelDownloadPDF; the worker chooses by payload
	 * class.
	 */
	public void cancelFileDownload(FileData fileData) {
		final FileData data = new FileData(fileData);
		workerHandler.obtainMessage(MessageType.CancelDownloadPDF.ordinal(), data).sendToTarget();
	}

	/**
	 * The key is added to the in-memory set at once, and persisting it is queued on the worker.
	 */
	public void reportInstructionAdding(String key) {
		reportedInstructions.add(key);
		workerHandler.obtainMessage(MessageType.ReportAddingInstruction.ordinal(), key).sendToTarget();
	}

	public void cancelPdfDownload(PdfFile pdfFile) {
		final PdfFile file = new PdfFile(pdfFile);
		workerHandler.obtainMessage(MessageType.CancelDownloadPDF.ordinal(), file).sendToTarget();
	}

	public void reportPdfAdding(String key) {
		reportedPdfs.add(key);
		workerHandler.obtainMessage(MessageType.ReportAddingPDFInstruction.ordinal(), key).sendToTarget();
	}

	public void clearRecentRecords() {
		workerHandler.obtainMessage(MessageType.ClearRecent.ordinal()).sendToTarget();
	}

	/**
	 * Unlike the other search methods, this drops the request when the worker is not ready instead
	 * of retrying.
	 */
	public void searchDrugs(String request) {
		if (workerHandler == null) {
			return;
		}
		workerHandler.obtainMessage(MessageType.DoSearch.ordinal(), request).sendToTarget();
	}

	/**
	 * If workerHandler is still null, the resulting exception is swallowed and nothing is cleared.
	 */
	public void clearSearchHistory() {
		try {
			workerHandler.obtainMessage(MessageType.ClearSearchHistory.ordinal()).sendToTarget();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The in-memory list is updated right after the message is queued: an existing key gets the
	 * new title, otherwise the group is appended. Listeners are told at once, without waiting for
	 * the worker.
	 */
	public void setBookmarksGroup(final String groupKey, final String groupName) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					setBookmarksGroup(groupKey, groupName);
				}
			}, 300);
		} else {
			BookmarksGroup group = new BookmarksGroup();
			group.key = groupKey;
			group.title = groupName;
			workerHandler.obtainMessage(MessageType.SetBookmarksGroup.ordinal(), group).sendToTarget();

			boolean added = false;
			for (BookmarksGroup gr : bookmarkGroups) {
				if (gr.key.equals(groupKey)) {
					gr.title = group.title;
					added = true;
					break;
				}
			}
			if (!added) {
				bookmarkGroups.add(group);
			}

			for (WeakReference<DrugsListener> ref : listeners) {
				if (ref != null && ref.get() != null) {
					ref.get().onBookmarksGroupChanged(groupKey, groupName);
				}
			}
		}
	}

	/**
	 * Updates the in-memory map and group list before the worker removes the group from storage.
	 * The break avoids ConcurrentModificationException after removing from the list being
	 * iterated.
	 */
	public void deleteBookmarksGroup(final String groupKey) {
		bookmarksByGroup.remove(groupKey);
		for (BookmarksGroup gr : bookmarkGroups) {
			if (gr.key.equals(groupKey)) {
				bookmarkGroups.remove(gr);
				break;
			}
		}
		workerHandler.obtainMessage(MessageType.DeleteBookmarksGroup.ordinal(), groupKey).sendToTarget();
	}

	/**
	 * Replaces the drug's group membership in memory, notifies listeners and then persists the new
	 * set. For example, a drug in groups A and B given the set {B, C} is removed from A and B, no
	 * toast is shown, and new records are added to B and C.
	 */
	public void setDrugBookmarksGroups(Drug drug, HashSet<String> bookmarksGroups) {
		if (drug == null || TextUtils.isEmpty(drug.str_id)) {
			Log.e("Bookmarks", "invalid Drug ");
			return;
		}
		boolean notBookmarked = true;
		// At most one matching record is removed per group; the break is needed because the inner
		// list is modified during its own for-each loop.
		for (ArrayList<BookmarkRecord> table : bookmarksByGroup.values()) {
			for (BookmarkRecord rec : table) {
				if (rec.objectStrId.equals(drug.str_id) && rec.objectType == 1) {
					table.remove(rec);
					notBookmarked = false;
					break;
				}
			}
		}
		// notBookmarked stays true only if the drug was in no group beforehand. So the toast appears
		// only when a drug that had no bookmarks is added to at least one group.
		if (notBookmarked && bookmarksGroups.size() > 0) {
			ToastHelper.show(drug.nameRu);
		}

		for (String groupKey : bookmarksGroups) {
			BookmarkRecord record = new BookmarkRecord();
			record.number = drug.is_homeopathy ? 1 : 0;
			record.objectId = drug.id;
			record.objectStrId = drug.str_id;
			record.objectType = 1;
			record.title = drug.nameRu;
			record.groupId = groupKey;
			// Covers both a missing key and a key mapped to null, so the add below always has a
			// list.
			if (!bookmarksByGroup.containsKey(groupKey)) {
				bookmarksByGroup.put(groupKey, new ArrayList<BookmarkRecord>());
			}
			if (bookmarksByGroup.get(groupKey) == null) {
				bookmarksByGroup.put(groupKey, new ArrayList<BookmarkRecord>());
			}
			// The record is inserted first and the list is then re-sorted by title, so its final
			// position depends only on the title.
			bookmarksByGroup.get(groupKey).add(0, record);

			Collections.sort(bookmarksByGroup.get(groupKey), new Comparator<BookmarkRecord>() {
				@Override
				public int compare(BookmarkRecord o1, BookmarkRecord o2) {
					return o1.title.compareTo(o2.title);
				}
			});
		}

		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onBookmarksGroupsChanged();
				ref.get().onBookmarksLoaded();
			}
		}

		// Persisted after the in-memory change, so the UI does not wait for the database write.
		Pair<Drug, HashSet<String>> pair = new Pair<>(drug, bookmarksGroups);
		workerHandler.obtainMessage(MessageType.SetDrugBookmarksGroups.ordinal(),
				pair).sendToTarget();
	}

	public void searchAtc(final String request) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					searchAtc(request);
				}
			}, 300);
		} else {
			workerHandler.obtainMessage(MessageType.DoATCSearch.ordinal(), request).sendToTarget();
		}
	}

	/**
	 * The flag is always stored, but it is forwarded only when the worker exists; the
	 * ThreadInicialized branch sends any value stored earlier.
	 */
	public void setNetworkState(boolean state) {
		networkAvailable = state;
		if (workerHandler != null) {
			workerHandler.obtainMessage(MessageType.UpdateNetworkState.ordinal(), state).sendToTarget();
		}
	}

	public void searchFtg(final String request) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					searchFtg(request);
				}
			}, 300);
		} else {
			workerHandler.obtainMessage(MessageType.DoFtgSearch.ordinal(), request).sendToTarget();
		}
	}

	public void searchHomeopathy(final String request) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					searchHomeopathy(request);
				}
			}, 300);
		} else {
			workerHandler.obtainMessage(MessageType.DoHomeopathySearch.ordinal(), request).sendToTarget();
		}
	}

	public void searchMkb102017(final String request) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					searchMkb102017(request);
				}
			}, 300);
		} else {
			workerHandler.obtainMessage(MessageType.DoMkb102017Search.ordinal(), request).sendToTarget();
		}
	}

	/**
	 * Both download methods send a new object built from the argument and share the DownloadPDF
	 * type.
	 */
	public void downloadFile(FileData fileData) {
		final FileData data = new FileData(fileData);
		workerHandler.obtainMessage(MessageType.DownloadPDF.ordinal(), data).sendToTarget();
	}

	public void downloadPdf(PdfFile pdfFile) {
		final PdfFile file = new PdfFile(pdfFile);
		workerHandler.obtainMessage(MessageType.DownloadPDF.ordinal(), file).sendToTarget();
	}

	/**
	 * Returns the live list, or null for an unknown group key; changes by the caller affect this
	 * object's state.
	 */
	public ArrayList<BookmarkRecord> getBookmarkRecords(String groupKey) {
		return bookmarksByGroup.get(groupKey);
	}

	public ArrayList<BookmarksGroup> getBookmarkGroups() {
		return bookmarkGroups;
	}

	/**
	 * Returns the key of every group holding a bookmark for this drug, by string id, and an empty
	 * list for a null drug.
	 */
	public ArrayList<String> getDrugBookmarkGroups(Drug drug) {
		if (drug == null) {
			return new ArrayList<>();
		}
		ArrayList<String> groups = new ArrayList<>();
		for (ArrayList<BookmarkRecord> table : bookmarksByGroup.values()) {
			for (BookmarkRecord rec : table) {
				if (rec.objectStrId.equals(drug.str_id) && rec.objectType == 1) {
					groups.add(rec.groupId);
				}
			}
		}
		return groups;
	}

	public ArrayList<RecentRecord> getRecentRecords() {
		return recentRecords;
	}

	public void updateInstructionMap(final Map<String, String> map) {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					updateInstructionMap(map);
				}
			}, 1000);
		} else {
			sendInstructionMapUpdate(map);
		}
	}

	/**
	 * A copy, so callers cannot change the stored history.
	 */
	public ArrayList<String> getSearchHistory() {
		ArrayList<String> list = new ArrayList<>();
		list.addAll(searchHistory);
		return list;
	}

	/**
	 * Rebuilds only when the index has more items than there are drugs. For example, with 5000
	 * items and 4800 drugs it rebuilds; with equal counts or more drugs it does nothing.
	 */
	public void refreshSearchResult() {
		if (searchResult == null) {
			return;
		}

		if (allDrugs.size() < searchResult.items.size()) {
			buildSearchResult();
		}
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}

	/**
	 * A cached code is answered at once on the caller's thread; otherwise the request is retried
	 * every 300 ms until the worker exists.
	 */
	public void loadAtc(final String atcCode) {
		if (atcRefItems.containsKey(atcCode)) {
			notifyAtcRefItemsLoaded(atcCode, atcRefItems.get(atcCode));
			return;
		}
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAtc(atcCode);
				}
			}, 300);
		} else {
			Log.d("DrugsList", "loadATC - " + atcCode);
			workerHandler.obtainMessage(MessageType.GetATC.ordinal(), atcCode).sendToTarget();
		}
	}

	/**
	 * Negative ids are ignored. A key in atcDrugs counts as a hit, and the grouped map for the
	 * same id is read from atcDrugsByForm.
	 */
	public void loadAtcInfo(int atcId) {
		if (atcId < 0) {
			return;
		}
		if (atcDrugs.containsKey(atcId)) {
			notifyAtcDrugsLoaded(atcId, atcDrugs.get(atcId));
			notifyAtcDrugsByForm(atcId, atcDrugsByForm.get(atcId));
			return;
		}
		Log.d("DrugsList", "loadATCInfo " + "ATCDrugs - " + atcId);
		workerHandler.obtainMessage(MessageType.GetATCDrugs.ordinal(), Integer.valueOf(atcId)).sendToTarget();
	}

	/**
	 * A cached drug is answered at once. A miss while the worker is not ready retries every 300
	 * ms, and the cache is checked again on each attempt.
	 */
	public void loadDrugInfo(final Integer id, final String strId) {

		if (drugsById.containsKey(id)) {
			notifyDrugInfo(drugsById.get(id));
			return;
		}

		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loadDrugInfo(id, strId);
				}
			}, 300);
		} else {
			requestDrugInfo(id, strId);
		}

	}

	/**
	 * Negative ids are ignored, and a key in ftgDrugs counts as a hit for all three FTG maps.
	 */
	public void loadFtgInfo(int ftgId) {
		if (ftgId < 0) {
			return;
		}
		if (ftgDrugs.containsKey(ftgId)) {
			notifyFtgDrugsLoaded(ftgId, ftgDrugs.get(ftgId));
			notifyFtgDrugsByMolecule(ftgId, ftgDrugsByMolecule.get(ftgId));
			notifyFtgDrugsByForm(ftgId, ftgDrugsByForm.get(ftgId));
			return;
		}
		Log.d("DrugsList", "loadFTGInfo " + "FTGDrugs - " + ftgId);
		workerHandler.obtainMessage(MessageType.GetFTGDrugs.ordinal(), Integer.valueOf(ftgId)).sendToTarget();
	}

	/**
	 * A non-empty ftgItems counts as a hit; an empty or null list sends a query.
	 */
	public void loadFtg() {
		if (ftgItems != null && ftgItems.size() > 0) {
			notifyFtgItemsLoaded();
			return;
		}
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFtg();
				}
			}, 300);
		} else {
			Log.d("DrugsList", "loadFtg");
			workerHandler.obtainMessage(MessageType.GetFtg.ordinal()).sendToTarget();
		}
	}

	public void loadHomeopathyDrugs() {
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loadHomeopathyDrugs();
				}
			}, 300);
		} else {
			workerHandler.obtainMessage(MessageType.GetHomeopathyDrugs.ordinal()).sendToTarget();
		}
	}

	/**
	 * Same cache-then-retry flow as loadAtc, keyed by the MKB-10 id.
	 */
	public void loadMkb10(final String mkb10Id) {
		if (mkb10Items.containsKey(mkb10Id)) {
			notifyMkb10Loaded(mkb10Id, mkb10Items.get(mkb10Id));
			return;
		}
		if (workerHandler == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMkb10(mkb10Id);
				}
			}, 300);
		} else {
			Log.d("DrugsList", "doLoadMkb10 - " + mkb10Id);
			workerHandler.obtainMessage(MessageType.GetMkb10.ordinal(), mkb10Id).sendToTarget();
		}
	}

	private void notifyMkb10Loaded(String mkb10Id, ArrayList<RefBookItem> items) {
		mkb10Items.put(mkb10Id, items);
		for (WeakReference<DrugsListener> ref : listeners) {
			if (ref != null && ref.get() != null) {
				ref.get().onMkb10Loaded(mkb10Id, items);
			}
		}
	}

	/**
	 * Negative ids are ignored. A hit replays all four cached results in the same order the worker
	 * posts them: flat list, then by molecule set, by FTG and by form.
	 */
	public void loadMoleculeDrugs(int moleculeId, String moleculeTitle) {
		if (moleculeId < 0) {
			return;
		}
		if (moleculeDrugs.containsKey(moleculeId)) {
			notifyMoleculeDrugsLoaded(moleculeId, moleculeDrugs.get(moleculeId));
			notifyDrugsByMolecule(moleculeId, drugsByMolecule.get(moleculeId));
			notifyDrugsByFtg(moleculeId, drugsByFtg.get(moleculeId));
			notifyDrugsByForm(moleculeId, drugsByForm.get(moleculeId));
			return;
		}
		Pair<Integer, String> pair = new Pair<>(moleculeId, moleculeTitle);
		Log.d("DrugsList", "loadMoleculeDrugs - " + moleculeId);
		workerHandler.obtainMessage(MessageType.GetMoleculeDrugs.ordinal(), pair).sendToTarget();
	}

	/**
	 * Body of the worker thread. The order matters: the Looper must be prepared before the Handler
	 * is built, the SQLCipher libraries must load before any database opens, and the files must be
	 * copied before the stores open them.
	 */
	@Override
	public void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		Looper.prepare();

		SQLiteDatabase.loadLibs(context);

		copyDatabasesIfNeeded();

		pdfDownloader = new PdfDownloadManager();
		pdfDownloader.addListener(downloadListener);

		drugsRepository = new DrugDatabase(context);
		instructionStore = new InstructionStore(context);
		userDataStore = new HistoryDao(context);

		// Created before the initial loads. Requests posted by other threads from here on wait in
		// the queue until Looper.loop starts.
		workerHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleWorkerMessage(msg);
			}
		};

		// Each initial result is posted to the main looper in a fixed order: drugs, recent
		// records, bookmark groups, bookmarks, then search history.
		final ArrayList<Drug> drugs = drugsRepository.getAllDrugs();
		mainHandler.obtainMessage(MessageType.AllDrugsLoaded.ordinal(),
				drugs).sendToTarget();

		final ArrayList<RecentRecord> records = userDataStore.getRecentRecords();
		mainHandler.obtainMessage(MessageType.HistoryLoaded.ordinal(),
				records).sendToTarget();

		final ArrayList<BookmarksGroup> bookmarksGroups = userDataStore.getBookmarksGroups();
		mainHandler.obtainMessage(MessageType.BookmarksGroupsLoaded.ordinal(),
				bookmarksGroups).sendToTarget();

		final HashMap<String, ArrayList<BookmarkRecord>> bookmarksByGroup =
				userDataStore.getBookmarksByGroup();
		mainHandler.obtainMessage(MessageType.BookmarksLoaded.ordinal(),
				bookmarksByGroup).sendToTarget();

		final ArrayList<String> history = userDataStore.getSearchHistory();
		mainHandler.obtainMessage(MessageType.SearchHistoryLoaded.ordinal(),
				history).sendToTarget();

		// Replaces the in-memory report sets with the persisted keys, and wraps the instruction
		// set so the worker and main thread can share it.
		reportedInstructions = Collections.synchronizedSet(userDataStore.getReportAddingInstructionKeys());
		reportedPdfs = userDataStore.getReportAddingPdfInstructionKeys();

		// Posted last, so onInitialized reaches listeners after all the initial data messages have
		// been handled.
		mainHandler.obtainMessage(MessageType.ThreadInicialized.ordinal()).sendToTarget();

		// Blocks here handling workerHandler messages for as long as the thread runs.
		Looper.loop();
	}

}
