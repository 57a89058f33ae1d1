/*
 * Submits a check-in through the synchronous REST request base and shows the outcome.
 * assertResultInternal turns a reply without success or a positive company_id into a check-in save
 * error, and getResultFromSource maps the reply into an AddCheckinResult. The nested populator is
 * built from the target view group's id; it leaves the current screen, then shows either a toast
 * holding the check-in icon or the error text.
 */
package com.evrevo.yell.rest;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AddCheckinResult;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

public class AddCheckinRequest extends SyncRestApiRequest<AddCheckinResult> {
	public AddCheckinRequest(ViewGroup target) {
		super(new CheckinAddedPopulator(target.getId()), target, R.string.wait_for_a_bit);
	}

	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		TaskError error = null;
		
		// A reply fails unless success is true and company_id is above 0; a missing company_id
		// defaults to 0, so it fails too.
		if (	!json.optBoolean("success", false) || 
				json.optLong("company_id", 0) <= 0) 
		{
			error = new TaskError(R.string.checkin_save_error);
		}
		
		return error;
	}
	
	@Override
	protected AddCheckinResult getResultFromSource(JSONObject source) {
		AddCheckinResult result = new AddCheckinResult();
		result.success = source.optBoolean("success", false);
		result.companyId = source.optLong("company_id", 0);
		result.companyName = source.optString("name");
		result.link = source.optString("link");
		
		// The nested user object is dereferenced only after the isNull check on user; otherwise
		// userId is left untouched.
		if (!isNull(source, "user"))
			result.userId = source.optJSONObject("user").optLong("id", 0);
		
		return result;
	}
	
	private static class CheckinAddedPopulator extends ContentViewPopulator<AddCheckinResult> {
		private CheckinAddedPopulator(int filteredViewId) {
			super(filteredViewId);
		}

		@Override
		public void populateView(AddCheckinResult data, ViewGroup view, boolean append) {
			YellActivity app = Util.app(view);
			// Back is pressed before either branch runs, so the screen is left whether or not the
			// check-in succeeded.
			app.onBackPressed();
			
			if (data.success) {
				ImageView checkin = new ImageView(app);
				checkin.setImageResource(R.drawable.tab_icon_checkin);
				
				// A Toast given a custom view shows only the icon, centred vertically.
				Toast toast = new Toast(app);
				toast.setView(checkin);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else {
				app.showTextMessage(R.string.checkin_save_error);
			}
		}
	}
}
