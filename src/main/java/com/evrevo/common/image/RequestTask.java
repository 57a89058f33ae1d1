/*
 * Runs one image load in the background and hands the bitmap back to its ImageRequest. The
 * constructor links the task to the request, so ImageRequest.cancel reaches the running task.
 * doInBackground turns the source into a local file URI and decodes it. onPostExecute passes the
 * result, possibly null, to deliver.
 */
package com.evrevo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evrevo.common.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Loads one ImageRequest on the service's load executor: a web image is downloaded once into the
 * cache directory under the MD5 of its URL, then decoded to the requested size like a content or
 * file URI, and handed to the request on the main thread.
 */
class RequestTask extends ImageTask<ImageRequest, Bitmap> {

    private static final int TIMEOUT = 15000;

    private final ImageLoadService service;

    RequestTask(ImageLoadService service, ImageRequest request) {
        super(request);
        this.service = service;
        // Registering here lets a later cancel of the request also cancel this task.
        request.setTask(this);
    }

    static void notifyEmpty(ImageRequest request, Bitmap bitmap) {
        request.deliver(bitmap);
    }

    @Override
    protected Bitmap doInBackground() {
        ImageRequest request = getReferent();
        // A missing or already cancelled request does no work and yields null.
        if (request == null || request.isCancelled()) return null;
        String uri = request.source;
        // Web sources become file URIs of their cached copy and absolute paths become file URIs;
        // other sources, such as content URIs, pass through unchanged.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            File file = download(uri);
            uri = file == null ? null : Uri.fromFile(file).toString();
        } else if (uri.startsWith("/")) {
            uri = Uri.fromFile(new File(uri)).toString();
        }
        // This checks the task's own cancel flag again, because the download may have been cut
        // short.
        if (uri == null || isCancelled()) return null;
        ImageSize size = request.size;
        // A null size is passed on as 0 by 0.
        return new ContentUriLoader<RequestTask>(this).decodeFile(uri, size == null ? 0 : size.width,
                size == null ? 0 : size.height, request.crop);
    }

    private File download(String url) {
        // The same URL always maps to the same file name, so a cached copy is found before any
        // network access.
        String name = CommonUtils.md5Hex(url.getBytes());
        File secondary = service.getSecondaryCacheDir();
        // A copy in the secondary cache is reused, but new downloads are written only to the
        // primary directory.
        if (secondary != null && new File(secondary, name).exists()) return new File(secondary, name);
        File dir = service.getPrimaryCacheDir();
        File file = new File(dir, name);
        if (file.exists()) return file;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File temp = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CommonUtils.logError(this, "HTTP %d for %s", connection.getResponseCode(), url);
                return null;
            }
            in = connection.getInputStream();
            // Writing to a temp file and renaming it means a partial download never sits under the
            // final name, which the exists check above would treat as complete.
            temp = File.createTempFile(name, ".tmp", dir);
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0 && !isCancelled()) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            if (!isCancelled() && temp.renameTo(file)) return file;
        } catch (IOException e) {
            CommonUtils.logErrorWithThrowable(this, e, "Can't load %s", url);
        } finally {
            CommonUtils.closeQuietly(out);
            CommonUtils.closeQuietly(in);
            if (connection != null) connection.disconnect();
            // After a successful rename the temp file no longer exists, so only refused, failed or
            // cancelled downloads are deleted here.
            if (temp != null && temp.exists()) temp.delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageRequest request = getReferent();
        if (request != null) request.deliver(result);
    }

    @Override
    protected void onCancelRequested() {
        // noop: a cancelled request shows nothing
    }

    @Override
    protected Executor getExecutor() {
        return service.getLoadExecutor();
    }

    @Override
    public Context getContext() {
        return service;
    }
}
