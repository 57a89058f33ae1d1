package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.push.PushList;

import org.json.JSONObject;

public class NotificationsTask extends FlaggedTask {

  public NotificationsTask(TaskCallback callback, ApiRequest request, boolean showPopups) {
    super(callback, request, showPopups);
  }

  /**
   * A result without a notification list is reported with the "no notifications" message, but
   * only when the result carries no other error.
   */
  @Override
  protected TaskError checkError(JSONObject result) {
    TaskError taskError = errorResultOf(result);
    if (taskError == null && PushList.hasList(result)) {
      taskError = new TaskError(R.string.ru_yell_no_notifications);
    }
    return taskError;
  }

  @Override
  protected Object parseData(JSONObject result) {
    return validateResponse(result);
  }

  protected PushList validateResponse(JSONObject result) {
    return PushList.parse(result);
  }

}
