/*
 * Uploads photos through the photo upload request base, passing its saving and error text ids, and
 * turns the server reply into an AddPhotosResult. A reply is rejected when company_id,
 * company_name or photos_added is missing.
 */
package com.evrevo.yell.rest;

import android.net.Uri;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.AddPhotosResult;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

import java.util.Locale;

public class AddCompanyPhotosRequest extends PhotoUploadApiRequest<AddPhotosResult> {
	AddCompanyPhotosRequest(ContentViewPopulator<AddPhotosResult> dataPopulator, ViewGroup target, Uri[] files) {
		super(dataPopulator, target, files, R.string.saving_add_photos, R.string.add_photos_request_error);
	}

	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		TaskError error = null;
		
		if (isNull(json, "company_id") || isNull(json, "company_name") || isNull(json, "photos_added"))
			error = new TaskError(R.string.error_add_photos);
		
		return error;
	}
	
	@Override
	protected AddPhotosResult getResultFromSource(JSONObject source) {
		AddPhotosResult result = new AddPhotosResult();
		
		if (!isNull(source, "target"))
			result.targetType = AddPhotosResult.Type.valueOf(source.optString("target").toUpperCase(Locale.ROOT));
		
		// Absent numeric keys fall back to 0 through optLong and optInt.
		result.targetId = source.optLong("id");
		result.userId = source.optLong("user_id");
		result.companyId = source.optLong("company_id");
		result.companyName = source.optString("company_name");
		result.count = source.optInt("photos_added");
		return result;
	}
}
