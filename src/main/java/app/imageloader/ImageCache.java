/*
 * Keeps decoded drawables in an LruCache whose capacity is a fraction of the maximum heap, counted
 * in kilobytes. It can also name a disk folder, which initDiskCache creates. CacheBuilder carries
 * the context, folder name, memory ratio and disk flag into the constructor. Only the memory cache
 * is ever read or written here: flush does nothing, and close just empties memory.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;

/**
 * ImageLoader's drawables in memory (a share of the heap, least recently used first out) and the
 * folder of its disk cache under the app's cache directory.
 */
public class ImageCache {

    public static class CacheBuilder {
        final Context context;
        final String uniqueName;
        /**
         * Share of Runtime.maxMemory given to the memory cache, 0.1 unless setMemoryRatio changes
         * it.
         */
        float memoryRatio = 0.1f;
        public boolean useDiskCache = false;

        public CacheBuilder(Context context, String uniqueName) {
            this.context = context;
            this.uniqueName = uniqueName;
        }

        public void setMemoryRatio(float memoryRatio) {
            this.memoryRatio = memoryRatio;
        }
    }

    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskCacheDir;

    public ImageCache(CacheBuilder builder) {
        // sizes in kilobytes
        memoryCache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 * builder.memoryRatio)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Adding one means every entry weighs at least 1. A 1000-byte bitmap counts as 1,
                // and a 4096-byte one as 5.
                return value.getBitmap().getByteCount() / 1024 + 1;
            }
        };
        // Null when disk caching is off, which turns initDiskCache into a no-op.
        diskCacheDir = builder.useDiskCache ? getDiskCacheDir(builder.context, builder.uniqueName) : null;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public void initDiskCache() {
        if (diskCacheDir != null) {
            diskCacheDir.mkdirs();
        }
    }

    public BitmapDrawable get(String key) {
        return memoryCache.get(key);
    }

    public void put(String key, BitmapDrawable drawable) {
        memoryCache.put(key, drawable);
    }

    /**
     * The lock makes the check and the insert one step for callers of this method, so with two
     * racing calls for one key the first drawable stays.
     */
    public synchronized void putIfAbsent(String key, BitmapDrawable drawable) {
        if (memoryCache.get(key) == null) {
            memoryCache.put(key, drawable);
        }
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    /**
     * Files are written whole by the requests, so there is nothing left to write out.
     */
    public void flush() {
    }

    public void close() {
        clearMemory();
    }
}
