/*
 * Turns incoming push messages into a notification that opens MainActivity. A message needs a
 * numeric push type that PushType.fromCode maps and the name of a string resource; the string is
 * formatted with values from the payload. The payload's "ru.yell." keys, without the four control
 * keys, go to the intent as extras, together with a push flag, the type code and the arrival time.
 */
package com.evrevo.yell;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.NotificationHelper;
import com.evrevo.yell.model.push.PushType;

import org.json.JSONArray;
import org.json.JSONException;

public class GcmIntentService extends GcmListenerService {

	/**
	 * Prefers a JSON array of format values, so '["3","5"]' gives {"3","5"}. It falls back to the
	 * single value when the array is absent, blank, empty or fails to parse. Null means neither
	 * gave a value, and the message is then used unformatted.
	 */
	private Object[] buildMessageArgs(Bundle data) {
		Object[] messageArgs = null;
		try {
			String jsonArray = data.getString("ru.yell.message_format_values");
			JSONArray values = CommonUtils.isBlank(jsonArray) ? null : new JSONArray(jsonArray);
			if (!ArrayUtils.isEmpty(values)) {
				messageArgs = new Object[values.length()];
				for (int k = 0; k < values.length(); ++k) {
					messageArgs[k] = values.optString(k);
				}
			}
		} catch (JSONException ex) {
			CommonUtils.logErrorWithThrowable(this, ex, "Failed to parse message format values",
					new Object[0]);
		}
		if (messageArgs == null) {
			String singleValue = data.getString("ru.yell.message_format_value");
			if (!CommonUtils.isBlank(singleValue)) {
				messageArgs = new Object[]{singleValue};
			}
		}
		return messageArgs;
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		String pushTypeValue = (data == null) ? null : data.getString(
				"ru.yell.push_notification_type");
		// Only a value that CommonUtils.isDigits accepts is parsed; anything else leaves pushType
		// null, which skips the notification.
		PushType pushType = CommonUtils.isDigits(pushTypeValue) ? PushType.fromCode(Integer
				.parseInt(pushTypeValue)) : null;
		String messageResIdName = (data == null) ? null : data.getString(
				"ru.yell.message_resource_id");
		if ((pushType != null) && !CommonUtils.isBlank(messageResIdName)) {
			// The payload names the resource without the app prefix: "x" resolves to
			// R.string.ru_yell_x, and an unknown name gives 0, which skips the notification.
			int messageResId = getResources().getIdentifier("ru_yell_" +
					messageResIdName, "string", getPackageName());
			if (messageResId != 0) {
				Intent intent = new Intent(this, MainActivity.class);
				// Clean up intent data.
				Bundle extras = new Bundle(data);
				// Keys are read from the original bundle while removals go to the copy, so the
				// loop never changes the set it iterates.
				for (String key : data.keySet()) {
					if (!key.startsWith("ru.yell.") || key.equals("ru.yell.push_notification_type")
							|| key.equals("ru.yell.message_resource_id")
							|| key.equals("ru.yell.message_format_value")
							|| key.equals("ru.yell.message_format_values")) {
						extras.remove(key);
					}
				}
				extras.putBoolean("com.evrevo.yell.PushNotificationExtraKey", true);
				extras.putInt("ru.yell.push_notification_type", pushType.typeCode);
				extras.putLong("ru.yell.message_received_timestamp", System.currentTimeMillis
						());
				intent.putExtras(extras);

				PendingIntent contentIntent = NotificationHelper.createActivityPendingIntent(this,
						intent);
				if (contentIntent != null) {
					Object[] messageArgs = buildMessageArgs(data);
					String message = (messageArgs == null) ? getString(messageResId) : getString(
							messageResId, messageArgs);
					String title = getString(R.string.ru_yell_notification);
					NotificationHelper.showNotification(this, 1,
							NotificationHelper.buildNotification(this, title, message,
									contentIntent, true));
				}
			}
		}
	}

}
