package com.evrevo.yell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evrevo.common.i.Consumer;

import java.lang.ref.WeakReference;

class ActivityTasks {
	/**
	 * Runs once: performAction is called only while the activity is still held, and the reference
	 * is released afterwards in every case.
	 */
	private static abstract class ActivityTask extends ActivityPresenter implements Runnable {
        protected ActivityTask(final MainActivity activity) {
			super (activity);
		}

        protected abstract void performAction(final MainActivity activity);
		
		@Override
		public final void run() {
			final MainActivity activity = getReferent();
			if (activity != null) {
				performAction(activity);
			}

			clear();
		}
	}
	
	static class RestartAction extends ActivityTask {
		RestartAction(final MainActivity activity) {
			super(activity);
		}

		@Override
		protected void performAction(MainActivity activity) {
			activity.cancelDelayedTask();
			activity.setLoadingState(false);
		}
	}
	
	static class RefreshAction extends ActivityTask {
		RefreshAction(final MainActivity activity) {
			super(activity);
		}
		
		@Override
		protected void performAction(MainActivity activity) {
			activity.scheduleDelayedTask();
		}
	}
	
	static class OpenAction extends ActivityTask {
		OpenAction(final MainActivity activity) {
			super(activity);
		}
		
		@Override
		protected void performAction(MainActivity activity) {
			activity.onStartupResume();
		}
	}
	
	static class ProgressDialogHelper extends ActivityPresenter implements DialogInterface.OnCancelListener,
			DialogInterface.OnDismissListener, Consumer<Long> {
		private boolean finished;
		
		ProgressDialogHelper(final MainActivity activity) {
			super(activity);
		}
		
		@Override
		public void onResult(final Long result) {
			// Cancel and dismiss can both fire after a result; finished makes only the first one
			// act.
			if (!finished) {
				finished = true;
				final MainActivity activity = getReferent();
				if (activity != null) {
					// With no edition chosen yet, the first edition is taken, so at least one id
					// must exist.
					if (activity.getEditionId() < 1L) {
						activity.setEdition(activity.getEditions().getIds()[0]);
					}

					activity.showMainFragment(true);
				}

				clear();
			}
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			onResult(null);
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			onResult(null);
		}
	}
	
	/**
	 * Holds the navigator weakly so a registered receiver does not keep it alive; it does nothing
	 * once it has been collected.
	 */
	static class WeakReceiver extends BroadcastReceiver {
		private final WeakReference<MainNavigator> host;

		WeakReceiver(final MainNavigator mainNavigator) {
			host = new WeakReference<MainNavigator>(mainNavigator);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final MainNavigator mainNavigator = host.get();
			if (mainNavigator != null) {
				mainNavigator.notifyNavChanged();
			}
		}
	}
}
