/*
 * Spinner adapter that shows the selected value with the platform's simple_spinner_item and
 * dropdown rows with the app's spinner_dropdown_item; one constructor starts empty, the other
 * takes an initial array.
 */
package com.evrevo.yell.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evrevo.yell.R;

public class YellSpinnerAdapter<T> extends ArrayAdapter<T> {

	
	public YellSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(R.layout.spinner_dropdown_item);
	}

	public YellSpinnerAdapter(Context context, T[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(R.layout.spinner_dropdown_item);
	}
}
