/*
 * Runs the check-in form for one company. setupView either fills the form from a CompanyShort it
 * is given, or, when the "companyId" argument is at least 1, clears the form for that id and asks
 * YellRestApi to load the company with this resolver as the callback. validateForm reads the
 * company id from the form view through Util.getLongFromTag and builds the query, and sendRequest
 * sends that query as an ADD_CHECKIN call.
 */
package com.evrevo.yell.view.form;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.FormViewResolver;

import java.util.HashMap;
import java.util.Map;

public class AddCheckinFormResolver extends FormViewResolver<CompanyShort> {

	public AddCheckinFormResolver(AppTab tab) {
		super(R.id.add_checkin_layout, R.layout.add_checkin_form, R.id.back_from_checkin, R.id.checkin_send, tab);
	}

	@Override
	protected void initViewInternal(ViewGroup v) {
	}

	@Override
	public void setupView(ViewGroup v, Bundle parameters, CompanyShort cmp) {
		// Bundle.getLong returns 0 for a missing key, so with no argument and no company nothing
		// is loaded and the form is left as it was.
		long id=parameters.getLong("companyId");
		if (cmp==null) {
			if (id>=1) {
				cleanViewFor(v, id);
				YellRestApi.getInstance().loadCompanyShort(id, this, v);
			}
		} else {
			populateView(cmp, v, false);
		}
		// This runs on both paths, so a "text" argument reaches the comment field even while the
		// company is still loading.
		setText(parameters.getString("text"), v, R.id.checkin_text_field);
	}

	@Override
	protected void populateViewInternal(CompanyShort cmp, ViewGroup v) {
		cleanViewFor(v, cmp.id);
		TextView cmpName=(TextView) v.findViewById(R.id.checkin_company_name);
		cmpName.setText(cmp.name);
		// The whole company object is kept as the tag of the name view, next to its displayed
		// name.
		cmpName.setTag(cmp);
		setText(cmp.address, v, R.id.checkin_company_address);
	}

	@Override
	protected void cleanView(ViewGroup v) {
		clearText(v, R.id.checkin_text_field);
	}

	@Override
	protected Map<String, Object> validateForm(ViewGroup v) {
		// A null return tells the caller that validation failed and nothing should be sent.
		Map<String,Object> query=null;
		long cmpId=Util.getLongFromTag(v);
		if (cmpId<1) {
			Util.app(v).showTextMessage(R.string.checkin_save_error);
		} else {
			query=new HashMap<String,Object>(2);
			// The id is sent as a string; "comment" is added only when it is not blank, so the map
			// holds one or two entries.
			query.put("id", ""+cmpId);
			String text=getText(v, R.id.checkin_text_field);
			if (!Util.isBlank(text)) query.put("comment", text);
		}
		return query;
	}

	@Override
	protected void sendRequest(ViewGroup v, Map<String, Object> parameters) {
		ApiCall call = new ApiCall(ApiMethod.ADD_CHECKIN);
		addStringParams(call, parameters);
		YellRestApi.getInstance().addCheckin(call, v);
	}
	
}
