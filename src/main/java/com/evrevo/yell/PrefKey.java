/*
 * Names every stored preference and wraps its reads and writes in one SharedPreferences file,
 * opened through the application context under MainActivity's class name. Keys are built from the
 * constant name. List values are joined with a comma or pipe on write and split back on read.
 * Methods taking a Context return an editor that the caller must apply, while methods taking an
 * Editor let several changes share one apply.
 */
package com.evrevo.yell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.user.UserSummary;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Набор ключей настроечных параметров приложения
 */
public enum PrefKey {
	APP_VERSION,
	LAUNCH_COUNT,
	SKIP_INTRO,
	SKIP_LOGIN,
	CURRENT_LAUNCH_COUNT,

	EDITION_ID,

	USER_EMAIL,
	USER_PASSWORD,
	USER_TYPE,
	USER_ID,
	USER_EXTERNAL_ID,
	USER_STATUS,

	SKIP_RATE_ME,

	TW_ACESS_TOKEN,
	TW_TOKEN_SECRET,
	TW_MAX_URL_LENGTH,
	TW_URL_LENGTH_SAVED_TIME,

	FSQ_ACCESS_TOKEN,
	FSQ_TOKEN_EXPIRES,

	OK_ACESS_TOKEN,
	OK_TOKEN_RECEIVED,

	RECENT,
	SHOWN_POPUP_EDITIONS,
	FRIENDS_REQUESTED,
	GCM_REGISTRATION_ID,
	SEARCH_HINT_LIST,
	GEO_HINT_LIST,

	TRACK_UID,
	TRACK_SESSION_UID,
	TRACK_SESSION_START,

	SKIP_PHOTO_DESCRIPTION,
	LAST_LOCATION_UPDATE,
	TOP_CATEGORIES_CACHED,
	;

	/**
	 * The stored key is the prefix plus the lowercased name; for example, LAUNCH_COUNT becomes
	 * ru.yell.app.config.launch_count. Renaming a constant changes its key, so values stored under
	 * the old name would no longer be found.
	 */
	@Override
	public String toString() {
		return "ru.yell.app.config." + this.name().toLowerCase();
	}

	/**
	 * The splitter is wrapped in a character class, so '|' is matched literally. Blank pieces are
	 * dropped, so 'a,,b' reads as [a, b]. A missing, blank or all-blank value returns null instead
	 * of an empty list.
	 */
	private ArrayList<String> readList(SharedPreferences reader, String splitter) {
		final String raw = reader.getString(this.toString(), "");
		ArrayList<String> result = null;
		if (!CommonUtils.isBlank(raw)) {
			final String[] value = raw.split("[" + splitter + "]");
			result = new ArrayList<>(value.length);
			for (final String str : value) {
				if (!CommonUtils.isBlank(str)) {
					result.add(str);
				}
			}
			if (result.isEmpty()) {
				result = null;
			}
		}
		return result;
	}

	static void removeAll(Editor writer, PrefKey... keys) {
		if (keys != null && keys.length > 0) {
			for (final PrefKey key : keys) {
				key.remove(writer);
			}
		}
	}

	/**
	 * A null or empty list removes the key, matching readList's null for no entries. Values that
	 * contain the splitter come back split into several entries.
	 */
	private void writeList(ArrayList<String> values, Editor writer, String splitter) {
		if (!CommonUtils.isEmptyCollection(values)) {
			writer.putString(toString(), TextUtils.join(splitter, values));
		} else {
			remove(writer);
		}
	}

	/**
	 * Removes account credentials, social tokens and the friends flag in the caller's editor;
	 * nothing is written until that editor is applied.
	 */
	static void clearUserData(Editor writer) {
		removeAll(writer, USER_EMAIL, USER_PASSWORD, USER_EXTERNAL_ID, USER_TYPE,
				USER_ID, USER_STATUS,
				OK_ACESS_TOKEN, OK_TOKEN_RECEIVED,
				TW_ACESS_TOKEN, TW_TOKEN_SECRET,
				FSQ_ACCESS_TOKEN, FSQ_TOKEN_EXPIRES,
				FRIENDS_REQUESTED
		);
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * On the first call, creates a 32-character hex id from a random UUID without hyphens and
	 * persists it at once. Later calls return the stored id.
	 */
	public static String getOrCreateTrackUid(Context context) {
		String result = TRACK_UID.readStringFromContext(context);
		if (CommonUtils.isBlank(result)) {
			final UUID trackUid = UUID.randomUUID();
			result = trackUid.toString().replace("-", "");
			TRACK_UID.saveString(context, result).apply();
		}
		return result;
	}

	public static UserSummary.AccountType getUserStatus(SharedPreferences reader) {
		return UserSummary.AccountType.fromName(USER_STATUS.readString(reader));
	}

	/**
	 * Returns an uncommitted editor; the lint warning is suppressed because callers apply it
	 * themselves.
	 */
	@SuppressLint("CommitPrefEdits")
	public Editor saveLong(Context context, long value) {
		return getPrefs(context).edit().putLong(this.toString(), value);
	}

	@SuppressLint("CommitPrefEdits")
	public Editor saveString(Context context, String value) {
		return getPrefs(context).edit().putString(this.toString(), value);
	}

	@SuppressLint("CommitPrefEdits")
	public Editor saveBoolean(Context context, boolean value) {
		return setBoolean(getPrefs(context).edit(), value);
	}

	public Editor setInt(Editor writer, int value) {
		return writer.putInt(this.toString(), value);
	}

	public Editor setLong(Editor writer, long value) {
		return writer.putLong(this.toString(), value);
	}

	/**
	 * A blank value removes the key instead of storing it.
	 */
	public Editor setString(Editor writer, String value) {
		return CommonUtils.isBlank(value)
				? writer.remove(this.toString())
				: writer.putString(this.toString(), value);
	}

	public Editor setBoolean(Editor writer, boolean value) {
		return writer.putBoolean(this.toString(), value);
	}

	public void remove(Editor writer) {
		writer.remove(this.toString());
	}

	public void saveCommaList(ArrayList<String> values, Editor writer) {
		writeList(values, writer, ",");
	}

	public boolean readBoolean(Context context) {
		return readBoolean(getPrefs(context));
	}

	public boolean readBoolean(SharedPreferences reader) {
		return reader.getBoolean(this.toString(), false);
	}

	public long readLong(Context context) {
		return readLong(getPrefs(context));
	}

	public long readLong(SharedPreferences reader) {
		return reader.getLong(this.toString(), 0);
	}

	public void savePipeList(ArrayList<String> values, Editor writer) {
		writeList(values, writer, "|");
	}

	/**
	 * Absent keys read as 0 here; readBoolean gives false and readString gives null for absent
	 * keys.
	 */
	public int readInt(SharedPreferences reader) {
		return reader.getInt(this.toString(), 0);
	}

	public String readStringFromContext(Context context) {
		return readString(getPrefs(context));
	}

	public String readString(SharedPreferences reader) {
		return reader.getString(this.toString(), null);
	}

	public ArrayList<String> readCommaList(SharedPreferences reader) {
		return readList(reader, ",");
	}

	public ArrayList<String> readPipeList(SharedPreferences reader) {
		return readList(reader, "|");
	}
}
