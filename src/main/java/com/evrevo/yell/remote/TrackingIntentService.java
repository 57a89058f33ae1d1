/*
 * Reports the device location to the server, keeps it in a local SQLite table when that fails, and
 * uploads the stored rows in batches later. Each intent first tries to send its location directly.
 * If there is no connection, no stored device token, or the send fails, the location is saved as a
 * deferred row. Every intent then checks the table and, once it holds at least 30 rows, posts them
 * in one request and deletes the rows it sent or discarded. The helper is created in onCreate, and
 * each use opens and closes its own writable database.
 */
package com.evrevo.yell.remote;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.PrefKey;
import com.evrevo.yell.db.TrackEventsDbHelper;
import com.evrevo.yell.db.UserLocationRecord;
import com.evrevo.yell.model.user.UserSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingIntentService extends ApiIntentService {
	private TrackEventsDbHelper database;

	public TrackingIntentService() {
		super("TrackingIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (database == null)
			database = new TrackEventsDbHelper(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LatLng location = intent.getParcelableExtra("com.evrevo.yell.TRACK.LOCATION_DATA");
		String deviceToken = PrefKey.GCM_REGISTRATION_ID.readStringFromContext(this);
		// Short-circuiting means sendLocation runs only with a connection and a non-blank token;
		// otherwise, or when the send fails, the location is stored. Intents without a location go
		// straight to the deferred upload.
		if (location != null && !(CommonUtils.isNetworkConnected(this) && !CommonUtils.isBlank(deviceToken) && sendLocation(location, deviceToken))) {
			CommonUtils.logError(this, "Failed to send location %s", location);
			SQLiteDatabase db = database.getWritableDatabase();
			try {
				new UserLocationRecord(this, location).insertRow(db);
			} catch (Exception e) {
				CommonUtils.logErrorWithThrowable(this, e, "Failed to save deferred location");
			} finally {
				db.close();
			}
		}
		uploadDeferredLocations(deviceToken);
	}

	private boolean sendLocation(LatLng location, String deviceToken) {
		ApiRequest request = new ApiRequest(ApiMethod.PUSH_NEARBY).addParam("device_token", deviceToken).withLatLng(location);
		UserSummary userSummary = new UserSummary();
		// Auth is added only when a saved user can be loaded; otherwise the request carries the
		// device token alone.
		if (AuthManager.loadUser(userSummary, this))
			AuthManager.authorizeRequest(userSummary, request, this);
		CommonUtils.logError(this, "Sending location to server");
		try {
			JSONObject json = fetch(request);
			// Success means the response holds a location key whose value is true; any exception
			// counts as failure.
			return !ArrayUtils.isMissing(json, "location") && json.optBoolean("location");
		} catch (Exception e) {
			CommonUtils.logErrorWithThrowable(this, e, "Failed to send %s", request.getType());
			return false;
		}
	}

	private void uploadDeferredLocations(String deviceToken) {
		SQLiteDatabase db = database.getWritableDatabase();
		try {
			Cursor cursor = UserLocationRecord.queryUserLocations(db);
			// Upload only once enough locations have been collected
			if (cursor.getCount() < 30) {
				cursor.close();
				return;
			}
			boolean userAvailable = !CommonUtils.isBlank(deviceToken);
			List<Long> oldLocationsIds = new ArrayList<Long>();
			JSONArray sendLocations = new JSONArray();
			while (cursor.moveToNext()) {
				UserLocationRecord record = new UserLocationRecord(cursor);
				// Rows without a user id can be sent only when a device token exists. Without one
				// they are queued for deletion unsent, so they are dropped. Rows whose toJson
				// returns null are neither sent nor deleted.
				if (record.getUserId() > 0 || userAvailable) {
					JSONObject json = record.toJson();
					if (json != null) {
						sendLocations.put(json);
						oldLocationsIds.add(record.getId());
					}
				} else
					oldLocationsIds.add(record.getId());
			}
			cursor.close();
			if (!ArrayUtils.isEmpty(sendLocations)) {
				if (CommonUtils.isNetworkConnected(this)) {
					ApiRequest request = new ApiRequest(ApiMethod.GEO_USER).addParam("locations", sendLocations.toString());
					if (userAvailable)
						request.addParam("device_token", deviceToken);
					JSONObject response = fetch(request);
					// A missing or false success flag throws, which skips the deletion below, so
					// the rows remain for a later attempt.
					if (ArrayUtils.isMissing(response, "success") || !response.optBoolean("success")) {
						String message = ArrayUtils.isEmpty(response) ? "Empty response from server" : response.toString();
						throw new IOException(CommonUtils.isBlank(message) ? "Unknown error" : message);
					} else
						CommonUtils.logError(this, "Successfully sent %d locations", sendLocations.length());
				} else {
					// Clearing the ids keeps every row, including the ones that could not be sent,
					// for the next attempt.
					oldLocationsIds.clear();
					CommonUtils.logError(this, "Failed to send deferred locations - no connection");
				}
			} else
				CommonUtils.logError(this, "No locations to send");
			// Reached after a successful upload, or when nothing was sendable, in which case only
			// the dropped rows are deleted.
			if (!CommonUtils.isEmptyCollection(oldLocationsIds))
				if (UserLocationRecord.deleteUserLocations(oldLocationsIds, db) < 1)
					CommonUtils.logError(this, "Failed to delete sent locations");
		} catch (Exception e) {
			CommonUtils.logErrorWithThrowable(this, e, "Failed to send deferred locations");
		} finally {
			db.close();
		}
	}
}
