/*
 * Describes one API call as a method, a timeout and string parameters, and carries it through
 * Android parcels and a JSON string. writeToParcel and the parcel constructor must stay in step:
 * method name, timeout, count, then a keys array and a values array. The geo helpers write lat and
 * lon keys, with suffixes 1 and 2 for a region, and hasGeo, mergeParams and removeGeo read those
 * same key shapes. toString and fromJson form the JSON round trip.
 */
package com.evrevo.yell.rest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.WGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCall implements Parcelable {
	private final Map<String, String> params = new HashMap<String, String>();
	private final ApiMethod method;
	private int timeout = 0;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(method.name());
		out.writeInt(timeout);

		out.writeInt(params.size());
		
		if (!params.isEmpty()) {
			// One array of exactly the right size is reused by both toArray calls, so keys must be
			// written before values overwrites it. Both arrays come from the same unchanged
			// HashMap, so index i pairs a key with its value.
			String[] w = new String[params.size()];
			String[] keys = params.keySet().toArray(w);
			out.writeStringArray(keys);
			String[] values = params.values().toArray(w);
			out.writeStringArray(values);
		}
	}
	
	public static final Parcelable.Creator<ApiCall> CREATOR = new Parcelable.Creator<ApiCall>() {

		@Override
		public ApiCall createFromParcel(Parcel in) {
			return new ApiCall(in);
		}

		@Override
		public ApiCall[] newArray(int size) {
			return new ApiCall[size];
		}
		
	};
	
	public ApiCall(ApiMethod method) {
		this.method = method;
	}
	
	public ApiCall(Parcel in) {
		this(ApiMethod.valueOf(in.readString()));
		timeout = in.readInt();
		
		int c;
		
		// A count of 0 reads no arrays, matching writeToParcel, which writes none when params is
		// empty.
		if ((c = in.readInt()) > 0) {
			String[]  keys = new String[c], values = new String[c];
			
			in.readStringArray(keys);
			in.readStringArray(values);
			
			for (int i = 0; i < c; i++)
				params.put(keys[i], values[i]);
		}	
	}

	public ApiCall(ApiMethod method, Map<String, String> params) {
		this(method);
		
		if (params != null)
			this.params.putAll(params);
	}
	
	public ApiMethod getMethod() {
		return method;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Map<String, String> getParams() {
		return params;
	}
	
	public void setParams(Map<String, String> params) {
		if (params != null)
			this.params.putAll(params);
	}
	
	/**
	 * Adds only keys not already present. Geo keys (names starting with lat or lon, or edition_id)
	 * are also skipped while this call has geo, e.g. with lat and lon set, incoming lat1 and
	 * edition_id are dropped. hasGeo is checked again for each key, so a geo key merged earlier in
	 * the loop can block later ones.
	 */
	public void mergeParams(Map<String, String> params) {
		for (String k : params.keySet()) {
			if (	!this.params.containsKey(k) &&
					!(
						(	k.startsWith("lat") || k.startsWith("lon") || 
							k.equals("edition_id")) && hasGeo()
					)) 
			{
				this.params.put(k, params.get(k));
			}
		}
	}
	
	/**
	 * Null names or values are ignored, and values are trimmed.
	 */
	public void addParam(String name, String value) {
		if (name != null && value != null)
			this.params.put(name, value.trim());
	}
	
	public void addGeoPoint(GeoPoint p) {
		addGeoPoint(p, 0);
	}
	
	public void addWgs(WGS p) {
		params.put("lat", "" + p.lat);
		params.put("lon", "" + p.lon);
	}
	
	public void addGeoRegion(GeoPoint lt, GeoPoint rb) {
		addGeoPoint(lt, 1);
		addGeoPoint(rb, 2);
	}
	
	/**
	 * Index 0 writes plain lat and lon; 1 and 2 write lat1/lon1 and lat2/lon2. The E6 ints go
	 * through Util.toWgs first.
	 */
	private void addGeoPoint(GeoPoint p, int idx) {
		String s = idx > 0 ? "" + idx : "";
		
		params.put("lon" + s, "" + Util.toWgs(p.getLongitudeE6()));
		params.put("lat" + s, "" + Util.toWgs(p.getLatitudeE6()));
	}
	
	/**
	 * True if edition_id is set (unless locationOnly) or if a lat-form key and a lon-form key both
	 * exist; e.g. lat1 with lon2 counts, lat alone does not.
	 */
	public boolean hasGeo(boolean locationOnly) {
		return 	(!locationOnly && hasGeo("edition_id", false)) || 
				(hasGeo("lat", true) && hasGeo("lon", true));
	}
	
	public boolean hasGeo() {
		return hasGeo(false);
	}
	
	public void removeGeo() {
		// Entries are removed through the iterator, so the map is not modified behind the loop,
		// which would throw ConcurrentModificationException.
		for (Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {
			String k = i.next().getKey();
			
			if ( k.startsWith("lat") || k.startsWith("lon") || k.equals("edition_id"))
				i.remove();
		}
	}
	
	/**
	 * With withIdx, the forms suffixed 1 and 2 also count.
	 */
	private boolean hasGeo(String pName, boolean withIdx) {
		return 	params.containsKey(pName)
				|| 
				(	withIdx && (params.containsKey(pName + "1") || params.containsKey(pName + "2")));
	}
	
	@Override
	public String toString() {
		String s = "";
		
		// A JSONException leaves the empty string as the result.
		try {
			s = new JSONObject().
					put("method", method.name()).
					put("timeout", timeout).
					put("params", new JSONObject(params)).
					toString();
		} catch (JSONException e) {	}
		
		return s;
	}
	
	/**
	 * Returns null when the JSON is malformed or method or params is missing. An unknown method
	 * name makes valueOf throw IllegalArgumentException, which is not caught here. The timeout
	 * defaults to 0.
	 */
	public static ApiCall fromJson(String v) {
		ApiCall call;
		
		try {
			JSONObject obj = new JSONObject(v);

			call = new ApiCall(ApiMethod.valueOf(obj.getString("method")));
			call.setParams(jsonToMap(obj.getJSONObject("params")));
			call.setTimeout(obj.optInt("timeout", 0));
		} catch (JSONException e) {
			call = null;
		}
		
		return call;
	}

	private static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
		Iterator<?> keys = json.keys();
		String name;
		
		Map<String, String> map = new HashMap<String, String>();
		
		while (keys.hasNext()) {
			name = keys.next().toString();
			map.put(name, json.getString(name));
		}
		
		return map;
	}
}
