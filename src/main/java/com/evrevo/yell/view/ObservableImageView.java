package com.evrevo.yell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Выполняет уведомление наблюдающего объекта после установки изображения.
 * Гарантируется, что измерение было выполнено.
 */
public class ObservableImageView extends MeasureNotifyingImageView {

	public ObservableImageView(Context context) {
		super(context);
	}

	public ObservableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// Before the first measure pass nothing is sent here, because onMeasure notifies anyway.
		// Posting lets setImageBitmap return before the listener runs.
		if (bitmap != null && isMeasured()) {
			// notify asynchronously once the new bitmap is set
			post(new Runnable() {
				@Override
				public void run() {
					notifyListener();
				}
			});

		}
	}
}
