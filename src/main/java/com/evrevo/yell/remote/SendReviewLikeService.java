/*
 * Sends a like or unlike for a review in the background and reports the outcome to the app by
 * broadcast. createLikeIntent builds the request on the caller's side, choosing unvote when the
 * review is already voted, applying auth and marking the review as not votable. onHandleIntent
 * reads the review id back from the request params, calls the API, and broadcasts the server's
 * voted flag and vote count.
 */
package com.evrevo.yell.remote;

import android.content.Intent;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.AnalyticsTracker;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.Review;

import org.json.JSONObject;

public class SendReviewLikeService extends ApiIntentService {
	public SendReviewLikeService() {
		super("YellSendReviewLikeService");
	}

	public static Intent createLikeIntent(Review review, MainActivity mainActivity) {
		Intent intent = null;
		ApiRequest request = new ApiRequest(review.isVoted ? ApiMethod.UNVOTE_REVIEW : ApiMethod.VOTE_FOR_REVIEW).addLongParam("id", review.id);
		// Returns null without changing the review when auth cannot be applied, so callers must
		// check the result.
		if (mainActivity.getAccountStore().applyAuth(request)) {
			review.canVote = false;
			intent = YellViewHelper.buildApiIntent(request, mainActivity, SendReviewLikeService.class);
		}
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ApiRequest request = YellViewHelper.getApiRequest(intent);
		if (request != null) {
			String reviewIdStr = request.getParams().get("id");
			// A missing or non-numeric id becomes 0, and like any id below 1 it makes the intent
			// get dropped with no broadcast.
			long reviewId = CommonUtils.isDigits(reviewIdStr) ? Long.parseLong(reviewIdStr) : 0;
			if (reviewId >= 1) {
				boolean shouldReload = intent.getBooleanExtra("com.evrevo.yell.LIKE.RELOAD_AFTER", false);
				Intent broadcastIntent = new Intent("com.evrevo.yell.LIKE.ACTION");
				if (shouldReload)
					broadcastIntent.putExtra("com.evrevo.yell.LIKE.RELOAD_AFTER", true);
				try {
					AnalyticsTracker.sendEvent(this, "like", reviewIdStr);
					request.setTimeout(15);
					JSONObject response = fetch(request);
					long reviewIdFromServer = 0;
					int votesFromServer = 0;
					// The voted flag and useful count are used only when both keys are present and
					// review_id is positive; otherwise the count stays 0.
					if (!ArrayUtils.isMissing(response, "voted") && !ArrayUtils.isMissing(response, "review_id")) {
						reviewIdFromServer = response.optLong("review_id");
						if (reviewIdFromServer > 0) {
							broadcastIntent.putExtra("com.evrevo.yell.LIKE.IS_VOTED", response.optBoolean("voted"));
							votesFromServer = response.optInt("useful");
						}
					}
					// A response with no usable id (still 0), or one matching this review, gets
					// the id and count attached and always triggers a broadcast. A different id
					// broadcasts only if the caller asked for a reload, and then without an id.
					if (reviewIdFromServer == 0 || reviewIdFromServer == reviewId) {
						broadcastIntent.putExtra(ExtraKey.REVIEW_ID.toString(), reviewId).putExtra("com.evrevo.yell.LIKE.VOTES", votesFromServer);
						shouldReload = true;
					}
				} catch (Exception e) {
					// After a failure the broadcast is still sent if the reload extra was set, but
					// it carries no review id or count.
					CommonUtils.logErrorWithThrowable(this, e, "Failed to vote for review %d", reviewId);
				}
				if (shouldReload)
					BroadcastHelper.sendBroadcast(this, broadcastIntent);
			}
		}
	}
}
