/*
 * Serves the app's editions from parallel resource arrays of ids, names, prepositional names,
 * latitudes and longitudes. Each array is reordered by the edition order array, so index i of
 * every list refers to the same edition. Lists load lazily and stay cached until reset. Lookups by
 * edition id go through findIndex, and the current edition comes from the activity's edition id.
 */
package com.evrevo.yell;

import android.content.res.TypedArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class EditionList extends ActivityPresenterBase {

	private List<LatLng> locations;
	private int[] ids;
	private int[] order;
	private String[] names;
	private String[] prepositions;

	public EditionList(MainActivity activity) {
		super(activity);
	}

	private String getEditionLabel(long editionId, boolean prepositional) {
		final int index = this.findIndex(editionId);
		String result = null;
		if (index >= 0) {
			final String[] includeLabels = prepositional ? this.getPrepositions() : this.getNames();
			if (index < includeLabels.length) {
				result = includeLabels[index];
			}
		}
		return result;
	}

	/**
	 * Every edition array must match the order array's length; otherwise IllegalStateException is
	 * thrown.
	 */
	private void checkSize(int size) {
		if (size != getCount()) {
			throw new IllegalStateException("Inconsistent list sizes");
		}
	}

	private void loadStringArray(String[] values, int arrayId) {
		String[] raw = context.getResources().getStringArray(arrayId);
		copyOrdered(values, raw);
	}

	/**
	 * Position i takes raw[map[i]]; for example, order {2,0,1} and raw {a,b,c} give {c,a,b}.
	 */
	private void copyOrdered(String[] values, String[] raw) {
		final int[] map = getOrder();
		this.checkSize(raw.length);
		for (int i = 0; i < map.length; i++) {
			values[i] = raw[map[i]];
		}
	}

	/**
	 * Coordinates are read once as floats defaulting to 0, and the typed arrays are then recycled.
	 * A negative or out-of-range index gives null.
	 */
	private LatLng getLatLng(int index) {
		LatLng result = null;
		if (index >= 0) {
			if (locations == null) {
				final TypedArray lats = context.getResources().obtainTypedArray(R.array.ru_yell_edition_lats);
				final TypedArray lons = context.getResources().obtainTypedArray(R.array.ru_yell_edition_lons);
				this.checkSize(lats.length());
				this.checkSize(lons.length());
				final int count = getCount();
				final int[] indexes = getOrder();
				locations = new ArrayList<LatLng>(count);
				for (int i = 0; i < count; i++) {
					locations.add(new LatLng(lats.getFloat(indexes[i], 0), lons.getFloat(indexes[i], 0)));
				}
				lats.recycle();
				lons.recycle();
			}
			result = index < locations.size() ? locations.get(index) : null;
		}
		return result;
	}

	private int[] getOrder() {
		if (order == null) {
			order = context.getResources().getIntArray(R.array.ru_yell_edition_order);
		}
		return order;
	}

	private int getCount() {
		return getOrder().length;
	}

	/**
	 * Ids below 1 and ids not in the list give -1.
	 */
	public int findIndex(long editionId) {
		int result = -1;
		if (editionId >= 1) {
			final int[] all = this.getIds();
			for (int i = 0; i < all.length; i++) {
				if (editionId == all[i]) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	public int[] getIds() {
		if (ids == null) {
			final int[] raw = context.getResources().getIntArray(R.array.ru_yell_edition_ids);
			final int[] map = getOrder();
			this.checkSize(raw.length);
			ids = new int[raw.length];
			for (int i = 0; i < map.length; i++) {
				ids[i] = raw[map[i]];
			}
		}
		return ids;
	}

	public String getName(long editionId) {
		return getEditionLabel(editionId, false);
	}

	public String[] getNames() {
		if (names == null) {
			names = new String[this.getCount()];
			this.loadStringArray(names, R.array.ru_yell_edition_names);
		}
		return names;
	}

	public LatLng getLocation(long editionId) {
		return editionId < 1 ? null : getLatLng(findIndex(editionId));
	}

	public String[] getPrepositions() {
		if (prepositions == null) {
			prepositions = new String[this.getCount()];
			this.loadStringArray(prepositions, R.array.ru_yell_edition_prepos);
		}
		return prepositions;
	}

	/**
	 * Drops every cache, including the order, so the next call rereads all resources.
	 */
	public void reset() {
		ids = null;
		order = null;
		names = null;
		prepositions = null;
		locations = null;
	}

	public int getCurrentIndex() {
		return findIndex(context.getEditionId());
	}

	/**
	 * The activity's own location wins. Otherwise it uses the current edition's coordinates, or
	 * null when the edition is unknown.
	 */
	public LatLng getCurrentLocation() {
		LatLng result = context.getLocation();
		if (result == null) {
			result = getLatLng(getCurrentIndex());
		}
		return result;
	}
}
