/*
 * Loads images into ImageViews through one shared instance that looks in an ImageCache, fetches on
 * a network thread pool, decodes on a decode pool, and hands results to the main thread. load
 * registers each request in pendingRequests under its key, then either shows a cached drawable at
 * once or queues the request's network task. Worker code reports back through sendResult, and the
 * main-looper Handler turns message 4 or 6 into a drawable for deliverDrawable. pendingRequests is
 * a plain HashMap with no locking, shared by load, cancel and deliverDrawable. Cache upkeep (open,
 * flush, clear memory, close) runs off the calling thread through CacheTask.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.telrira.drugs.App;

public class ImageLoader {

	/**
	 * deliverDrawable calls this with the request tag, after finish(), and only for requests that
	 * are not cancelable.
	 */
	public interface LoadCallback {
		void onLoadFinished(String tag);
	}

	/*
	 * Number of network connection threads and decode threads: twice the
	 * available processors
	 */
	private static int poolSize = Runtime.getRuntime().availableProcessors() * 2;
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	/**
	 * Created eagerly when the class loads, so the constructor reads the context from
	 * App.instanceRef at that moment.
	 */
	private static ImageLoader instance = new ImageLoader();
	private LoadCallback listener;
	private final ThreadPoolExecutor networkExecutor;
	private final ThreadPoolExecutor decodeExecutor;
	private final BlockingQueue<Runnable> networkQueue;
	private final BlockingQueue<Runnable> decodeQueue;
	private final Queue<ImageRequest> requestQueue;
	private Handler handler;
	/**
	 * Holds one request per key; putting a second request with the same key replaces the first.
	 */
	private HashMap<String, ImageRequest> pendingRequests = new HashMap<>();
	private ImageCache cache;
	private File cacheDir;

	// 0 = flush, 1 = open disk cache, 2 = clear memory, 3 = close
	protected class CacheTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// The first parameter picks the operation; a code outside 0 to 3 does nothing.
			int code = (int) params[0];
			switch (code) {
				case 1:
					openDiskCache();
					break;
				case 2:
					clearMemoryCache();
					break;
				case 3: {
					closeCache();
					break;
				}
				case 0: {
					flushCache();
					break;
				}
			}
			return null;
		}
	}

	private ImageLoader() {
		Context context = App.instanceRef.get();
		ImageCache.CacheBuilder cb = new ImageCache.CacheBuilder(context, "media/cache");
		cb.setMemoryRatio(0.20f);
		cb.useDiskCache = true;
		cache = new ImageCache(cb);
		//init cache
		new CacheTask().execute(1);
		networkQueue = new LinkedBlockingQueue<>(); // pool queue for object of
		// class Runnable
		decodeQueue = new LinkedBlockingQueue<>();// pool queue for object of
		// class Runnable
		//algorithm of thread pool execute:
		// 1) If fewer than corePoolSize threads are running, the Executor always prefers
//		   adding a new thread rather than queuing.
//       2) If corePoolSize or more threads are running, the Executor always prefers
//		   queuing a request rather than adding a new thread.
//       3) If a request cannot be queued, a new thread is created unless this would
//		   exceed maximumPoolSize, in which case the task will be rejected.
		requestQueue = new LinkedBlockingQueue<>();
		// Because core equals maximum and both queues are unbounded, no thread beyond poolSize is
		// added and tasks are not rejected for lack of room; extra work waits in the queue.
		networkExecutor = new ThreadPoolExecutor(poolSize, poolSize, 1, keepAliveUnit, networkQueue);
		decodeExecutor = new ThreadPoolExecutor(poolSize, poolSize, 1, keepAliveUnit, decodeQueue);
		Looper looper = Looper.getMainLooper();
		// Bound to the main looper so that all view updates below happen on the UI thread.
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				ImageRequest request = (ImageRequest) msg.obj;
				switch (msg.what) {
					case 4: {
					/*
					 * Retrieve decoded bitmap, reset member variable and
					 * deliver to target view
					 */
						Bitmap bitmap = request.getBitmap();// decoded bitmap
						request.setBitmap(null);
						if (bitmap != null) {
							// An existing cached drawable wins, so requests for one key share a
							// single drawable.
							BitmapDrawable drawable = cache.get(request.getKey());
							if (drawable == null) {
								drawable = new BitmapDrawable((App.instanceRef.get().getResources()), bitmap);
								cache.putIfAbsent(request.getKey(), drawable);
							}
							deliverDrawable(request, drawable, false);
						} else {
							try {
								Log.e("111", "try to decode " + request.getUrl());
								if (!TextUtils.isEmpty(request.getUrl()))
									submitDecode(request);
							} catch (Exception e) {
							}
						}
						break;

					}
					case 5:
						break;
					case 6: {
						Bitmap bitmap = request.getBitmap();// decoded bitmap
						request.setBitmap(null);
						if (bitmap != null) {
							BitmapDrawable drawable = new BitmapDrawable((App.instanceRef.get().getResources()), bitmap);
							// Unlike case 4, a new drawable is always built and shown; it is
							// stored only when the key has no entry.
							if (cache.get(request.getKey()) == null) {
								cache.put(request.getKey(), drawable);
							}
							deliverDrawable(request, drawable, false);
						}
						break;
					}
					default:
						super.handleMessage(msg);
				}
			}

		};
	}

	private void openDiskCache() {
		if (cache != null) {
			cache.initDiskCache();
			cacheDir = ImageCache.getDiskCacheDir(App.instanceRef.get(), "media/files");
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}
	}

	private void flushCache() {
		if (cache != null) {
			cache.flush();
		}
	}

	private void closeCache() {
		if (cache != null) {
			cache.close();
			// With cache set to null, later CacheTask operations do nothing.
			cache = null;
		}
	}

	private void clearMemoryCache() {
		if (cache != null) {
			cache.clearMemory();
		}
	}

	/**
	 * With a placeholder, the view cross-fades from it to the new drawable over the given
	 * milliseconds.
	 */
	private void fadeInImage(ImageView imageView, Drawable placeholder, Drawable drawable, int animationDurationMs) {
		if (placeholder != null) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[]{placeholder, drawable});
			imageView.setImageDrawable(td);
			td.startTransition(animationDurationMs);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public void clearMemoryAsync() {
		new CacheTask().execute(2);
	}

	public ImageCache getCache() {
		return cache;
	}

	/**
	 * Matches by ImageView identity; cancel removes the match from the map, and returning at once
	 * keeps the loop from going on over a changed map.
	 */
	private boolean cancelSameRequest(ImageRequest request) {
		for (ImageRequest ir : pendingRequests.values()
				) {
			if (ir.getTarget() == request.getTarget()) {
				cancel(ir);
				return true;
			}
		}
		return false;
	}

	void submitDecode(final ImageRequest request) {
		decodeExecutor.execute(request.getDecodeTask());
	}

	void sendResult(final ImageRequest request, int event) {
		handler.obtainMessage(event, request).sendToTarget();
	}

	public void load(ImageRequest req) {
		BitmapDrawable memoryBitmap = cache.get(req.getMemoryKey());
		// On a memory-key hit, a non-cancelable copy is shown without fading and the original is
		// cancelled.
		if (memoryBitmap != null && req.isCancelable()) {
			ImageRequest request = req.copy(false);
			cancel(req);
			deliverDrawable(request, memoryBitmap, true);
			return;
		}
		// The same key already pending for the same view: nothing more is done, so no second fetch
		// starts.
		if (pendingRequests.containsKey(req.getKey()) &&
				pendingRequests.get(req.getKey()).getTarget() == req.getTarget())
			return;
		while (cancelSameRequest(req)) ;
		pendingRequests.put(req.getKey(), req);
		BitmapDrawable drawable = cache.get(req.getKey());
		if (drawable == null) {
			instance.networkExecutor.execute(req.getNetworkTask());
		} else
			deliverDrawable(req, drawable, false);
	}

	public void cancel(ImageRequest request) {
		if (request != null) {
			pendingRequests.remove(request.getKey());
			request.release();
		}
	}

	void deliverDrawable(ImageRequest request, BitmapDrawable drawable, boolean isMemoryCached) {
		BitmapDrawable placeHolderDrawable = cache.get(request.getPlaceholderKey());
		ImageView view = request.getTarget();
		if (view != null) {
			// Fades only for a non-cancelable result that did not come from the memory hit in load
			// and has a placeholder in the cache.
			if (!request.isCancelable() && !isMemoryCached && placeHolderDrawable != null) {
				fadeInImage(view, placeHolderDrawable, drawable, 200);
			} else {
				view.setImageDrawable(drawable);
			}
		}
		if (!request.isCancelable()) {
			request.finish();
			if (listener != null)
				listener.onLoadFinished(request.getTag());
		}
		pendingRequests.remove(request.getKey());
		// A cancelable request that reached its view is followed by a load of its non-cancelable
		// copy before it is cancelled.
		if (view != null && request.isCancelable()) {
			load(request.copy(false));
			cancel(request);
		}
	}

}
