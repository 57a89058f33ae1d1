/*
 * Runs one unit of work off the main thread and delivers its result on the main thread, holding
 * the requester through WeakRefHolder. execute gives the worker to the executor from getExecutor.
 * The worker checks the cancelled flag before and after doInBackground; if the flag is set, it
 * posts onCancelRequested to the main looper and calls clear. Otherwise it posts a runnable that
 * marks the task finished, calls onPostExecute and clears the reference.
 */
package com.evrevo.common.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrevo.common.app.WeakRefHolder;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("UnusedDeclaration")
public abstract class BackgroundTask<C extends Context, R, T> extends WeakRefHolder<R> {

	private final AtomicBoolean finished = new AtomicBoolean(false);
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@SuppressWarnings("FieldCanBeLocal")
	private final Cancellable worker = new Cancellable() {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// This check runs later on the main thread, so it only affects cancel checks
					// made after the runnable has run.
					if (!isAttached()) {
						cancelled.set(true);
					}
				}
			});
			if (!handleCancel()) {
				final T result = doInBackground();
				if (!handleCancel()) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							finished.set(true);
							onPostExecute(result);
							clear();
						}
					});
				}
			}
		}

		@Override
		public void cancel() {
			BackgroundTask.this.cancel();
		}
	};

	protected BackgroundTask(R requester) {
		super(requester);
	}

	protected abstract void onPostExecute(T result);

	protected abstract void onCancelRequested();

	protected abstract T doInBackground();

	protected abstract Executor getExecutor();

	public abstract C getContext();

	protected void onCancelled() {
		// noop
	}

	private boolean handleCancel() {
		final boolean cancelCheck;
		if (cancelled.get()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onCancelRequested();
				}
			});
			clear();
			cancelCheck = true;
		} else {
			cancelCheck = false;
		}
		return cancelCheck;
	}

	/**
	 * Only sets the flag and calls onCancelled on the caller's thread; running work is not
	 * interrupted, and the worker sees the flag at its next check.
	 */
	public final void cancel() {
		cancelled.set(true);
		onCancelled();
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final boolean isRunning() {
		return !finished.get() && !cancelled.get();
	}

	/**
	 * Calling this after the result was delivered, or after cancel, throws IllegalStateException.
	 */
	public final BackgroundTask execute() {
		if (finished.get()) {
			throw new IllegalStateException("Already finished");
		}
		if (cancelled.get()) {
			throw new IllegalStateException("Cancelled");
		}
		getExecutor().execute(worker);
		return this;
	}

	protected boolean isAttached() {
		return true;
	}


	public interface Cancellable extends Runnable {
		void cancel();
	}

}
