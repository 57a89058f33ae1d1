/*
 * Base for background API tasks that fetch a JSON response for an input and parse it into a
 * result. Subclasses supply the context lookup, the fetch and the parse, and register their open
 * HttpURLConnection through setConnection so that cancellation can disconnect it.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.task.ErrorHandlingTask;
import com.evrevo.yell.R;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

abstract class ApiTask<Ref, I, T> extends ErrorHandlingTask<Context, Ref, T> {
	protected static final Executor THREAD_POOL = new ThreadPoolExecutor(
			1, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	protected final I input;
	private final Object lock = new Object();
	protected final String errorMessage;

	private volatile boolean disconnectHandled;

	private HttpURLConnection connection;

	protected ApiTask(Ref ref, I input) {
		super(ref);
		this.input = input;
		errorMessage = contextOf(ref).getString(R.string.ru_yell_load_error);
	}

	@Override
	public final Context getContext() {
		Ref ref = getReferent();
		return ref == null ? null : contextOf(ref);
	}

	/**
	 * Cancellation is checked before fetching, before parsing and before keeping the result, so a
	 * cancelled task returns null even when fetch and parse completed.
	 */
	protected final T fetchAndParse(I input) {
		T result = null;
		if (!isCancelled()) {
			JSONObject json = fetchJson(input);
			if (!isCancelled()) {
				T parsed = parseResult(json);
				if (!isCancelled()) {
					result = parsed;
				}
			}
		}
		return result;
	}

	protected abstract Context contextOf(Ref ref);
	protected abstract JSONObject fetchJson(I input);

	protected abstract T parseResult(JSONObject json);

	protected final void setConnection(HttpURLConnection connection) {
		synchronized (lock) {
			this.connection = connection;
		}
	}

	@Override
	protected void onCancelled() {
		// The unlocked read skips the lock after the first call and the locked recheck lets only
		// one caller proceed; disconnect runs on a new thread so onCancelled does not wait for it.
		if (!disconnectHandled) {
			synchronized (lock) {
				if (disconnectHandled) {
					return;
				}
				disconnectHandled = true;
				if (connection == null) {
					return;
				}
			}
			new Thread(new Runnable() {
				@Override public void run() {
					connection.disconnect();
				}
			}).start();
		}
	}
}
