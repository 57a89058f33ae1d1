package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;

import org.json.JSONObject;

/**
 * Sends a company form (a new company, or a report of a mistake in one). The server answers
 * success; then the form is closed.
 */
public class CompanyDataRequest extends CompanyDataUploadProcessor<Long> {

	CompanyDataRequest(ViewGroup target) {
		super(new CompanyDataSentPopulator(target.getId()), target, R.string.error_responded);
	}

	@Override
	protected boolean assertJson(JSONObject json) {
		return json.optBoolean("success", false);
	}

	@Override
	protected Long getResultFromSource(JSONObject json) {
		return json.optLong("id");
	}

	private static class CompanyDataSentPopulator extends ContentViewPopulator<Long> {
		private CompanyDataSentPopulator(int formViewId) {
			super(formViewId);
		}

		@Override
		public void populateView(Long companyId, ViewGroup form, boolean append) {
			Util.app(form).onBackPressed();
		}
	}
}
