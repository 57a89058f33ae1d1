/*
 * Sends an API call as a POST and reports upload progress on the inherited progress dialog. With
 * no URIs the call goes out as a plain form; otherwise it goes as a multipart body with the call's
 * params and one file part per content URI. The constructor picks a spinner or a bar from whether
 * any URIs were given. requestApi checks for cancellation between steps and caps the body at 50
 * MiB. The multipart entity reports progress to this object as its Observer, and update forwards
 * Integer values through publishProgress to onProgressUpdate, which moves the bar.
 */
package com.evrevo.yell.rest;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public abstract class PhotoUploadApiRequest<T> extends SyncRestApiRequest<T> implements Observer {

    private static final long MAX_REQUEST_LENGTH = 50 * 1024 * 1024; //50Mb

    private final Uri[] uris;

    private final ContentResolver resolver;

    private final int errorRequestMsgId;

    PhotoUploadApiRequest(ContentViewPopulator<T> processor, ViewGroup target, Uri[] uris,
                          int progressMessageId, int errorRequestMsgId) {
        super(processor, target, progressMessageId);
        YellActivity app = Util.app(target);
        this.uris = uris;
        this.resolver = app.getContentResolver();
        this.errorRequestMsgId = errorRequestMsgId;
        // A null or empty URI array means a plain form request with an indeterminate spinner;
        // otherwise a horizontal bar is shown, and requestApi later sets its max to the byte
        // length.
        boolean hasFile = uris != null && uris.length > 0;
        dialog.setIndeterminate(!hasFile);
        dialog.setProgressStyle(!hasFile ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    protected JSONObject requestApi(ApiCall data) {
        HttpEntity p;
        try {
            if (uris == null || uris.length <= 0) {
                p = RestApiUtil.createSimpleFormEntity(data);
            } else {
                // The IOException is caught below and turned into errors JSON with
                // errorRequestMsgId.
                if (resolver == null) throw new IOException("No resolver to get photo to upload");
                if (isCancelled()) {
                    return null;
                }
                AndroidMultipartEntity multipartEntity = new AndroidMultipartEntity(resolver, this);
                for (String key : data.getParams().keySet()) {
                    multipartEntity.addPart(key, (String) data.getParams().get(key));
                    if (isCancelled()) {
                        return null;
                    }
                }
                for (int i = 0; i < uris.length; i++) {
                    Uri uri = uris[i];
                    // The URI's last path segment names the file part; a blank segment falls back
                    // to a generated image file name.
                    String fileName = uri.getLastPathSegment();
                    if (Util.isBlank(fileName)) {
                        fileName = Util.createImageFileName();
                    }
                    // Parts are named photo[0], photo[1] and so on, in array order.
                    multipartEntity.addPart("photo[" + i + "]", fileName.trim(), uri);
                }
                long length = multipartEntity.getContentLength();
                // 50 * 1024 * 1024 = 52,428,800 bytes, well under Integer.MAX_VALUE, so the int
                // cast for setMax below cannot overflow. A larger body returns errors JSON with
                // too_many_photos and is never sent.
                if (length > MAX_REQUEST_LENGTH) {
                    return RestApiUtil.errorJson(null, R.string.too_many_photos);
                } else {
                    dialog.setMax((int) length);
                }
                p = multipartEntity;
                // 300 seconds replaces the default of 25 that processRequest uses when no timeout
                // is set.
                data.setTimeout(300); //5 minutes for file upload
            }
        } catch (IOException e) {
            return RestApiUtil.errorJson(e, errorRequestMsgId);
        }
        if (isCancelled()) return null;
        JSONObject result = callRestApi(data, p);
        return isCancelled() ? null : result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        dialog.setProgress(values[0]);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Integer notifications move the bar; any other payload is ignored.
        if (data instanceof Integer) {
            publishProgress((Integer) data);
        }
    }
}
