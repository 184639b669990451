/*
 * Downloads instruction PDFs and attached files from Firebase Storage into the app's external
 * files folder and passes progress, success and failure to weakly held listeners. downloadPdf and
 * downloadFile build a storage path and skip it if a task for that path already runs. They then
 * register the pending item, its task and its failure listener under ref.getPath() before
 * attaching callbacks. Success writes a small .info file beside the download, marks the item local
 * and clears the three entries; failure and the cancel methods clear them and report the item as
 * failed. The maps are unlocked and Firebase runs task listeners on the main thread by default, so
 * the public methods belong there too.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.PdfFile;

/**
 * Downloads instruction PDFs and attached files. downloadTasks, failureListeners and the matching
 * pending map share the key ref.getPath(), and entries are added and removed together.
 */
public class PdfDownloadManager {
    public interface DownloadListener {
        public void onPdfDownloaded(PdfFile pdfFile);
        public void onPdfDownloadFailed(PdfFile pdfFile);
        public void onPdfDownloadProgress(PdfFile pdfFile);

        public void onFileDownloaded(FileData fileData);
        public void onFileDownloadFailed(FileData fileData);
        public void onFileDownloadProgress(FileData fileData);
    }

    private boolean paused = false;
    private ArrayList<WeakReference<DownloadListener>> listeners = new ArrayList<>();
    /**
     * Pending items by storage path; these same objects are changed in place (isDownloading,
     * progress, isLocalFileExists) and handed to listeners.
     */
    HashMap<String, FileData> pendingFiles = new HashMap<>();
    HashMap<String, PdfFile> pendingPdfs = new HashMap<>();

    HashMap<String, FileDownloadTask> downloadTasks = new HashMap<>();
    HashMap<String, OnFailureListener> failureListeners = new HashMap<>();

    private HashMap<String, InstructionLoader> instructionLoaders = new HashMap<>();
    /**
     * Set by every download call; the cancel methods and success callbacks reach it only for a
     * pending path, which a download call has already created.
     */
    Context context;

    public PdfDownloadManager() {
    }

    /**
     * Adding also prunes references whose listener was collected, because removeListener(null)
     * drops cleared references; a listener added twice is notified twice.
     */
    public void addListener(DownloadListener listener) {
        listeners.add(new WeakReference<DownloadListener>(listener));

        removeListener(null);
    }

    /**
     * Removes every entry equal to this listener, plus any null or cleared reference.
     */
    public void removeListener(DownloadListener listener) {
        Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

        while(iterator.hasNext()) {
            WeakReference<DownloadListener> reference = iterator.next();
            if(reference == null || reference.get() == null || reference.get().equals(listener)) {
                iterator.remove();
            }
        }
    }

    public void cancelFileDownload(FileData fileData) {
        if(!TextUtils.isEmpty(fileData.fileName) && !TextUtils.isEmpty(fileData.registrationNumber)) {
            // Path instructions_pdf/<registration number with / replaced by _>/<fileName>, so
            // registration "LP-12/34" and name "a.pdf" give instructions_pdf/LP-12_34/a.pdf; it
            // must match downloadFile for the map keys to line up.
            String ref_path = "instructions_pdf/" + fileData.registrationNumber.replace("/", "_") + "/" + fileData.fileName;
            StorageReference ref = FirebaseStorage.getInstance().getReference().child(ref_path);

            if(pendingFiles.containsKey(ref.getPath())) {
                pendingFiles.get(ref.getPath()).isDownloading = false;

                File pdfFileFull = new File(context.getExternalFilesDir("files"), fileData.fileName);

                // удаляем скачанный частично файл
                pdfFileFull.delete();

                // событие удаления
                Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                while(iterator.hasNext()) {
                    WeakReference<DownloadListener> reference = iterator.next();
                    if(reference == null || reference.get() == null) {
                        continue;
                    }
                    // Listeners receive the cancelled item as failed, with isDownloading already
                    // false.
                    reference.get().onFileDownloadFailed(pendingFiles.get(ref.getPath()));
                }

                pendingFiles.remove(ref.getPath());
            }

            // The pending entry and failure listener are gone by the time the task's own failure
            // listener could run, so that listener then finds no key and notifies no one a second
            // time.
            if(downloadTasks.containsKey(ref.getPath())) {
                downloadTasks.get(ref.getPath()).cancel();
                downloadTasks.remove(ref.getPath()).cancel();
                failureListeners.remove(ref.getPath());
            }
        }
    }

