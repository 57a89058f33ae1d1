/*
 * A list screen showing a company's custom field values as grey text rows, with selected values in
 * bold. companyInfo and a pending list are recovered during state restore. onStart hands the
 * pending list to the adapter and then clears it, so each restored list is added once.
 * CustomFieldAdapter reads items directly from an ArrayList by position.
 */
package com.evrevo.yell.fragment.company;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.BaseListFragment;
import com.evrevo.yell.model.CompanyCustomfieldValue;
import com.evrevo.yell.model.company.CompanyInfoParcelable;

import java.util.ArrayList;

public class CompanyCustomFieldsFragment
        extends BaseListFragment<ArrayList<CompanyCustomfieldValue>, CompanyCustomfieldValue> {

    private CompanyInfoParcelable companyInfo;
    private ArrayList<CompanyCustomfieldValue> customFields;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_company_features;
    }

    @Override
    public String getTitle() {
        return "Company customfields";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_list;
    }

    @Override
    protected void onSaveCustomState(final Bundle outState) {
        writeParcelable(outState, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
        // The list stored for the next restore is whatever getSelectedItem returns, written under
        // CUSTOMFIELDS through a raw ArrayList cast.
        writeParcelableList(outState, ExtraKey.CUSTOMFIELDS, (ArrayList) getSelectedItem());
        super.onSaveCustomState(outState);
    }

    @Override
    protected void onRestoreCustomState(final Bundle savedState, final boolean hasSavedState) {
        super.onRestoreCustomState(savedState, hasSavedState);
        // companyInfo is re-read whenever saved state exists, and otherwise only if it is still
        // null.
        if (hasSavedState || companyInfo == null) {
            companyInfo = readValue(CompanyInfoParcelable.class, savedState, ExtraKey.COMPANY_INFO, hasSavedState);
        }
        // With saved state, the list is first taken from the fragment arguments. In every case, a
        // still-null list falls back to the savedState bundle under the same key.
        if (hasSavedState) {
            customFields = readParcelableList(getArguments(), ExtraKey.CUSTOMFIELDS);
        }
        if (customFields == null) {
            customFields = readParcelableList(savedState, ExtraKey.CUSTOMFIELDS);
        }
    }

    @Override
    protected DataListAdapter<CompanyCustomfieldValue, ArrayList<CompanyCustomfieldValue>> createAdapter() {
        return new CustomFieldAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (customFields != null) {
            addItem(customFields);
        }
        // Clearing the list means a later onStart without a new restore adds nothing, so rows are
        // not duplicated.
        customFields = null;
    }

    private static class CustomFieldAdapter
            extends DataListAdapter<CompanyCustomfieldValue, ArrayList<CompanyCustomfieldValue>> {

        @Override
        protected int countItems(final ArrayList<CompanyCustomfieldValue> data) {
            return data.size();
        }

        @Override
        protected View getItemView(final CompanyCustomfieldValue data, final int position, final View item,
                                final ViewGroup parent) {
            final Context context = parent.getContext();
            // A recycled row is reused only when it is a TextView, otherwise a new grey text item
            // is inflated into the parent.
            final TextView view = (TextView) (item instanceof TextView ? item :
                    CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_text_grey, parent));
            if (data.selected) {
                final SpannableString mSpannableString = new SpannableString(data.name);
                // The bold span covers the whole name, from 0 to its length. EXCLUSIVE_EXCLUSIVE
                // keeps text inserted at either end unbolded.
                mSpannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                        data.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                CommonUtils.setText(view, mSpannableString);
            } else {
                CommonUtils.setText(view, data.name);
            }
            return view;
        }

        @Override
        protected CompanyCustomfieldValue getItemFor(final ArrayList<CompanyCustomfieldValue> data,
                                                   final int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is the row position, so the third row has id 2, and ids shift if items are
            // reordered.
            return position;
        }
    }
}
