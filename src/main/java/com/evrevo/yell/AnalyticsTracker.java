/*
 * Sends screen views and events to a Google Analytics Tracker, and opens and closes Flurry
 * sessions. The static methods find the tracker from any Context through its Application. They tag
 * each hit with the user's account type as custom dimension 1, and they log exceptions instead of
 * throwing. The instance methods use the held MainActivity as that context, so every presenter
 * call ends in trackScreen or sendEvent.
 */
package com.evrevo.yell;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.company.CompanyInfo;
import com.evrevo.yell.model.user.UserSummary;

public class AnalyticsTracker extends ActivityPresenterBase {

	AnalyticsTracker(MainActivity context) {
		super(context);
	}

	/**
	 * Reaches the Application directly, through an Activity or Service, through
	 * getApplicationContext, or through an Activity found by CommonUtils.getActivity. The result
	 * is null unless that Application is a YellApplication, so both senders check for null before
	 * use.
	 */
	public static Tracker getTracker(Context context) {
		Application yellApp;
		if (context instanceof Application) {
			yellApp = (Application) context;
		} else if (context instanceof Activity) {
			yellApp = ((Activity) context).getApplication();
		} else if (context instanceof Service) {
			yellApp = ((Service) context).getApplication();
		} else {
			Context appContext = context.getApplicationContext();
			if (appContext instanceof Application) {
				yellApp = (Application) appContext;
			} else {
				Activity activity = CommonUtils.getActivity(context);
				yellApp = activity != null ? activity.getApplication() : null;
			}
		}
		return yellApp instanceof YellApplication ? ((YellApplication) yellApp).getTracker() : null;
	}

	public static void trackScreen(Activity activity, String screenName) {
		if (!CommonUtils.isBlank(screenName)) {
			try {
				Tracker tracker = getTracker(activity);
				if (tracker != null) {
					tracker.setScreenName(screenName);
					tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, getUserType(activity)).build());
					// The screen name is cleared right after the send so the tracker does not keep
					// this screen set for later hits.
					tracker.setScreenName("");
				}
			} catch (Exception e) {
				CommonUtils.logErrorWithThrowable(AnalyticsTracker.class, e, "Google track screen error");
			}
		}
	}
	
	public static void sendEvent(Context context, String category, String action) {
		try {
			Tracker tracker = getTracker(context);
			if (tracker != null) {
				// The category is always the literal "android". The caller's category becomes the
				// action and the caller's action becomes the label.
				tracker.send(new HitBuilders.EventBuilder().setCustomDimension(1, getUserType(context)).setCategory("android").setAction(category).setLabel(action).build());
			}
		} catch (Exception e) {
			CommonUtils.logErrorByTagWithThrowable(AnalyticsTracker.class.getName(), e, "Google track event error");
		}
	}

	/**
	 * A MainActivity supplies the type from its account store; any other context reads it from
	 * preferences. A null type becomes an empty string, otherwise the enum constant's name is
	 * used.
	 */
	public static String getUserType(Context context) {
		UserSummary.AccountType userType;
		if (context instanceof MainActivity) {
			userType = ((MainActivity)context).getAccountStore().getUserStatus();
		} else {
			userType = PrefKey.getUserStatus(PrefKey.getPrefs(context));
		}
		return userType == null ? "" : userType.name();
	}

	/**
	 * Requires the activity's application to be a YellApplication, since it is cast unchecked to
	 * call initTracker before Flurry starts.
	 */
	void startFlurrySession() {
		((YellApplication) context.getApplication()).initTracker();
		try {
			FlurryAgent.onStartSession(context, context.getString(R.string.ru_yell_flurry_api_key));			
		} catch (Exception e) {
			CommonUtils.logErrorWithThrowable(this, e, "FAILED TO START FLURRY SESSION");
		}
	}

	public void trackCurrentScreen(String title) {
		trackScreen(context, title);
	}
	
	public void trackCounted(String category, long count, String title) {
		// For example, title "cafe" with count 42 sends the label "cafe_42", while a count of 0 or
		// a blank title sends nothing.
		if (count >= 1 && !CommonUtils.isBlank(title)) {
			trackEvent(category, title + "_" + count);
		}
	}
	
	public void trackCompanyEvent(String category, CompanyInfo companyInfo) {
		if (companyInfo != null) {
			// The company id serves as the count and its slug as the title, so a company with id 0
			// or a blank slug is not tracked.
			trackCounted(category, companyInfo.id, companyInfo.slug);
		}
	}

	public void trackEvent(String category, String title) {
		sendEvent(context, category, title);
	}

	void endFlurrySession() {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			CommonUtils.logErrorWithThrowable(this, e, "FAILED TO STOP FLURRY SESSION");
		}
	}

}
