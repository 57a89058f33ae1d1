/*
 * Bound service that runs image requests on a load pool and keeps on-disk caches under a 50 MiB
 * limit. onCreate resolves the cache directories once. Binding returns the ServiceBinder and
 * clears the stopping flag. Through the binder, each load request becomes a RequestTask, with
 * fewer concurrent threads allowed on slow networks. Unbinding raises stopping, cancels queued
 * tasks, shuts down both pools and trims the caches.
 */
package com.evrevo.common.image;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.BackgroundTask;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageLoadService extends Service {

    /**
     * Cache size limit in bytes (50 MiB).
     */
    private static final long IMAGE_CACHE_SIZE__LIMIT = 52428800L;

    /**
     * Two core threads. The maximum is reset in submitRequest each time a request is submitted.
     */
    private final ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(2, 5,
            1000L, TimeUnit.MILLISECONDS, new RequestQueue());

    private final ThreadPoolExecutor cleanupExecutor = new ThreadPoolExecutor(1, 2,
            500L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Set by clearCache and cleared in onBind. While it is set, requests that have a source are
     * skipped without any callback.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Held while submitting and while draining and shutting down the pools, so these two never
     * interleave.
     */
    private final Object lock = new Object();

    private ServiceBinder binder;

    private File primaryCacheDir;
    private File secondaryCacheDir;


    /**
     * *************** For inner purpose ********************
     */

    /**
     * Submits a request for execution.
     */
    private void submitRequest(ImageRequest request) {
        // A request without a source is not queued; it is passed straight to
        // RequestTask.notifyEmpty.
        if (request.source != null) {
            if (!stopping.get()) {
                synchronized (lock) {
                    // Example: on mobile data or with no connection at most 3 load threads run, on
                    // Wi-Fi 5.
                    loadExecutor.setMaximumPoolSize(isOnSlowNetwork() ? 3 : 5);
                    new RequestTask(this, request).execute();
                }
            }
        } else {
            RequestTask.notifyEmpty(request, null);
        }
    }

    /**
     * Trims the cache directory when it exceeds the size limit.
     */
    private void trimCache(File cacheDir) {
        if (cacheDir != null) {
            // The whole tree is measured first; deletion starts only above 50 MiB. The running
            // total goes in a one-element array so the recursion in deleteToLimit can lower it in
            // place.
            long usedSize = sizeOf(cacheDir);
            boolean deleted = true;
            if (usedSize > IMAGE_CACHE_SIZE__LIMIT)
                deleted = deleteToLimit(cacheDir, new long[]{usedSize});
            if (!deleted) CommonUtils.logError(ImageLoadService.class, "Some files have not been deleted");
        }
    }

    /**
     * Purges task queue by cancelling all cancellable tasks.
     */
    private void drainQueue(ThreadPoolExecutor executor) {
        BlockingQueue<Runnable> queue = executor.getQueue();
        Runnable task;
        // Polling stops at the first entry that is not Cancellable. That entry has already been
        // removed from the queue without being cancelled.
        while ((task = queue.poll()) instanceof BackgroundTask.Cancellable)
            ((BackgroundTask.Cancellable) task).cancel();
    }

    /**
     * Recursively deletes files until cache will be trimmed to less then
     * {@link #IMAGE_CACHE_SIZE__LIMIT}
     */
    private boolean deleteToLimit(File dir, long[] cSize) {
        // Stops as soon as the shared running total is under the limit.
        if (cSize[0] < IMAGE_CACHE_SIZE__LIMIT) return true;
        if (dir != null && dir.exists()) {
            boolean result = true;
            // dirSize is 0 for a directory, so only the lengths of deleted files lower the total.
            long dirSize = dir.isDirectory() ? 0 : dir.length();
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            CommonUtils.logError(ImageLoadService.class, "CLEANING DIR " + dir.getAbsolutePath());
            // A null listing means dir is a plain file, or could not be listed, and it is deleted
            // directly.
            if (files == null) {
                if (dir.delete()) cSize[0] -= dirSize;
                result = cSize[0] < IMAGE_CACHE_SIZE__LIMIT;
            } else {
                // listFiles gives no guaranteed order, so which cached files go first is
                // arbitrary.
                for (File file : files) {
                    if (file.exists()) {
                        boolean deleted;
                        if (!file.isDirectory()) {
                            CommonUtils.logError(ImageLoadService.class, "DELETING FILE " + file.getAbsolutePath());
                            long fSize = file.length();
                            deleted = file.delete();
                            if (deleted) cSize[0] -= fSize;
                        } else deleted = deleteToLimit(file, cSize);
                        if (deleted) {
                            if (cSize[0] < IMAGE_CACHE_SIZE__LIMIT) {
                                result = true;
                                break;
                            }
                        } else result = false;
                    }
                }
                // Reached only when a deletion failed and the limit was not met. The directory
                // itself is then tried, but File.delete removes a directory only when it is empty.
                if (!result) {
                    CommonUtils.logError(ImageLoadService.class, "REMOVING DIR " + dir.getAbsolutePath());
                    if (dir.delete()) cSize[0] -= dirSize;
                    result = cSize[0] < IMAGE_CACHE_SIZE__LIMIT;
                }
            }
            return result;
        }
        return true;
    }

    /**
     * Returns an approximate size of cached files.
     */
    private long sizeOf(File dir) {
        // Sums file lengths recursively. A null, missing or non-directory argument gives 0.
        long count = 0;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) for (File file : files)
                if (file.exists()) count += (file.isDirectory() ? sizeOf(file) : file.length());
        }
        return count;
    }

    private void cancelRequest(ImageRequest request) {
        request.cancel();
    }

    /**
     * Interrupts all operations, purges task queue and trims caches.
     */
    private void clearCache() {
        // Raised before taking the lock, so submissions that check it from now on are skipped.
        stopping.set(true);
        synchronized (lock) {
            drainQueue(loadExecutor);
            loadExecutor.shutdownNow();
            drainQueue(cleanupExecutor);
            cleanupExecutor.shutdownNow();
        }
        // Trims the app's internal cache directory and the directory ImageLoader.cacheDir returns
        // for true.
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            trimCache(cacheDir);
        }
        cacheDir = ImageLoader.cacheDir(this, true);
        if (cacheDir != null) trimCache(cacheDir);
    }

    /**
     * This method returns {@code true} if there is no connection or it is neither
     * Wi-Fi, WiMAX nor Ethernet.
     */
    private boolean isOnSlowNetwork() {
        // No active network counts as slow. TYPE_ETHERNET is checked only from API 13, where that
        // constant was added.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager != null ? manager.getActiveNetworkInfo() : null;
        if (ni == null) return true;
        return ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_WIMAX &&
                (Build.VERSION.SDK_INT < 13 || ni.getType() != ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Handed to clients by onBind. It forwards load and cancel to the owning service.
     */
    public static class ServiceBinder extends Binder {

        private final ImageLoadService service;

        private ServiceBinder(ImageLoadService service) {
            this.service = service;
        }

        public void load(ImageRequest request) {
            service.submitRequest(request);
        }

        public void cancel(ImageRequest request) {
            service.cancelRequest(request);
        }
    }

    /**
     * ***************** GETTERS ****************
     */

    File getPrimaryCacheDir() {
        return primaryCacheDir;
    }

    File getSecondaryCacheDir() {
        return secondaryCacheDir;
    }

    ThreadPoolExecutor getLoadExecutor() {
        return loadExecutor;
    }

    ThreadPoolExecutor getCleanupExecutor() {
        return cleanupExecutor;
    }

    /**
     * ************* SYSTEM *********************
     */

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned on every bind until onUnbind clears it.
        if (binder == null) binder = new ServiceBinder(this);
        stopping.set(false);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A secondary directory is kept only when it equals the primary. Otherwise it is dropped,
        // and a missing primary falls back to the app cache dir. If neither resolves, both use the
        // app cache dir.
        primaryCacheDir = ImageLoader.cacheDir(this, false);
        secondaryCacheDir = ImageLoader.cacheDir(this, true);

        if (primaryCacheDir != null || secondaryCacheDir != null) {
            if (secondaryCacheDir != null && secondaryCacheDir.equals(primaryCacheDir)) {
                primaryCacheDir = secondaryCacheDir;
            } else {
                secondaryCacheDir = null;
                if (primaryCacheDir == null) primaryCacheDir = getCacheDir();
            }
        } else primaryCacheDir = secondaryCacheDir = getCacheDir();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding stops all loading and trims the caches before the binder is released.
        clearCache();
        binder = null;
        return super.onUnbind(intent);
    }
}
