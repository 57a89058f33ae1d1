/*
 * Base ArrayAdapter that inflates rows from its own layoutId and hands binding to fillView.
 * getView reuses convertView only when reuseConvert is set and isReusable accepts it. getContext
 * is narrowed to YellActivity for subclasses.
 */
package com.evrevo.yell.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;

public abstract class YellArrayAdapter<T> extends ArrayAdapter<T> {

	private final int layoutId;
	private final boolean reuseConvert;
	
	public YellArrayAdapter(YellActivity context, int layoutId, boolean reuseConvert) {
		// list_item is only handed to ArrayAdapter; getView is overridden, so rows always come
		// from layoutId through createView.
		super(context, R.layout.list_item);
		
		this.layoutId = layoutId;
		this.reuseConvert = reuseConvert;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		final View view;
		// For example, with reuseConvert false every call inflates a new row; with it true, a
		// non-null convertView is reused unless isReusable rejects it for this item.
		if (!reuseConvert || convertView == null || !isReusable(convertView, item)) {
			view = createView(position, item);
		} else {
			view = convertView;
		}
		
		fillView(position, item, view, parent);
		return view;
	}

	@Override
	public final YellActivity getContext() {
		Context context = super.getContext();
		// The constructor only accepts a YellActivity, so this check guards the cast.
		if (!(context instanceof YellActivity))
			throw new IllegalStateException("Not a Yell activity context");
		
		return (YellActivity) context;
	}
	
	protected boolean isReusable(View convertView, T item) {
		return true;
	}
	
	protected View createView(int pos, T item) {
		return Util.inflate(layoutId, getContext());
	}
	
	protected abstract void fillView(int position, T item, View view, ViewGroup parent);

	protected static void setText(View v, int id, CharSequence text) {
		// The row passed in must be a ViewGroup for this cast to succeed.
		Util.setText(text, (ViewGroup) v, id);		
	}
}
