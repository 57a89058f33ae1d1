package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Выполняет вызов указанных слушателей во время измерения ImageView.
 */
public class MeasureNotifyingImageView extends ImageView {

	/** Слушатель на измерение вьюхи */
	private WeakReference<ViewMeasureListener<ImageView>> listener;
	/** Выполнилось ли измерение */
	private boolean measured;

	public MeasureNotifyingImageView(Context context) {
		super(context);
	}

	public MeasureNotifyingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasureNotifyingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MeasureNotifyingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/** Оповещает обозреваталя о выполненном измерении */
	protected void notifyListener() {
		// Held weakly, so once the listener is collected notifications stop without error.
		ViewMeasureListener<ImageView> currentListener = listener == null ? null : listener.get();
		if (currentListener != null) {
			currentListener.onViewMeasured(this);
		}
	}

	/**
	 * Проверяет, что измерения вьюхи были произведены.
	 * @return true -- если измерения вьюхи были произведены
	 */
	protected final boolean isMeasured() {
		// Stays true after the first measure pass.
		return measured;
	}

	/**
	 * Final, so subclasses hook notifyListener instead. It runs after the measured size is set, on
	 * every pass.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measured = true;
		notifyListener();
	}

	/**
	 * Добавляет слушатель события на измерение.
	 * @param measureListener слушатель для оповещения о выполенении измерений
	 */
	public void setOnViewMeasureListener(ViewMeasureListener<ImageView> measureListener) {
		// The same instance is a no-op. Null or a different listener replaces the current one.
		if (listener != null) {
			// already assigned
			if (measureListener != null && listener.get() == measureListener) {
				// same listener
				return;
			} else {
				// clear current reference
				listener.clear();
				listener = null;
			}
		}
		if (measureListener != null) {
			// register new listener
			listener = new WeakReference<>(measureListener);
		}
	}
}
