/*
 * A company list that works in one ActionMode. The mode is restored as an action id from fragment
 * arguments or saved state, and it then shapes the title, the initial request and what tapping a
 * company does. With no mode, the title falls back to an error string and buildInitialRequest
 * shows a load error and returns null. Otherwise, tapping a company hands it to the screen
 * controller with the mode's action id.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;

import com.evrevo.yell.R;
import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.remote.ApiRequest;

public class ActionModeFragment extends CompanyListFragment {

    public static final String ACTION_MODE_KEY = ActionModeFragment.class.getName() + "_action_mode";
    private ActionMode actionMode;

    @Override
    public int getTitleRes() {
        return null != actionMode ? actionMode.titleRes : R.string.ru_yell_error;
    }

    @Override
    public String getTitle() {
        return null != actionMode ? "Nearby for " + actionMode.label : null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_company_loadable_list;
    }

    @Override
    protected void onSaveCustomState(final Bundle bundle) {
        if (null != actionMode) {
            // Only the action id is stored; ActionMode.fromActionId turns it back into a mode on
            // restore.
            writeInt(bundle, ACTION_MODE_KEY, actionMode.actionId);
        }
        else {
            // Without a mode, the key is removed so an id from an earlier save cannot bring a mode
            // back.
            removeEntry(bundle, ACTION_MODE_KEY);
        }

        super.onSaveCustomState(bundle);
    }

    @Override
    protected void onRestoreCustomState(final Bundle bundle, final boolean isView) {
        super.onRestoreCustomState(bundle, isView);

        // A mode already set is kept in the restore from onViewStateRestored. In the one from
        // onCreate, arguments are read first and the mode is reassigned; a missing key reads as 0.
        if (!isView && null != actionMode) {
            return;
        }

        actionMode = ActionMode.fromActionId(readInt(bundle, ACTION_MODE_KEY, isView));
    }

    @Override
    protected void openCompany(final CompanySummary companyData) {
        if (null != actionMode) {
            final SearchParams searchParams = getSelectedItem();
            if (ActionMode.PHOTO_ADD == actionMode) {
                // Stickers are allowed only for a logged-in session whose selected search params
                // permit them, and this overwrites the company's own flag.
                companyData.canPostStickers = getAppSession().isLoggedIn() && null != searchParams && searchParams.canPostStickers;
            }

            getMainActivity().getScreenController().applyCompanyAction(companyData, actionMode.actionId, false);
        }
        else {
            super.openCompany(companyData);
        }
    }

    @Override
    protected void showData(final Object data) {
        // Every delivered data object is cast to SearchParams and appended as an item.
        addItem((SearchParams) data);
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        ApiRequest request = null;
        if (null == actionMode) {
            showErrorText(R.string.ru_yell_load_error);
        }
        else {
            request = createBaseRequest();
            if (null != request && ActionMode.PHOTO_ADD == actionMode) {
                // Photo mode marks the request and adds the session's auth to it.
                request.addParam("for_adding_photo", "1");
                getAppSession().applyAuth(request);
            }
        }

        return request;
    }
}
