package com.evrevo.yell.view;

import android.view.View;

/**
 * Оповещает об успешном измерении значений вьюхи.
 * @param <V> тип отдаваемой вьюхи
 */
public interface ViewMeasureListener<V extends View> {

	/**
	 * Called after every measure pass, possibly many times, with the measured sizes already set.
	 */
	void onViewMeasured(V view);
}
