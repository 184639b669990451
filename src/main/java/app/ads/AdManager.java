/*
 * Loads the current ad from Firestore and its picture from Firebase Storage, then tells registered
 * listeners. getAdProfile starts the chain: the config document names an ad profile, that profile
 * document is read, and its image is downloaded to external storage if absent and decoded off the
 * main thread into adBitmap. Each refresh reads from the local cache first and then from the
 * server, so a cached ad can be published before the server result. pendingImageName is shared by
 * the callbacks and the background task, and it lets only one image load run at a time.
 */
package app.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.notify.Dimens;
import ru.telrira.drugs.App;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.AdProfileInfo;

public class AdManager {

    private static final String TAG = "a";
    /**
     * Set together with adImageName in onPostExecute. adImageName names the image adBitmap was
     * decoded from, so loadAdImage can skip loading that image again.
     */
    public Bitmap adBitmap = null;
    public String adImageName = null;
    public AdProfileInfo adProfileInfo;
    public AdProfile adProfile;
    private static AdManager instance =  new AdManager();
    /**
     * Name of the image being downloaded or decoded. While it is non-null no new load starts, and
     * it is cleared on success, on failure or when a download turns out stale.
     */
    private String pendingImageName = null;
    private AsyncTask loadTask;
    /**
     * Weak references let registered listeners still be collected, and the list is emptied after
     * each notification.
     */
    private ArrayList<WeakReference<AdListener>> listeners = new ArrayList<>();

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addListener(AdListener listener) {
        WeakReference<AdListener> ref = new WeakReference<>(listener);
        listeners.add(ref);
    }

    /**
     * Returns the profile held now, before the refresh it starts has finished, so the result may
     * be null or stale. Listeners hear of a change only once a new image has been decoded.
     */
    public AdProfile getAdProfile() {
        refresh();
        return adProfile;
    }

