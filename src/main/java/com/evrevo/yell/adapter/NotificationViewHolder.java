/*
 * Binds one push notification row: the message text, the formatted day it was added, and a round
 * image that shows either the notification's picture or a fallback logo.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.R;
import com.evrevo.yell.model.push.PushNotification;

public class NotificationViewHolder {
    private final TextView messageView;
    private final TextView dateView;
    private final ViewGroup imageContainer;
    private final ImageView imageView;

    /**
     * Target size for remote pictures. It is created on the first bind that has an image and
     * reused for later binds of this holder.
     */
    private ImageSize imageLoader;

    public NotificationViewHolder(final View view) {
        messageView = (TextView) view.findViewById(R.id.ru_yell_item_notification_message);
        dateView = (TextView) view.findViewById(R.id.ru_yell_item_notification_date);
        imageContainer = (ViewGroup) view.findViewById(R.id.ru_yell_item_notification_image);
        imageView = ImageLoader.findImageView(imageContainer);
    }

    public void bind(final @NonNull PushNotification pushNotification) {
        final Context context = messageView.getContext();
        CommonUtils.setText(messageView, pushNotification.message);
        dateView.setText(CommonUtils.formatDay(context, pushNotification.addedTime, true));
        // Both branches set the background, scale type and drawable, because a reused row may
        // still carry the other branch's values. The no-image case also first rebinds the
        // container with null.
        if (CommonUtils.isBlank(pushNotification.image)) {
            ImageLoader.bindImage(imageContainer, null);
            imageContainer.setBackgroundResource(R.drawable.ru_yell_round_red);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.ru_yell_logo_icon_white);
        } else {
            // The old drawable is cleared before loading, so the previous picture does not show
            // while the new one arrives.
            imageView.setImageDrawable(null);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageContainer.setBackgroundResource(R.drawable.ru_yell_round_grey);
            if (imageLoader == null) {
                imageLoader = new ImageSize(context, R.dimen.ru_yell_preview_photo_size);
            }
            ImageLoader.load(pushNotification.image, imageContainer, imageLoader, 0, true);
        }
    }
}