    public void cancelPdfDownload(PdfFile pdfFile) {
        if(!TextUtils.isEmpty(pdfFile.key) && !TextUtils.isEmpty(pdfFile.md5)) {
            // Same path as in downloadPdf; the local copy is <md5>.pdf, so two versions of one key
            // do not share a file.
            String ref_path = "instructions_v1/" + pdfFile.key + "/" + pdfFile.md5 + ".pdf";
            StorageReference ref = FirebaseStorage.getInstance().getReference().child(ref_path);

            if(pendingPdfs.containsKey(ref.getPath())) {
                pendingPdfs.get(ref.getPath()).isDownloading = false;

                File pdfFileFull = new File(context.getExternalFilesDir("files"), pdfFile.md5 + ".pdf");

                // удаляем скачанный частично файл
                pdfFileFull.delete();

                // событие удаления
                Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                while(iterator.hasNext()) {
                    WeakReference<DownloadListener> reference = iterator.next();
                    if(reference == null || reference.get() == null) {
                        continue;
                    }
                    // Listeners get the very PdfFile object that was passed to downloadPdf, not
                    // the one given to this method.
                    reference.get().onPdfDownloadFailed(pendingPdfs.get(ref.getPath()));
                }

                pendingPdfs.remove(ref.getPath());
            }

            if(downloadTasks.containsKey(ref.getPath())) {
                downloadTasks.get(ref.getPath()).cancel();
                downloadTasks.remove(ref.getPath()).cancel();
                failureListeners.remove(ref.getPath());
            }
        }
    }