    /**
     * Reads the profile document named by adProfileInfo.ad_profile from the chosen source, and
     * does nothing unless that id is set.
     */
    private void fetchAdProfile(final boolean fromCache) {
        if (adProfileInfo != null && !TextUtils.isEmpty(adProfileInfo.ad_profile)) {
            FirebaseFirestore.getInstance()
                    .collection("ad_profile")
                    .document(adProfileInfo.ad_profile)
                    .get(fromCache ? Source.CACHE : Source.SERVER)
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            Log.d(TAG, "getAdProfile onComplete");
                            if (task.isSuccessful()) {
                                Log.d(TAG, "getAdProfile isSuccessful");
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Log.d(TAG, "getAdProfileInfo DocumentSnapshot data: " + document.getData());
                                    adProfile = document.toObject(AdProfile.class);
                                    // A cache pass always moves on to a server read of the config
                                    // document, whatever this read returned. The server pass stops
                                    // here, so one refresh makes at most two passes.
                                    if (fromCache) fetchAdProfileInfo(false);
                                } else {
                                    // A missing profile document leaves the previous adProfile in
                                    // place.
                                    Log.d(TAG, "getAdProfileInfo No such document "+(fromCache?"in cache":"on server"));
                                    if (fromCache) fetchAdProfileInfo(false);
                                }
                            } else {
                                Log.d(TAG, "getAdProfile !isSuccessful "+fromCache);
                                if (fromCache) {
                                    Log.d(TAG, "getAdProfileInfo get failed from cache ", task.getException());
                                    fetchAdProfileInfo(false);
                                }
                            }
                            // Runs after every completion, successful or not, so an image load is
                            // tried with whatever adProfile holds even when the read failed.
                            loadAdImage();
                        }
                    });
        } else {
            Log.d(TAG, "getAdProfile failed - invalid profile id");
        }
    }

    /**
     * Each listener hears at most one update before the list is cleared, so a caller must call
     * addListener again to hear the next one. References already cleared are skipped.
     */
    private void notifyListeners() {
        for (WeakReference<AdListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null)
                listenerRef.get().onAdUpdated();
        }
        listeners.clear();
    }

    private void refresh() {
        fetchAdProfileInfo(true);
    }

    /**
     * Reads the config document that names the ad profile. A cache read that finds an id hands off
     * to fetchAdProfile with the same source, and any other cache outcome falls through to a
     * server read.
     */
    private void fetchAdProfileInfo(final boolean fromCache) {
        FirebaseFirestore.getInstance()
                .collection("config")
                .document("ad.ru.telrira.drugs.lite")
                .get(fromCache ? Source.CACHE : Source.SERVER)
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d(TAG, "getAdProfileInfo DocumentSnapshot data: " + document.getData());
                                AdProfileInfo newAdProfileInfo = document.toObject(AdProfileInfo.class);
                                // Assigned before the check so that fetchAdProfile reads the new
                                // id.
                                adProfileInfo = newAdProfileInfo;
                                if (newAdProfileInfo != null && !TextUtils.isEmpty(adProfileInfo.ad_profile)) {
                                    Log.d(TAG, "getAdProfile "+fromCache);
                                    fetchAdProfile(fromCache);
                                } else {
                                    Log.d(TAG, "info == null ");
                                    // A config without a profile id clears both fields, which
                                    // stops loadAdImage from loading anything.
                                    adProfileInfo = null;
                                    adProfile = null;
                                    if (fromCache) fetchAdProfileInfo(false);
                                }
                            } else {
                                Log.d(TAG, "getAdProfileInfo No such document "+(fromCache ?"in cache":"on server"));
                                if (fromCache) fetchAdProfileInfo(false);
                                // Only a server miss clears the ad. A cache miss keeps the current
                                // values until the server answers.
                                if (!fromCache) {
                                    Log.d(TAG, "getAdProfileInfo no ad profile");
                                    adProfileInfo = null;
                                    adProfile = null;
                                }
                            }
                        } else {
                            // A failed server read changes nothing, so the last known profile
                            // stays.
                            if (fromCache) {
                                Log.d(TAG, "getAdProfileInfo get failed from cache ", task.getException());
                                fetchAdProfileInfo(false);
                            }
                        }
                    }
                });
    }

    private void loadAdImage() {
        // The guards run in this order: a load already in progress, a profile without an image,
        // and an image already shown. For example, with adImageName "a.png" and adProfile.image
        // "a.png", nothing is loaded.
        if (pendingImageName != null) return;
        if (adProfile == null || TextUtils.isEmpty(adProfile.image)) return;
        if (adImageName != null && adImageName.equals(adProfile.image)) return;
        pendingImageName = adProfile.image;
        // Images are kept under the app's external files directory "ads", so a file already there
        // is decoded without a network call.
        File file = new File(App.instanceRef.get().getExternalFilesDir("ads"), pendingImageName);
        if (file.exists()) {
            decodeAdBitmap();
        } else {
            String path = "/ads_images/" + pendingImageName;
            FileDownloadTask task = FirebaseStorage.getInstance().getReference().child(path).getFile(file);
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Clearing the name lets a later refresh try the download again.
                    pendingImageName = null;
                }
            });
            task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                    // The profile may change during the download, so decode only if it still names
                    // this image; otherwise the pending name is cleared and the current profile's
                    // image, if any, is loaded.
                    if (adProfile != null && pendingImageName.equals(adProfile.image)) {
                        decodeAdBitmap();
                    } else {
                        pendingImageName = null;
                        loadAdImage();
                    }
                }
            });
        }
    }

    private void decodeAdBitmap() {
        // Decodes the image named by pendingImageName in the background and publishes the result
        // on the main thread, where listeners are notified.
        loadTask = new AsyncTask<Object, Object, Object>() {
            private Bitmap bitmap;
            @Override protected Object doInBackground(Object[] params) {
                File file = new File(App.instanceRef.get().getExternalFilesDir("ads"), pendingImageName);
                if (!file.exists()) {
                    pendingImageName = null;
                    return null;
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Scales to a square Dimens.dp(120) on each side, whatever the source aspect
                    // ratio.
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options),
                            Dimens.dp(120), Dimens.dp(120), true);
                } catch (Exception e) {
                    // A failed decode (a bad file, or Dimens.dp(120) is 0 before any activity set
                    // the density) must not block later attempts, which download the file again.
                    file.delete();
                    pendingImageName = null;
                }
                return null;
            } @Override protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A null bitmap means the background step has already cleared pendingImageName, so
                // listeners are not told.
                if (bitmap != null) {
                    adBitmap = bitmap;
                    adImageName = pendingImageName;
                    pendingImageName = null;
                    notifyListeners();
                }

            }
        };
        loadTask.execute(null, null, null);

    }

    public interface AdListener {

        public void onAdUpdated();
    }
}
