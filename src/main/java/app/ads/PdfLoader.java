/*
 * Loads PDF instruction metadata from the Firestore collection instructions_pdf_data, one document
 * per requested key, first from the local cache and then again from the server. load resets the
 * run and posts startLoading, which copies requestedKeys into pendingKeys; loadNextKey then
 * fetches one key at a time, and each fetch callback calls loadNextKey again until none is left.
 * At that point pdfData is copied into displayedPdfs, each file entry gets its name, title,
 * registration number and local-file flag, and the state becomes LOADED; after the cache pass the
 * whole run repeats against the server. The listener is held weakly and hears of every state
 * change.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.PdfData;
import ru.telrira.drugs.model.PdfState;

public class PdfLoader {
    private static final String TAG = "j";

    public interface PdfListener {

        void onStateChanged();
    }

    /**
     * Keys still to fetch in the current pass; rebuilt from requestedKeys at each start and shrunk
     * by one key per fetch.
     */
    private HashSet<String> pendingKeys = new HashSet<>();
    private Source loadSource;
    /**
     * An empty value is what tells loadNextKey that the pass is over, which is why each successful
     * fetch resets it.
     */
    private String currentKey = "";
    public PdfState state = new PdfState();
    /**
     * Documents found in the current pass; cleared before the server pass, so server results
     * replace the cached ones instead of being added to them.
     */
    public ArrayList<PdfData> pdfData = new ArrayList<PdfData>();
    /**
     * What the listener sees; replaced only when a pass ends, so during the server pass it still
     * holds the cache results.
     */
    public ArrayList<PdfData> displayedPdfs = new ArrayList<PdfData>();
    private WeakReference<PdfListener> listener;
    /**
     * Every key ever passed to load; nothing removes keys, so each load fetches the earlier ones
     * again.
     */
    private HashSet<String> requestedKeys = new HashSet<>();
    private Context context;
    /**
     * Set once the cache pass of a load has finished. After that, its server pass neither shows
     * LOADING nor reports failure, so the cached list stays shown.
     */
    private boolean fallbackDone = false;

    private void startLoading() {
        // LOADING is shown for a cache pass and for a server pass started because the cache read
        // failed, not for the server pass that follows a completed cache pass.
        if (loadSource == Source.CACHE || (loadSource == Source.SERVER && !fallbackDone)) {
            state.state = PdfState.LOADING;
            notifyStateChanged();
        }
        pendingKeys = new HashSet<>();
        pendingKeys.addAll(requestedKeys);
        loadNextKey();
    }

    private void notifyStateChanged() {
        Log.d(TAG, "instructionStateChanged");
        if (listener != null && listener.get() != null) {
            listener.get().onStateChanged();
        }
    }

    /**
     * A slash in the key becomes an underscore, because Firestore reads a slash in a document id
     * as a path separator.
     */
    private void fetchPdfDocument() {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("instructions_pdf_data").document(currentKey.replace("/", "_"));
        docRef.get(loadSource)
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // A missing document is not an error: the key is skipped and the pass goes on
                    // to the next one.
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                        pdfData.add(document.toObject(PdfData.class));
                    } else {
                        Log.d(TAG, "No such document " + (loadSource == Source.CACHE ? "in cache" : "on server"));
                    }
                    currentKey = "";
                    loadNextKey();
                    return;
                }
                // Any cache failure drops the partial results and restarts the whole key list from
                // the server with fallbackDone still false, so that pass shows LOADING and can end
                // in FAILED_TO_LOAD.
                if (loadSource == Source.CACHE) {
                    Log.d(TAG, "get failed from cache ", task.getException());
                    pdfData.clear();
                    loadSource = Source.SERVER;
                    startLoading();
                } else {
                    if (!fallbackDone) {
                        Log.d(TAG, "get failed with ", task.getException());
                        state.state = PdfState.FAILED_TO_LOAD;
                        notifyStateChanged();
                    }
                }
            }
        });
    }

    /**
     * HashSet has no order, so keys are fetched in whatever order the iterator gives; when none
     * remains, currentKey is still empty from the previous success and the pass finishes.
     */
    private void loadNextKey() {
        Iterator<String> iterator = pendingKeys.iterator();
        if (iterator.hasNext()) {
            currentKey = iterator.next();
            pendingKeys.remove(currentKey);
        }
        if (currentKey.length() > 0) {
            fetchPdfDocument();
        } else {
            // Posting the finish step runs it on this thread's Looper after the current callback
            // returns, rather than inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayedPdfs.clear();
                    displayedPdfs.addAll(pdfData);
                    for (PdfData data : displayedPdfs) {
                        // Each file entry takes its file name and, at first, its title from its
                        // map key.
                        for (Map.Entry<String, FileData> fileEntry : data.files_data.entrySet()) {
                            fileEntry.getValue().registrationNumber = data.registration_number;
                            fileEntry.getValue().fileName = fileEntry.getKey();
                            fileEntry.getValue().title = fileEntry.getKey();
                            // A name with no dot after its last underscore, or with no closing
                            // bracket after its last opening one, makes substring throw; the entry
                            // then keeps its raw key as the title.
                            try {
                                // A bracketed name is split into count, the text after the last
                                // underscore up to the last dot, and date, the text inside the
                                // last brackets; "x[d]_2.pdf" gives count "2" and date "d". Count
                                // "0", or "1" when it is the only file, gets the first fixed
                                // prefix plus the date; any other count gets the second prefix
                                // followed by the count and the date.
                                if ((fileEntry.getValue().title.contains("[") && fileEntry.getValue().title.contains("]"))) {
                                    String count = fileEntry.getValue().title.substring(fileEntry.getValue().title.lastIndexOf("_") + 1);
                                    count = count.substring(0, count.lastIndexOf("."));

                                    String date = fileEntry.getValue().title.substring(fileEntry.getValue().title.lastIndexOf("[") + 1);
                                    date = date.substring(0, date.lastIndexOf("]"));
                                    if (count.equals("0") || (count.equals("1") && data.files_data.size() == 1)) {
                                        fileEntry.getValue().title = "\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f " + date;
                                    } else {
                                        fileEntry.getValue().title = "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u2116" + count + " " + date;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            // Marks the entry as downloaded when a companion <fileName>.info file
                            // exists in the app's external directory of type "files".
                            fileEntry.getValue().isLocalFileExists = new File(context.getExternalFilesDir("files"), fileEntry.getValue().fileName + ".info").exists();
                        }
                    }
                    state.state = PdfState.LOADED;
                    notifyStateChanged();
                    // Only a cache pass leads on to a server pass, so the sequence ends after one
                    // server pass.
                    if (loadSource == Source.CACHE) {
                        fallbackDone = true;
                        pdfData.clear();
                        loadSource = Source.SERVER;
                        startLoading();
                    }
                }
            }, 1);
        }
    }

    /**
     * Keys add to those from earlier calls; the results of an earlier load are dropped, and its
     * cache pass no longer counts. Must run on a thread with a Looper, since new Handler() binds
     * to it.
     */
    public void load(Context context, HashSet<String> keys) {
        // Starting from the cache with fallbackDone false lets the next pass show LOADING even if
        // an earlier load had already finished.
        loadSource = Source.CACHE;
        fallbackDone = false;
        pdfData.clear();
        this.context = context;
        requestedKeys.addAll(keys);
        // startLoading runs on the next Looper turn, after load has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        }, 1);
    }

    /**
     * A weak reference does not keep the listener alive; once it is collected, notifications are
     * simply dropped.
     */
    public void setListener(PdfListener listener) {
        this.listener = new WeakReference<PdfListener>(listener);
    }

}
