/*
 * Gives BaseAdapter typed rows: getView looks up the item at the position and passes it, with that
 * position, to getItemView, which builds the row view.
 */
package com.evrevo.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ItemViewAdapter<T> extends BaseAdapter {
    
    @Override
    public abstract T getItem(int position);
    
    protected abstract View getItemView(T item, int index, View convertView, ViewGroup parent);
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getItem(position), position, convertView, parent);
    }
}
