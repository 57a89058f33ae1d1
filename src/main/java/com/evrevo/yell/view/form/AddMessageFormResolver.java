/*
 * Runs the private message form. setupView fills in the recipient from a given UserProfile, or,
 * when the "userId" argument is at least 1, clears the form for that id and loads the profile with
 * this resolver as the callback. validateForm requires a recipient id of at least 1 and non-blank
 * text. sendRequest posts a MESSAGE_SEND call whose reply is handled by MessageAddedPopulator.
 */
package com.evrevo.yell.view.form;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.UserMessage;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.FormViewResolver;

import java.util.HashMap;
import java.util.Map;

public class AddMessageFormResolver extends FormViewResolver<UserProfile> {

	public AddMessageFormResolver(AppTab tab) {
		super(R.id.add_message_layout, R.layout.add_message_form, R.id.back_from_msg, R.id.message_send, tab);
	}

	@Override
	protected void initViewInternal(ViewGroup v)  {
	}

	@Override
	public void setupView(ViewGroup v, Bundle parameters, UserProfile to) {
		// A missing "userId" reads as 0, which loads nothing.
		long id=parameters.getLong("userId");
		if (to==null) {
			if (id>=1) {
				cleanViewFor(v, id);
				YellRestApi.getInstance().loadUserProfile(id, this, v);
			}
		} else {
			populateView(to, v, false);
		}
		// Applied on both paths, so a "text" argument prefills the message even while the profile
		// is loading.
		setText(parameters.getString("text"), v, R.id.message_text_field);
	}
	
	@Override
	protected void populateViewInternal(UserProfile u, ViewGroup v) {
		cleanViewFor(v, u.id);
		TextView cmpName=(TextView) v.findViewById(R.id.message_receiver_name);
		cmpName.setText(u.name);
		cmpName.setTag(u);
	}


	@Override
	protected void cleanView(ViewGroup v) {
		clearText(v, R.id.message_text_field);
	}

	@Override
	protected Map<String, Object> validateForm(ViewGroup v) {
		Map<String,Object> query=null;
		long to=Util.getLongFromTag(v);
		// The recipient is checked first. Each failed check shows its own message and returns
		// null, which stops the send.
		if (to<1) {
			Util.app(v).showTextMessage(R.string.message_save_error);
		} else {
			String text=getText(v, R.id.message_text_field);
			if (Util.isBlank(text)) {
				Util.app(v).showTextMessage(R.string.enter_message_text);
			} else {
				query=new HashMap<String, Object>(2);
				// Both values are sent as strings, under "to" and "text".
				query.put("to", ""+to);
				query.put("text", text);
			}
		}
		return query;
	}
	
	@Override
	protected void sendRequest(ViewGroup v, Map<String, Object> parameters) {
		ApiCall call = new ApiCall(ApiMethod.MESSAGE_SEND);
		addStringParams(call, parameters);
		// The populator receives this form's viewId so the reply is delivered for this view.
		YellRestApi.getInstance().sendMessage(call, new MessageAddedPopulator(viewId), v);
	}

	private static class MessageAddedPopulator extends ContentViewPopulator<UserMessage> {
		private MessageAddedPopulator(int viewId) {
			super(viewId);
		}
		@Override
		public void populateView(UserMessage result, ViewGroup v, boolean historyBack) {
			YellActivity ctx=Util.app(v);
			ctx.onBackPressed();
			Bundle s=new Bundle();
			s.putInt("menuIndex", 2);			
			ctx.switchToTab(AppTab.PROFILE, true, s);
		}	
	}
	
}
