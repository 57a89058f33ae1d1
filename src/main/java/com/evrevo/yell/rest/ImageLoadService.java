/*
 * Each start intent carrying callback and token extras becomes a WebImage in a shared queue. One
 * ImageLoadTask drains the queue in the background, looking first in a disk cache that maps each
 * URL to a file path and then on the web. Each bitmap, or null on failure, goes back to the
 * requester through Util.sendTokenizedMessage with its view tag. The URL-to-path map is loaded
 * from SharedPreferences in onCreate and written back in onDestroy, and onDestroy also trims the
 * cached files once they pass 5 MB. Before that, onDestroy answers every pending request with null
 * and cancels a running loader.
 */
package com.evrevo.yell.rest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.evrevo.yell.AppState;
import com.evrevo.yell.ImageUtil;
import com.evrevo.yell.Util;
import com.evrevo.yell.view.image.WebImage;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * This service is responsible for image loading from a web
 * and for caching the loaded images on disk.
 */
public class ImageLoadService extends Service {

    /**
     * Static, so it holds only the queue, map and cache directory taken from the service rather
     * than the service itself. Each image is published as a separate progress value.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Pair<WebImage, Bitmap>, Void> {
        /**
         * Built with RestApiUtil.createClient(25, true) and shut down when doInBackground exits,
         * so it serves a single task.
         */
        private final HttpClient client;

        private final Queue<WebImage> queue;
        private final ConcurrentHashMap<String, String> imageCache;
        private final File cacheDir;

        /**
         * Set under the queue lock once a poll finds the queue empty; the loop then ends.
         */
        private volatile boolean drained;

