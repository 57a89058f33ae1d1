/*
 * Describes one image download request: source Uri, view tag, maximum width and reply Messenger.
 * It can be built directly or rebuilt from an Intent, and toIntent packs the same fields into an
 * Intent for ImageLoadService. Both conversions use the same keys, and the view tag travels under
 * "token".
 */
package com.evrevo.yell.view.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;

import com.evrevo.yell.rest.ImageLoadService;

public class WebImage {
    public final String viewTag;
    public final Uri uri;
    public final int maxWidth;
    public final Messenger callback;

    public WebImage(Uri uri, String viewTag, int maxWidth, Messenger callback) {
        this.viewTag = viewTag;
        this.uri = uri;
        this.maxWidth = maxWidth;
        this.callback = callback;
    }

    /**
     * Without extras, the tag and callback become null and maxWidth becomes 0.
     */
    public WebImage(Intent intent) {
        this(
                intent.getData(),
                intent.getExtras() == null ? null : intent.getExtras().getString("token"),
                intent.getExtras() == null ? 0 : intent.getExtras().getInt("maxWidth"),
                intent.getExtras() != null ? (Messenger)intent.getExtras().get("callback") : null
        );
    }

    public Intent toIntent(Context c){
        Intent i = new Intent(c, ImageLoadService.class);
        i.setData(uri);
        i.putExtra("callback", callback);
        i.putExtra("maxWidth", maxWidth);
        i.putExtra("token", viewTag);

        return i;
    }
}
