/*
 * Splits the delivered result into success or failure. doInBackground records a failure with
 * setError, and onPostExecute then calls onError instead of onSuccess.
 */
package com.evrevo.common.task;

import android.content.Context;

public abstract class ErrorHandlingTask<C extends Context, R, T> extends BackgroundTask<C, R, T> {

	private TaskError error;

	protected ErrorHandlingTask(R requester) {
		super(requester);
	}

	protected abstract void onSuccess(T result);

	protected abstract void onError(TaskError error);

	@Override
	protected void onPostExecute(final T result) {
		if (error != null) {
			onError(error);
		} else {
			onSuccess(result);
		}
	}

	protected final void setError(TaskError error) {
		this.error = error;
	}

	@Override
	protected void onCancelRequested() {
		// A cancellation reaches onError with a null error, so implementations must accept null.
		onError(null);
	}

}
