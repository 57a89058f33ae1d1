/*
 * Turns PushLoadTask's untyped callbacks into MainActivity hooks that do nothing until a subclass
 * overrides them. Each override casts the callback, so a callback that is not a MainActivity fails
 * with ClassCastException.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.model.push.PushDetails;

public class MainActivityTask extends PushLoadTask {

  public MainActivityTask(MainActivity activity, ApiRequest request) {
    super(activity, request);
  }

  /**
   * The default returns the given activity unchanged.
   */
  protected MainActivity getActivity(MainActivity activity) {
    return activity;
  }

  protected void onTaskResult(TaskError error, MainActivity activity) {
    // do nothing
  }

  @Override
  protected MainActivity getActivity(Object callback) {
    return getActivity((MainActivity) callback);
  }

  @Override
  protected void handleUpdate(PushDetails counts, Object callback) {
    onPushResult(counts, (MainActivity) callback);
  }

  protected void onPushResult(PushDetails counts, MainActivity activity) {
    // do nothing
  }

  @Override
  protected void handleResult(TaskError error, Object callback) {
    onTaskResult(error, (MainActivity) callback);
  }

  @Override
  protected void onNoUpdates(Object callback) {
    // Having no push updates is reported through onDone, not onPushResult.
    onDone((MainActivity) callback);
  }

  protected void onDone(MainActivity activity) {
    // do nothing
  }
}
