// Stand-in for com.google.firebase:firebase-storage's FileDownloadTask (not served here): copies the
// object's file from the stand-in bucket (see FirebaseStorage) into the destination file in steps of
// 1 KB on the main looper, reporting progress after each step, then success; a missing object fails.
// While the device has no connected network the copy waits (retrying every second), as the real
// library waits for the network. cancel() stops the copy and cancels the task.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    public class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public StorageReference getStorage() {
            return reference;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalBytes;
        }
    }

    private final StorageReference reference;
    private final File destination;
    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>(cancellation.getToken());
    private final Task<TaskSnapshot> task = source.getTask();
    private final ArrayList<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputStream in;
    private OutputStream out;
    private long totalBytes = -1;
    private long transferred = 0;
    private volatile boolean canceled = false;

    FileDownloadTask(StorageReference reference, File destination) {
        this.reference = reference;
        this.destination = destination;
        handler.post(this::step);
    }

    private void step() {
        if (canceled || task.isComplete()) return;
        if (!isOnline()) {
            handler.postDelayed(this::step, 1000);
            return;
        }
        try {
            if (in == null) {
                File file = reference.storage.bucketFile(reference.getPath());
                // A missing object fails the task with this FileNotFoundException, unlike Firebase
                // Storage, which fails it with a StorageException whose code is
                // ERROR_OBJECT_NOT_FOUND.
                if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location.");
                totalBytes = file.length();
                in = new FileInputStream(file);
                out = new FileOutputStream(destination);
            }
            byte[] buffer = new byte[1024];
            int n = in.read(buffer);
            if (n > 0) {
                out.write(buffer, 0, n);
                transferred += n;
                TaskSnapshot snapshot = new TaskSnapshot(transferred);
                for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
                    listener.onProgress(snapshot);
                }
            }
            if (n < 0 || transferred == totalBytes) {
                close();
                source.trySetResult(new TaskSnapshot(transferred));
            } else {
                handler.post(this::step);
            }
        } catch (Exception e) {
            close();
            source.trySetException(e);
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (Exception ignored) {
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) reference.storage.app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean cancel() {
        if (canceled || task.isComplete()) return false;
        canceled = true;
        cancellation.cancel();
        close();
        return true;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    // The rest of Task's abstract members, answered by the underlying task.
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }
}
