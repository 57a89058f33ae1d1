/*
 * Builds a request to the remote API from a method type, an optional sub-path, string parameters,
 * optional image attachments and a timeout, and carries it between Android components as a
 * Parcelable. Callers chain the with and add methods, each returning the same instance, and the
 * sending side then reads getMethodUrl, getParams, getImages and getTimeout. User credentials
 * travel as two ordinary params until extractCredentials takes them out. Locations are stored as
 * lat/lon params, with suffixes 1 and 2 for a bounding box, which hasLocationOrEdition and
 * removeVolatileParams later detect.
 */
package com.evrevo.yell.remote;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.model.user.SocialNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements Parcelable {
	private final ApiMethod type;
	private final String path;
	/**
	 * addParam trims keys and values before they are stored here, and a later put under the same
	 * key replaces the earlier value.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Created only by the first accepted addImage, so getImages returns null until then; it maps a
	 * form field name to a (file name, source Uri) pair.
	 */
	private Map<String, Pair<String, Uri>> images;
	private int timeout;

	public static final Parcelable.Creator<ApiRequest> CREATOR = new Parcelable.Creator<ApiRequest>() {
		public ApiRequest createFromParcel(Parcel in) {
			return new ApiRequest(in);
		}

		public ApiRequest[] newArray(int size) {
			return new ApiRequest[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them: type name, path, timeout, param
	 * count, then the key and value arrays. A path parcelled as an empty string comes back as
	 * null.
	 */
	private ApiRequest(Parcel in) {
		this(ApiMethod.valueOf(in.readString()), nullIfBlank(in.readString()));
		timeout = in.readInt();
		int paramsSize = in.readInt();
		if (paramsSize > 0) {
			String[] keysArray = new String[paramsSize];
			String[] valuesArray = new String[paramsSize];
			in.readStringArray(keysArray);
			in.readStringArray(valuesArray);
			for (int i = 0; i < paramsSize; i++)
				params.put(keysArray[i], valuesArray[i]);
		}
	}

	private static String nullIfBlank(String input) {
		return CommonUtils.isBlank(input) ? null : input;
	}

	public ApiRequest(ApiMethod type) {
		this(type, null);
	}

	public ApiRequest(ApiMethod type, String action) {
		this.type = type;
		path = action;
	}

	/**
	 * Index 0 gives the unsuffixed keys lat and lon, and index 1 gives lat1 and lon1. Values use
	 * the default double-to-string form.
	 */
	private void putLatLng(double lat, double lon, int index) {
		String idx = index > 0 ? index + "" : "";
		params.put("lat" + idx, lat + "");
		params.put("lon" + idx, lon + "");
	}

	private boolean hasParam(String name, boolean composite) {
		// With composite set, name followed by 1 or 2 also counts, so hasParam("lat", true) is
		// true when only lat1 from withBounds is present.
		return params.containsKey(name) || composite && (params.containsKey(name + 1) || params.containsKey(name + 2));
	}

	public ApiRequest withLatLng(LatLng latLng) {
		if (latLng != null)
			putLatLng(latLng.latitude, latLng.longitude, 0);
		return this;
	}

	// Point 1 is the north-west corner, point 2 the south-east corner
	public ApiRequest withBounds(LatLngBounds bounds) {
		putLatLng(bounds.northeast.latitude, bounds.southwest.longitude, 1);
		putLatLng(bounds.southwest.latitude, bounds.northeast.longitude, 2);
		return this;
	}

	public ApiRequest withUser(SocialNetwork socialNetwork, String socialNetworkUserId, String userToken) {
		// The principal is the network code followed directly by the user id; both values stay
		// ordinary params until extractCredentials removes them.
		return addParam("X-Yell-Api-User-Principal", socialNetwork.code + socialNetworkUserId).addParam("X-Yell-Api-User-Credential", userToken);
	}

	public ApiRequest addIntParam(String name, int value) {
		return addParam(name, value + "");
	}

	public ApiRequest addLongParam(String name, long value) {
		return addParam(name, value + "");
	}

	public ApiRequest addImage(String name, Uri imageUri) {
		if (!CommonUtils.isBlank(name) && imageUri != null) {
			if (images == null)
				images = new HashMap<String, Pair<String, Uri>>();
			// Chooses the upload file name from the last path segment, or a generated name if that
			// is blank. A name with no dot or a trailing dot gets jpg, so photo and photo. both
			// become photo.jpg, while photo.png stays as it is.
			String fileName = imageUri.getLastPathSegment();
			if (CommonUtils.isBlank(fileName))
				fileName = ImageLoader.generateFileName();
			int pos = fileName.lastIndexOf(".");
			boolean startsWithDot = pos == fileName.length() - 1;
			if (pos < 0 || startsWithDot) {
				if (!startsWithDot)
					fileName += ".";
				fileName += "jpg";
			}
			// Adding under an existing field name replaces the previous image.
			images.put(name, Pair.create(fileName.trim(), imageUri));
		}
		return this;
	}

	public ApiRequest addParam(String name, String value) {
		// Blank names and null values are ignored without notice, but an empty value is kept.
		if (!CommonUtils.isBlank(name) && value != null)
			params.put(name.trim(), value.trim());
		return this;
	}

	public String getMethodUrl() {
		// Joins the type path and the optional sub-path with trailing slashes, then collapses runs
		// of slashes. For example, a type path of a/ and a sub-path of /b give a///b/, which
		// becomes a/b/.
		return (type.path + "/" + (CommonUtils.isBlank(path) ? "" : path + "/")).replaceAll("[/]+", "/");
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean hasLocationOrEdition(boolean edm) {
		// Evaluates as (!edm and edition_id present) or (some lat key and some lon key present),
		// so with edm true only coordinates count.
		return !edm && hasParam("edition_id", false) || hasParam("lat", true) && hasParam("lon", true);
	}

	public ApiMethod getType() {
		return type;
	}

	public Map<String, Pair<String, Uri>> getImages() {
		return images;
	}

	public int getTimeout() {
		return timeout;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Pair<String, String> extractCredentials() {
		// Both params are removed even when null is returned because one of them is blank, so the
		// request no longer carries either one afterwards.
		String principal = params.remove("X-Yell-Api-User-Principal");
		String credential = params.remove("X-Yell-Api-User-Credential");
		return CommonUtils.isBlank(principal) || CommonUtils.isBlank(credential) ? null : Pair.create(principal, credential);
	}

	public ApiRequest removeVolatileParams() {
		// Strips nothing unless an edition or coordinates are present. When one is, every key
		// starting with lat or lon is removed, not only the exact location keys.
		if (hasLocationOrEdition(false)) {
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
				String key = it.next().getKey();
				if (key.equals("edition_id") || key.startsWith("lat") || key.startsWith("lon"))
					it.remove();
			}
		}
		return this;
	}

	@Override
	public String toString() {
		// A JSONException leaves the result as an empty string.
		String result = "";
		try {
			result = new JSONObject().//
					put("method", getMethodUrl()).//
					put("timeout", timeout).//
					put("params", new JSONObject(params)).//
					toString();
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the Parcel constructor's read order.
		dest.writeString(type.name());
		dest.writeString(CommonUtils.isBlank(path) ? "" : path);
		dest.writeInt(timeout);
		dest.writeInt(params.size());
		if (!params.isEmpty()) {
			String[] keysArray = new String[params.size()];
			dest.writeStringArray(params.keySet().toArray(keysArray));
			// keySet and values of the same unmodified HashMap iterate in the same order, so index
			// i in both arrays belongs to one entry. Reusing the array is harmless because toArray
			// fills it again.
			dest.writeStringArray(params.values().toArray(keysArray));
		}
	}
}
