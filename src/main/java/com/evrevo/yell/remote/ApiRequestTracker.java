/*
 * Reports the duration of each API call to Google Analytics as a timing hit labelled with its
 * outcome, and for any non-success outcome also sends an error event. Failures while reporting are
 * logged and never reach the caller.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.AnalyticsTracker;

class ApiRequestTracker {

  enum ResponseType {
    ERROR_RESPONSE  ("error"),
    API_ERROR       ("API error"),
    SUCCESS_RESPONSE("success");

    /**
     * Used as the timing hit's label.
     */
    final String text;

    ResponseType(String errorText) {
      text = errorText;
    }
  }

  static void trackRequest(Context context,
                           String method,
                           ResponseType type,
                           String error,
                           long time) {
    // With no tracker nothing is sent, not even the error event.
    final com.google.android.gms.analytics.Tracker tracker = AnalyticsTracker.getTracker(context);
    try {
      if (tracker != null) {
        tracker.send(
            new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
                .setCustomDimension(1, AnalyticsTracker.getUserType(context))
                .setCategory("android")
                .setValue(time)
                .setVariable(method)
                .setLabel(type.text)
                .build()
        );
        if (type != ResponseType.SUCCESS_RESPONSE) {
          // Error text is normalized: blank becomes "UNKNOWN ERROR", runs of whitespace collapse
          // to one space, and text over 200 characters is cut to 200 plus "...", so 250 characters
          // become 203.
          error = CommonUtils.isBlank(error) ? "UNKNOWN ERROR" : error;
          error = error.replaceAll("\\s+", " ");
          if (error.length() > 200) {
            error = error.substring(0, 200) + "...";
          }

          AnalyticsTracker.sendEvent(
              context,
              "API request error",
              (type == ResponseType.API_ERROR ? "API" : "HTTP") + ": " + error
          );
        }
      }
    } catch (Exception e) {
      CommonUtils.logErrorByTagWithThrowable(
          "MEASURE API REQUEST", e, "Google track timing error");
    }
  }
}
