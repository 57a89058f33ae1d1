/*
 * Describes a task failure by a string resource id or by a literal message. Shared constants cover
 * the common cases.
 */
package com.evrevo.common.task;

import android.content.Context;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.R;

import java.io.Serializable;

public class TaskError implements Tag, Serializable {

	public static final TaskError LOAD_ERROR = new TaskError(R.string.ru_yell_load_error);
	public static final TaskError USER_LOGIN = new TaskError(R.string.ru_yell_user_login);
	public static final TaskError AUTH_FAILED = new TaskError(R.string.ru_yell_auth_failed);
	public static final TaskError CANCELLED = new TaskError(R.string.ru_yell_cancelled);

	public int messageResId;
	public String message;

	public TaskError(int messageResId) {
		this.messageResId = messageResId;
	}

	public TaskError(String message) {
		this.message = message;
	}

	/**
	 * A non-blank message wins, then a non-zero resource id, then defaultResId: TaskError(0) with
	 * defaultResId X yields the text of X.
	 */
	public String getMessage(Context context, int defaultResId) {
		return (!CommonUtils.isBlank(message)) ? message : context.getString(
				(messageResId != 0) ? messageResId : defaultResId);
	}

	@Override
	public String toString() {
		// Prints both fields, so whichever one is unset shows as 0 or null.
		return "ASYNC TASK ERROR [" + messageResId + "] " + message;
	}

}
