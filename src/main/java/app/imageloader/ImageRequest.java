/*
 * Takes one image from URL to bitmap in two steps, each a Runnable that ImageLoader runs. The
 * network step stores the bytes in a file named by the URL's hash, unless that file already
 * exists, and reports back. The decode step reads that file into bitmap and reports again. The
 * target view is held weakly, so a pending request does not keep a discarded view alive. finish
 * drops the view, and release drops both the view and the bitmap.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import ru.telrira.drugs.App;

/**
 * One image from a URL for an ImageView. Its network task keeps the file in ImageLoader's
 * "media/files" folder, its decode task reads it; both report to ImageLoader.
 */
public class ImageRequest {

    private final String url;
    private final String tag;
    private final boolean cancelable;
    private WeakReference<ImageView> target;
    /**
     * Volatile because the decode task writes it on its worker thread while getBitmap may be
     * called from another.
     */
    private volatile Bitmap bitmap;

    public ImageRequest(String url, ImageView target, String tag, boolean cancelable) {
        this.url = url;
        this.target = new WeakReference<>(target);
        this.tag = tag;
        this.cancelable = cancelable;
    }

    public String getKey() {
        return url;
    }

    public String getMemoryKey() {
        return url;
    }

    /**
     * No placeholder is kept for a plain request.
     */
    public String getPlaceholderKey() {
        return "";
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    public ImageView getTarget() {
        // Null once finish or release has cleared the reference, or once the view has been
        // garbage-collected.
        return target == null ? null : target.get();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public ImageRequest copy(boolean cancelable) {
        // The copy gets the current view, if it is still alive, under a fresh weak reference, but
        // not the bitmap.
        return new ImageRequest(url, getTarget(), tag, cancelable);
    }

    public void release() {
        target = null;
        bitmap = null;
    }

    public void finish() {
        target = null;
    }

    private File getFile() {
        // The file name is the URL's hashCode in hex; for example, a hash of 255 gives "ff".
        return new File(ImageCache.getDiskCacheDir(App.instanceRef.get(), "media/files"), Integer.toHexString(url.hashCode()));
    }

    public Runnable getNetworkTask() {
        return new Runnable() {
            @Override
            public void run() {
                File file = getFile();
                // An existing file skips the download, so a URL fetched once is served from disk
                // after that.
                if (!file.exists()) {
                    // Bytes go to a .part file that is renamed only after a complete copy, so a
                    // partly written download never takes the final name.
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } catch (Exception e) {
                        // The partial file is deleted, leaving nothing that a later request could
                        // mistake for a finished image.
                        part.delete();
                        return;
                    }
                    part.renameTo(file);
                }
                // No bitmap yet: ImageLoader hands the request on to its decode pool.
                ImageLoader.getInstance().sendResult(ImageRequest.this, 4);
            }
        };
    }

    public Runnable getDecodeTask() {
        return new Runnable() {
            @Override
            public void run() {
                // decodeFile gives null for a missing or undecodable file, and the result is
                // reported either way.
                bitmap = BitmapFactory.decodeFile(getFile().getPath());
                ImageLoader.getInstance().sendResult(ImageRequest.this, 6);
            }
        };
    }
}