        protected ImageLoadTask(ImageLoadService service) {
            super();

            this.client = RestApiUtil.createClient(25, true);

            this.queue = service.queue;
            this.imageCache = service.imageCache;
            this.cacheDir = service.getCacheDir();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... ignored) {
            // queue is never null, so the loop ends only through the breaks below.
            while (queue != null) {
                WebImage image;
                synchronized (this.queue) {
                    image = this.queue.poll();
                    if (image == null) {
                        this.drained = true;
                    }
                }
                if (image == null)
                    break;

                // The disk cache is tried first, and the web only on a miss.
                Bitmap b = getFromCache(image.uri);

                // After cancellation the bitmap is recycled instead of delivered, a null result is
                // published for this image, and the loop stops.
                if (isCancelled()) {
                    if (b != null) {
                        b.recycle();
                    }
                    publishProgress(new Pair<WebImage, Bitmap>(image, null));
                    break;
                }

                if (b == null) {
                    b = getFromWeb(image.uri, image.maxWidth);
                }

                if (isCancelled()) {
                    if (b != null) {
                        b.recycle();
                    }
                    publishProgress(new Pair<WebImage, Bitmap>(image, null));
                    break;
                }

                // A null bitmap from a failed load is still published, so the requester gets an
                // answer either way.
                publishProgress(new Pair<WebImage, Bitmap>(image, b));

                if (isCancelled()) {
                    break;
                }
            }
            // Reached on every exit from the loop.
            client.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onProgressUpdate(Pair<WebImage, Bitmap>... values) {
            if (values != null && values.length >= 1 && values[0] != null) {
                try {
                    WebImage first = values[0].first;
                    Util.sendTokenizedMessage(first.callback, first.viewTag, values[0].second);
                } catch (Exception e) {
                    Log.e("IMAGE LOAD SERVICE", "CAN'T DELIVER BITMAP TO VIEW", e);
                }
            }
        }

        /**
         * Looks the URI string up in the map. A blank path counts as a miss. An entry whose file
         * is gone or does not decode is removed, so the next request for that URL goes to the web
         * and is cached again.
         */
        private Bitmap getFromCache(Uri image) {
            Bitmap b = null;
            if (imageCache != null) {

                final String url = image.toString();

                String reference = imageCache.get(url);
                if (reference != null && reference.trim().length() > 0) {
                    File f = new File(reference);

                    if (f.exists()) {
                        b = BitmapFactory.decodeFile(f.getAbsolutePath());
                    }

                    // if there is an object in cache but no file or file can't be decoded
                    // we need clear cache
                    if (b == null) {
                        imageCache.remove(url);
                    }
                }
            }
            return b;
        }

        /**
         * Buffers and decodes the reply, scales it with compressIfNeeded to maxWidth, then stores
         * it under a name derived from the URL. I/O failures are logged and give null.
         */
        private Bitmap getFromWeb(Uri image, int maxWidth) {
            Bitmap b = null;
            try {
                final String url = image.toString();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = this.client.execute(httpGet);

                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    BufferedHttpEntity buff = new BufferedHttpEntity(entity);
                    b = BitmapFactory.decodeStream(buff.getContent());
                    buff.consumeContent();

                    if (b != null) {
                        b = ImageUtil.compressIfNeeded(b, false, maxWidth);

                        // The name is the lowercased URL without its scheme, with each run of
                        // characters other than a-z, 0-9 and '.' turned into one underscore. For
                        // example, h/a/B.jpg?x=1 after the scheme becomes h_a_b.jpg_x_1.
                        String fName = url.toLowerCase()
                                .replace("http://", "")
                                .replace("https://", "")
                                .replaceAll("[^a-z0-9\\.]+", "_")
                                ;
                        File imgFile = ImageUtil.storeImageInCache(this.cacheDir, b, fName);
                        // The map points at the stored file, or loses its entry when storing
                        // failed, so it never keeps a path for a failed store.
                        if (imageCache != null) {
                            if (imgFile != null) {
                                imageCache.put(url, imgFile.getAbsolutePath());
                            } else {
                                imageCache.remove(url);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Can't load image", e);
                b = null;
            }

            return b;
        }
    }


    /**
     * 5242880 bytes is 5 × 1024 × 1024, the size above which onDestroy trims the cached files.
     */
    private static final long MAX_IMAGE_CACHE_SIZE = 5242880; // 5M
    /**
     * Guards reading and replacing loader in doStart and onDestroy.
     */
    private final Object LOADER_LOCK = new Object();

    /**
     * Shared with the loader; offers and polls are also wrapped in synchronized(queue) for the
     * drained handshake.
     */
    private final Queue<WebImage> queue = new LinkedBlockingQueue<WebImage>();
    /**
     * URL to absolute file path. It is changed on the loader's thread and persisted on the main
     * thread, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, String> imageCache = new ConcurrentHashMap<String, String>();

    /**
     * Current task; doStart replaces it once it is drained, cancelled or no longer running.
     */
    private ImageLoadTask loader;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the persisted map is in place before the
        // first lookup.
        readImageCache();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStart(intent);
        // If the process is killed, Android redelivers the last intent, so that request is queued
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {

        // Every request still queued is answered with a null bitmap, so its view does not wait
        // forever.
        while (true){
            WebImage image = this.queue.poll();
            if (image == null)
                break;
            Util.sendTokenizedMessage(image.callback, image.viewTag, null);
        }

        synchronized (LOADER_LOCK) {
            if (this.loader != null && !this.loader.isCancelled()) {
                if (this.loader.getStatus() == AsyncTask.Status.RUNNING) {
                    // cancel(true) also interrupts the loader's thread; the loader then stops
                    // after its current image.
                    this.loader.cancel(true);
                }
            }
        }

        // The map is saved before trimming. Entries whose files the trim deletes are dropped later
        // by getFromCache once their files are found missing.
        writeImageCache();
        cleanStorageIfNeeded();

        super.onDestroy();
    }

    private void doStart(Intent intent) {
        // Intents without both extras are ignored and get no reply. A WebImage without a URI is
        // answered with null at once.
        if (intent != null && intent.hasExtra("callback") && intent.hasExtra("token")) {
            WebImage webImage = new WebImage(intent);
            if (webImage.uri == null) {
                Util.sendTokenizedMessage(webImage.callback, webImage.viewTag, null);
            } else {
                synchronized (this.queue) {
                    this.queue.offer(webImage);
                }
                synchronized (LOADER_LOCK) {
                    // A new task is started only when there is none, or the old one was cancelled,
                    // has finished or has found the queue empty.
                    if (this.loader == null ||
                            this.loader.drained ||
                            this.loader.isCancelled() ||
                            this.loader.getStatus() != AsyncTask.Status.RUNNING) {
                        this.loader = new ImageLoadTask(this);
                        // The two null parameters are ignored by doInBackground.
                        this.loader.execute((Void) null, null);
                    }
                }
            }
        }
    }


    /**
     * Copies every non-null string value from the preferences into the in-memory map.
     */
    private synchronized void readImageCache() {

        SharedPreferences p = this.getSharedPreferences(AppState.IMAGE_CACHE.name, Context.MODE_PRIVATE);
        Map<String, ?> bCache = p.getAll();
        if (bCache != null && !bCache.isEmpty()) {
            for (String key : bCache.keySet()) {
                String v = p.getString(key, null);
                if (v != null) {
                    this.imageCache.put(key, v);
                }
            }
        }
    }

    /**
     * The preferences are cleared first, so entries removed from the map also disappear from
     * storage. commit writes synchronously.
     */
    private synchronized void writeImageCache() {
        SharedPreferences.Editor ed =
                this.getSharedPreferences(
                        AppState.IMAGE_CACHE.name,
                        Context.MODE_PRIVATE)
                        .edit();

        ed.clear();

        if (!this.imageCache.isEmpty()) {
            for (String key : this.imageCache.keySet()) {
                String value = this.imageCache.get(key);
                if (value != null) {
                    ed.putString(key, value);
                }
            }
        }

        ed.commit();
    }

    /**
     * Trims only when the total size of the media storage directory is over the limit. For
     * example, with six 1 MiB files (6291456 bytes), deleting one leaves exactly 5242880, which is
     * not below the limit, so a second file goes and the total becomes 4194304. Which files go
     * depends on listFiles order.
     */
    private void cleanStorageIfNeeded() {
        File storageDir = ImageUtil.getMediaStorageDir(getCacheDir());
        if (storageDir != null) {
            long cVolume = countVolume(storageDir);
            if (cVolume > MAX_IMAGE_CACHE_SIZE) {

                // A one-element array serves as a running total that the recursive calls share and
                // lower.
                boolean empty = cleanDir(storageDir, new long[]{cVolume});
                if (!empty) {
                    Log.e(getApplication().getPackageName(), "Some files have not been deleted");
                }
            }
        }
    }

    /**
     * Adds up the lengths of all files below dir, recursing into subdirectories.
     */
    private long countVolume(File dir) {
        long v = 0;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.exists()) {
                        v += f.isDirectory() ? countVolume(f) : f.length();
                    }
                }
            }
        }
        return v;
    }

    /**
     * Deletes files, but never directories, until the shared total drops below the limit. It
     * returns true once that happens, and false if any delete or nested clean failed along the
     * way.
     */
    private boolean cleanDir(File dir, long[] iVolume) {
        boolean res = true;

        // The check on entry also stops a recursive call once an earlier sibling has brought the
        // total below the limit.
        if (iVolume[0] < MAX_IMAGE_CACHE_SIZE) {
            return res;
        }

        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.exists()) {
                        boolean opRes = false;
                        if (!f.isDirectory()) {
                            long fLength = f.length();
                            opRes = f.delete();
                            if (opRes) {
                                // Lowered only for deletions that succeeded, so the total stays
                                // accurate.
                                iVolume[0] -= fLength;
                            }
                        } else {
                            opRes = cleanDir(f, iVolume);
                        }

                        if (opRes) {
                            if (iVolume[0] < MAX_IMAGE_CACHE_SIZE) {
                                return res;
                            }
                        } else {
                            res = false;
                        }
                    }
                }
            }
        }
        return res;
    }

}
