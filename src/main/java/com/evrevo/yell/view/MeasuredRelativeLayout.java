/*
 * After each measure pass, the layout hands itself to a single listener that it holds through a
 * weak reference, so registering a listener does not keep that listener alive. Once the listener
 * has been collected, notification is skipped without error.
 */
package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Передает заданному слушателю события на измерение.
 */
public class MeasuredRelativeLayout extends RelativeLayout {

	/**
	 * Weak reference to the only registered listener; null when none is set.
	 */
	private WeakReference<ViewMeasureListener<RelativeLayout>> listener;

	public MeasuredRelativeLayout(Context context) {
		super(context);
	}

	public MeasuredRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasuredRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public MeasuredRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The base measure runs first, so the measured width and height are already set when the
		// listener reads them.
		ViewMeasureListener<RelativeLayout> currentListener = listener == null ? null : listener.get();
		if (currentListener != null) {
			currentListener.onViewMeasured(this);
		}
	}

	/**
	 * Добавляет слушатель события на измерение.
	 * @param listener слушатель для оповещения о выполенении измерений
	 */
	public void setOnViewMeasureListener(ViewMeasureListener<RelativeLayout> listener) {
		// Registering the same instance again changes nothing; passing null or a different
		// listener first clears and drops the old reference.
		if (this.listener != null) {
			// already assigned
			if (listener != null && this.listener.get() == listener) {
				// same listener
				return;
			} else {
				// clear current reference
				this.listener.clear();
				this.listener = null;
			}
		}
		if (listener != null) {
			// register new listener
			this.listener = new WeakReference<ViewMeasureListener<RelativeLayout>>(listener);
		}
	}
}
