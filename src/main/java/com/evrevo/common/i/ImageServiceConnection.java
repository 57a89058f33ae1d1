/*
 * A ServiceConnection that also exposes an ImageLoadService.ServiceBinder through getBinder.
 */
package com.evrevo.common.i;

import android.content.ServiceConnection;

import com.evrevo.common.image.ImageLoadService;

public interface ImageServiceConnection extends ServiceConnection {

    ImageLoadService.ServiceBinder getBinder();
}
