package com.evrevo.common.gps;

import android.app.Activity;
import android.content.Context;

import com.evrevo.common.task.BackgroundTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ActivityTask<A extends Activity, T> extends BackgroundTask {

    /**
     * One pool shared by every ActivityTask subclass, so at most two collect calls run at the same
     * time.
     */
    private static final Executor executor = Executors.newFixedThreadPool(2);

    protected ActivityTask(A activity) {
        super(activity);
    }

    /**
     * Override this method to collect heavy data
     */
    protected abstract T collect(A with);

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        // Nothing is delivered when the result is null or the referent is already gone.
        if (result != null) {
            Activity activity = (Activity) getReferent();
            if (activity != null) deliver((T) result, (A) activity);
        }
    }

    /**
     * Override this method to deliver your result to owner
     */
    protected abstract void deliver(T result, A with);

    @Override
    protected void onCancelRequested() {

    }

    @Override
    protected Executor getExecutor() {
        return executor;
    }

    @SuppressWarnings("unchecked")
    public A getActivity() {
        return (A) getReferent();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T doInBackground() {
        // collect is skipped when the referent is gone; the null returned here is then ignored by
        // onPostExecute.
        Object reference = getReferent();
        return reference != null ? collect((A) reference) : null;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }
}
