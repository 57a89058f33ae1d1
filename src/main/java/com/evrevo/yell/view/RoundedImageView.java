/*
 * Wraps each non-null bitmap in a rounded drawable whose corner radius is half of the bitmap's
 * shorter side, so a square bitmap shows as a circle. A null bitmap goes straight to the standard
 * ImageView behaviour.
 */
package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Изображение с возможностью установка Bitmap'а
 * с автоматическим закруглением.
 */
public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
			roundedBitmapDrawable.setAntiAlias(true);
			// A 200 by 120 bitmap gets a radius of 60, which makes its two short ends fully round.
			float cornerRadius = Math.min(bm.getWidth(), bm.getHeight()) / 2f;
			roundedBitmapDrawable.setCornerRadius(cornerRadius);
			setImageDrawable(roundedBitmapDrawable);
		} else {
			// Null clears the image through the base implementation.
			super.setImageBitmap(null);
		}
	}
}
