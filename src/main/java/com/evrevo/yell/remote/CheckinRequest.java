package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.CompanyUpdateResult;

import org.json.JSONObject;

public class CheckinRequest extends ApiLoaderTask {
	public CheckinRequest(RequestListener listener, ApiRequest request) {
		super(listener, request);
	}

	/**
	 * A check-in succeeds only when "success" is true and the response carries a "company" key. A
	 * missing "success" counts as a failure.
	 */
	@Override
	protected TaskError checkError(JSONObject json) {
		boolean valid = json.optBoolean("success", false)
				&& !ArrayUtils.isMissing(json, "company");
		return valid
			? null
			: new TaskError(R.string.ru_yell_checkin_save_error);
	}

	protected CompanyUpdateResult toCheckinModel(JSONObject json) {
		return CompanyUpdateResult.fromJson(json);
	}

	@Override
	protected Object parseData(JSONObject json) {
		return toCheckinModel(json);
	}
}
