/*
 * Handles the company-correction form. It loads or receives a detailed company, shows its current
 * values as hints on the shared company fields, and on send adds the correction fields and
 * requires at least one meaningful piece of information before posting an ADD_FEEDBACK call. The
 * loaded company is stored as the send button's tag, and getEditionIndex and fillAndValidate both
 * read it back from there, so populateBeforeMapSwitcher must have run first. The shared fields are
 * collected by CompanyFormResolver.validateForm, which calls fillAndValidate here and shows any
 * message id it returns.
 */
package com.evrevo.yell.view.form;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrevo.yell.AppState;
import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;

import java.util.Map;

public class CompanyFeedbackFormResolver extends CompanyFormResolver<CompanyDetailed> {

    public CompanyFeedbackFormResolver(AppTab tab) {
        super(R.id.company_feedback_layout,
                R.layout.company_feedback_form,
                R.id.back_from_company_feedback,
                R.id.company_feedback_send,
                tab,
                true);
    }

    @Override
    protected void afterMapSwitcherInitialized(ViewGroup view) {}

    @Override
    public void setupView(ViewGroup view, Bundle state, CompanyDetailed data) {
        // Without data, details are requested only for a positive id, and the response comes back
        // to this resolver to populate the view. A missing id (0) leaves the form unfilled.
        long companyId = state.getLong("companyId", 0);
        if (data == null) {
            if (companyId >= 1) {
                YellRestApi.getInstance()
                        .loadCompanyDetails(companyId, this, view);
            }
        } else {
            populateView(data, view, false);
        }
    }

    @Override
    protected void populateBeforeMapSwitcher(CompanyDetailed c, ViewGroup v) {
        // The company tag later supplies the id and the edition. The point tag lets the map open
        // on the company's location.
        v.findViewById(R.id.company_feedback_send).setTag(c);
        v.findViewById(R.id.open_map_btn).setTag(c.getPoint());

        // Current values are set as hints, not text, so the fields stay empty and only what the
        // user types is read by getText.
        setHint(c.name, v, R.id.company_name_field);
        setHint(c.address, v, R.id.company_address_text_field);
        setHint(c.phones, v, R.id.company_phone_field);
        setHint(c.siteUrl, v, R.id.company_website_field);
        setHint(c.description, v, R.id.company_description_field);
    }

    @Override
    protected void clearViewInternal(ViewGroup view) {
        clearText(view, R.id.company_address_text_field);
        clearText(view, R.id.company_fax_field);
        clearText(view, R.id.user_comment_field);
        clearText(view, R.id.sender_name_field);

        ((CheckBox) view.findViewById(R.id.company_is_closed_cb)).setChecked(false);

        // Scrolls back to the top so a reused form opens at its start.
        view.findViewById(R.id.feedback_main_scroll).scrollTo(0,0);
    }

    @Override
    protected int getEditionIndex(ViewGroup view) {
        Object tag = view.findViewById(R.id.company_feedback_send).getTag();
        YellActivity app = Util.app(view);
        // Uses the company's edition when a company is tagged, otherwise the edition saved in app
        // state. An unknown edition (a negative index) falls back to 0.
        int edIdx = app.getEditionListIndex(tag instanceof CompanyDetailed
                ? ((CompanyDetailed)tag).editionId
                : app.S().getLong(AppState.EDITION.name,0));
        if (edIdx < 0) edIdx = 0;
        return edIdx;
    }

    @Override
    protected int fillAndValidate(ViewGroup form, Map<String, Object> p) {
        Object tag = form.findViewById(R.id.company_feedback_send).getTag();
        // the send button carries the loaded company as its tag
        long companyId = (tag instanceof Long) ? (Long) tag
                : (tag instanceof CompanyDetailed) ? ((CompanyDetailed) tag).id : 0;
        // Without a company id taken from the tag, the form is rejected with no_company_id.
        if (companyId > 0) {
            //company id
            p.put("id", "" + companyId);
            //company is closed flag
            boolean isClosed = ((CheckBox) form.findViewById(R.id.company_is_closed_cb)).isChecked();
            // The closed key is added only when the box is checked, and prepareCall sends
            // Boolean.TRUE as "1".
            if (isClosed)
                p.put("closed", true);
            //company other fields
            p.put("address", getText(form, R.id.company_address_text_field));
            p.put("fax",     getText(form, R.id.company_fax_field));
            p.put("comment", getText(form, R.id.user_comment_field));
            p.put("sender_name", getText(form, R.id.sender_name_field));
            //company data validity
            if (isInvalidData(p)) {
                return R.string.no_valuable_company_info;
            }
            // Returns -1 for no error, because validateForm treats only values above 0 as message
            // ids.
            return -1;
        }
        return R.string.no_company_id;
    }

    @Override
    protected ApiMethod getRequestMethod() {
        return ApiMethod.ADD_FEEDBACK;
    }

    @Override
    protected void sendRequest(ViewGroup view, Map<String, Object> params) {
        YellRestApi.getInstance().sendCompanyData(prepareCall(params), view);
    }

    /**
     * True only when every listed field is blank, no point is set, no address is chosen and the
     * closed flag is not set. A form with only sender_name filled is therefore still invalid.
     */
    private boolean isInvalidData(Map<String, Object> p) {
        return isBlank(p.get("company_name"))
                && !p.containsKey("geo_point")
                && getAddressId(p) < 1L
                && isBlank(p.get("phone"))
                && isBlank(p.get("email"))
                && isBlank(p.get("website"))
                && isBlank(p.get("desc"))
                && isBlank(p.get("address"))
                && isBlank(p.get("fax"))
                && isBlank(p.get("comment"))
                && !Boolean.TRUE.equals(p.get("closed"));
    }

    /**
     * A null value becomes an empty hint. An id that is not found in the view is ignored.
     */
    private void setHint(String text, ViewGroup vg, int id) {
        EditText textField = (EditText) vg.findViewById(id);
        if (textField != null)
            textField.setHint(text == null ? "" : text);
    }
}
