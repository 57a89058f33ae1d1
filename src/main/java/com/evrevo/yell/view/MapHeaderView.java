package com.evrevo.yell.view;

import android.content.Context;
import android.view.View;

/**
 * Прозрачный заголовок списка результатов, оставляющий место для карты под ним.
 */
public class MapHeaderView extends View {

	public MapHeaderView(Context context) {
		super(context);
	}
}
