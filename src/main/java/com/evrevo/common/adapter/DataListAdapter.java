/*
 * Turns one data object of type D into a list adapter: subclasses count items in D and fetch them
 * by index. A null data object acts as an empty list.
 */
package com.evrevo.common.adapter;

public abstract class DataListAdapter<T,D> extends ItemViewAdapter<T>
{
    
    private D data;
    
    protected abstract int countItems(D data);
    protected abstract T getItemFor(D data, int index);
    
    public final D getData() {
        return data;
    }
    
    public void setData(D data) {
        this.data = data;
    }
    
    @Override
    public final int getCount() {
        return data == null?0:countItems(data);
    }

    @Override
    public final T getItem(int position) {
        // The position goes straight to getItemFor, so any range check is left to the subclass.
        return data == null?null:getItemFor(data,position);
    }

}
