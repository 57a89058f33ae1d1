/*
 * Backs a list adapter with a PagedList, counting items and fetching them by position from its
 * items list.
 */
package com.evrevo.common.adapter;

import com.evrevo.yell.model.PagedList;

public abstract class ItemListAdapter<T, D extends PagedList<T>> extends DataListAdapter<T, D> {
	@Override
	protected int countItems(D data) {
		return data.items.size();
	}

	@Override
	protected T getItemFor(D data, int position) {
		return data.items.get(position);
	}
}