    public void downloadFile(Context context, final FileData fileData) {
        this.context = context;

        // Items without a file name or registration number are ignored and no listener is told.
        if(TextUtils.isEmpty(fileData.fileName) || TextUtils.isEmpty(fileData.registrationNumber)) {
            return;
        }

        String ref_path = "instructions_pdf/" + fileData.registrationNumber.replace("/", "_") + "/" + fileData.fileName;
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(ref_path);
        // One task per storage path: a repeat request is dropped while the first runs, and the new
        // FileData object is not tracked, so only the first object receives updates.
        if(downloadTasks.containsKey(ref.getPath())) {
            return;
        }


        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The listener does not capture its path; it finds it by looking itself up in
                // failureListeners, and if that entry is already gone, key stays empty and matches
                // nothing.
                String key = "";

                for (Map.Entry<String, OnFailureListener> entry : failureListeners.entrySet()) {
                    if(entry.getValue().equals(this)) {
                        key = entry.getKey();
                        break;
                    }
                }

                if(pendingFiles.containsKey(key)) {
                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }
                        // The flag is set inside the loop, so with no live listener the item keeps
                        // its previous isDownloading value before it is dropped.
                        pendingFiles.get(key).isDownloading = false;

                        reference.get().onFileDownloadFailed(pendingFiles.get(key));
                    }
                }

                downloadTasks.remove(key);
                failureListeners.remove(key);
                pendingFiles.remove(key);
            }
        };

        // getFile starts at once and writes straight to the final name in the files folder.
        FileDownloadTask downloadTask = ref.getFile(new File(context.getExternalFilesDir("files"), fileData.fileName));

        // All three maps are filled before any listener is attached; with callbacks posted to the
        // main thread, none can run before these puts when this runs on that thread.
        pendingFiles.put(ref.getPath(), fileData);
        downloadTasks.put(ref.getPath(), downloadTask);
        failureListeners.put(ref.getPath(), onFailureListener);

        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                if(pendingFiles.containsKey(taskSnapshot.getStorage().getPath())) {
                    // write the .info file
                    File infoFile = new File(PdfDownloadManager.this.context.getExternalFilesDir("files"), pendingFiles.get(taskSnapshot.getStorage().getPath()).fileName + ".info");
                    // Attached files get <fileName>.info holding only the file name, while PDFs
                    // store metadata JSON; a write error is logged and the download still counts
                    // as finished.
                    try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(infoFile))) {
                        outputStreamWriter.write(pendingFiles.get(taskSnapshot.getStorage().getPath()).fileName);
                    }
                    catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }

                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }
                        pendingFiles.get(taskSnapshot.getStorage().getPath()).isDownloading = false;
                        pendingFiles.get(taskSnapshot.getStorage().getPath()).isLocalFileExists = true;

                        reference.get().onFileDownloaded(pendingFiles.get(taskSnapshot.getStorage().getPath()));
                    }
                }

                // Clearing all three entries on success also lets the same path be downloaded
                // again later.
                downloadTasks.remove(taskSnapshot.getStorage().getPath());
                failureListeners.remove(taskSnapshot.getStorage().getPath());
                pendingFiles.remove(taskSnapshot.getStorage().getPath());
            }
        });
        downloadTask.addOnFailureListener(onFailureListener);
        downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>()
        {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Percent received, truncated to int below: 1,500 of 4,000 bytes gives 37.5 and
                // progress 37; zero of a zero total gives NaN, which casts to 0.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                if(pendingFiles.containsKey(taskSnapshot.getStorage().getPath())) {
                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }

                        pendingFiles.get(taskSnapshot.getStorage().getPath()).isDownloading = true;
                        pendingFiles.get(taskSnapshot.getStorage().getPath()).progress = (int) progress;
                        reference.get().onFileDownloadProgress(pendingFiles.get(taskSnapshot.getStorage().getPath()));
                    }
                }
            }
        });
    }

    public void downloadPdf(Context context, final PdfFile pdfFile) {
        this.context = context;

        // PDFs without a key or md5 are ignored and no listener is told.
        if(TextUtils.isEmpty(pdfFile.key) || TextUtils.isEmpty(pdfFile.md5)) {
            return;
        }

        String ref_path = "instructions_v1/" + pdfFile.key + "/" + pdfFile.md5 + ".pdf";
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(ref_path);
        // As in downloadFile, a path already downloading is not started again and the new PdfFile
        // object is not tracked.
        if(downloadTasks.containsKey(ref.getPath())) {
            return;
        }


        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Finds its own path the same way as the file download's failure listener.
                String key = "";

                for (Map.Entry<String, OnFailureListener> entry : failureListeners.entrySet()) {
                    if(entry.getValue().equals(this)) {
                        key = entry.getKey();
                        break;
                    }
                }

                if(pendingPdfs.containsKey(key)) {
                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }
                        pendingPdfs.get(key).isDownloading = false;

                        reference.get().onPdfDownloadFailed(pendingPdfs.get(key));
                    }
                }

                downloadTasks.remove(key);
                failureListeners.remove(key);
                pendingPdfs.remove(key);
            }
        };

        // Saved as <md5>.pdf, the name InstructionLoader checks to set isLocalFileExists.
        FileDownloadTask downloadTask = ref.getFile(new File(context.getExternalFilesDir("files"), pdfFile.md5 + ".pdf"));

        pendingPdfs.put(ref.getPath(), pdfFile);
        downloadTasks.put(ref.getPath(), downloadTask);
        failureListeners.put(ref.getPath(), onFailureListener);

        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                if(pendingPdfs.containsKey(taskSnapshot.getStorage().getPath())) {
                    // write the .info file
                    File infoFile = new File(PdfDownloadManager.this.context.getExternalFilesDir("files"), pendingPdfs.get(taskSnapshot.getStorage().getPath()).key + ".info");
                    // Writes <key>.info with the PdfFile json field, which InstructionLoader reads
                    // back as local_pdf; a later version of the same key overwrites it.
                    try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(infoFile))) {
                        outputStreamWriter.write(pendingPdfs.get(taskSnapshot.getStorage().getPath()).json);
                    }
                    catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }

                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }
                        pendingPdfs.get(taskSnapshot.getStorage().getPath()).isDownloading = false;
                        pendingPdfs.get(taskSnapshot.getStorage().getPath()).isLocalFileExists = true;

                        reference.get().onPdfDownloaded(pendingPdfs.get(taskSnapshot.getStorage().getPath()));
                    }
                }

                // Entries are removed even when the path was no longer pending, for example after
                // a cancel.
                downloadTasks.remove(taskSnapshot.getStorage().getPath());
                failureListeners.remove(taskSnapshot.getStorage().getPath());
                pendingPdfs.remove(taskSnapshot.getStorage().getPath());
            }
        });
        downloadTask.addOnFailureListener(onFailureListener);
        downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>()
        {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                if(pendingPdfs.containsKey(taskSnapshot.getStorage().getPath())) {
                    // событие в стек
                    Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        WeakReference<DownloadListener> reference = iterator.next();
                        if (reference == null || reference.get() == null) {
                            continue;
                        }

                        // isDownloading becomes true on the first progress event, not when the
                        // task is created.
                        pendingPdfs.get(taskSnapshot.getStorage().getPath()).isDownloading = true;
                        pendingPdfs.get(taskSnapshot.getStorage().getPath()).progress = (int) progress;
                        reference.get().onPdfDownloadProgress(pendingPdfs.get(taskSnapshot.getStorage().getPath()));
                    }
                }
            }
        });
    }


    /**
     * Only the flag is stored; passing the current value again returns early.
     */
    public void setPaused(boolean isPaused) {
        if(paused == isPaused) {
            return;
        }

        paused = isPaused;
    }
}
