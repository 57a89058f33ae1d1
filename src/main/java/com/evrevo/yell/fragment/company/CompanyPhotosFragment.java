/*
 * Shows one company's photos in a three-column grid and lets the user add a photo to that company.
 * The company is read back in onRestoreCustomState, and the other overrides all depend on it.
 * createRequest builds the photo query from its id, onPhotosLoaded puts its name on the label,
 * createExtras packs it into the extras bundle, and the add button hands it to the screen
 * controller. If no company with a positive id is held, createRequest returns null.
 */
package com.evrevo.yell.fragment.company;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.PhotoListFragment;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class CompanyPhotosFragment extends PhotoListFragment {

	private CompanyInfoParcelable companyInfo;
	private TextView companyLabel;

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_company_photos;
	}

	@Override
	public String getTitle() {
		return "Company photos grid";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_fragment_company_grid;
	}

	@Override
	protected int getColumnCount() {
		return 3;
	}

	@Override
	protected Bundle createExtras(PhotoCollection collection) {
		final Bundle extras = new Bundle();
		// Only the company goes into the extras; the collection argument is not used.
		writeParcelable(extras, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);

		return extras;
	}

	@Override
	protected PhotoAdapter createAdapter(int columnCount) {
		return new PhotoGridPage(columnCount);
	}

	@Override
	protected void onSaveCustomState(Bundle bundle) {
		writeParcelable(bundle, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
		super.onSaveCustomState(bundle);
	}

	@Override
	protected void onRestoreCustomState(Bundle bundle, boolean replace) {
		super.onRestoreCustomState(bundle, replace);
		// The company is read only while none is held, so one already set stays even when replace
		// is true.
		if (companyInfo == null) {
			companyInfo = readValue(CompanyInfoParcelable.class, bundle, ExtraKey.COMPANY_INFO, replace);
		}

	}

	@Override
	protected ApiRequest createRequest() {
		// Builds a GET_PHOTOS request only for a company with a positive id. An id of 0, or no
		// company at all, gives null.
		return companyInfo != null && companyInfo.id > 0 ? new ApiRequest(ApiMethod.GET_PHOTOS)
				.addLongParam("company_id", companyInfo.id) : null;
	}

	@Override
	protected void onPhotosLoaded(PhotoCollection collection) {
		super.onPhotosLoaded(collection);
		// The label gets the company name only after photos load, and it stays as it is when no
		// company is held.
		if (companyInfo != null) {
			CommonUtils.setText(companyLabel, companyInfo.name);
		}
	}

	@Override
	protected TaskError getEmptyError() {
		return TaskError.LOAD_ERROR;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both views come from findViewOrNull, and the add button is tinted and wired only if the
		// layout has it.
		companyLabel = (TextView) findViewOrNull(R.id.ru_yell_photo_grid_company_label);
		final FloatingActionButton fab = (FloatingActionButton) findViewOrNull(R.id.ru_yell_grid_add_photo_button);
		if (fab != null) {
			fab.setBackgroundTintList(ContextCompat.getColorStateList(getMainActivity(),
					R.color.ru_yell_fab_grid_blue_selector));
			fab.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// super.onClick runs for every view. The add-photo action needs a held company, so a click
		// without one does nothing.
		if (v.getId() == R.id.ru_yell_grid_add_photo_button) {
			if (companyInfo != null) {
				getMainActivity().getScreenController()
						.applyCompanyAction(companyInfo, R.id.ru_yell_action_add_photo, false);
			}
		}
	}

	/**
	 * Adds nothing to PhotoAdapter and only passes the column count through.
	 */
	private static class PhotoGridPage extends PhotoAdapter {
		PhotoGridPage(int columnCount) {
			super(columnCount);
		}
	}
}
