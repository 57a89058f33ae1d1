/*
 * Makes the measured height equal to the measured width just before the inherited measure
 * notification runs, so both layout and listener see a square, for example 300 by 300 for a width
 * of 300.
 */
package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Перекрывает стандартное заполнение всегда квадратными размерами.
 */
public class SquareImageView extends MeasureNotifyingImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void notifyListener() {
		int measuredWidth = getMeasuredWidth();
		// Done here because the base onMeasure is final, and this call runs inside it right after
		// the standard measurement.
		setMeasuredDimension(measuredWidth, measuredWidth);
		super.notifyListener();
	}
}
