/*
 * Handles a two-part phone input, a code field and a number field, for form fragments. Typing
 * moves focus between the fields, losing focus from both triggers validation, and a result is
 * shown through the content view's selected state and an error label. collectPhone is the single
 * check: both parts must be digits with 10 in total, and it can also write the phone into a
 * request map. Field text is saved and restored under keys given by the subclass, and all view
 * fields are bound in onActivityCreated, which other methods rely on.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import java.util.Map;

public abstract class PhoneFormFragment extends FormFragment implements TextWatcher, View.OnFocusChangeListener {
	private final String codeKey;
	private final String numberKey;
	private final int layoutId;
	private View contentView;
	private EditText codeField;
	private EditText numberField;
	private TextView errorLabel;
	/**
	 * Set while fields are being restored so that programmatic text changes do not move focus.
	 */
	private boolean ignoreChanges;
	
	protected PhoneFormFragment(int layoutId, String codeKey, String numberKey) {
		this.layoutId = layoutId;
		this.codeKey = codeKey;
		this.numberKey = numberKey;
	}
	
	protected abstract boolean isPhoneOptional();
	
	@Override
	public void afterTextChanged(Editable editable) {
		if (!ignoreChanges) {
			// Three characters in the code field move the cursor to the start of the number field;
			// emptying the number field moves it back to the end of the code field.
			if (codeField.hasFocus() && editable.length() >= 3) {
				// Advance from code field to number field
				numberField.requestFocus();
				numberField.setSelection(0);
			} else if (numberField.hasFocus() && (editable.length() == 0)) {
				// Advance from number field to code field
				codeField.requestFocus();
				codeField.setSelection(codeField.length());
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	protected final void onBeforeRequest() {
		// The fields are disabled for the length of a request and enabled again afterwards.
		setFieldsEnabled(false);
	}

	@Override
	protected final void onAfterRequest() {
		setFieldsEnabled(true);
	}
	
	protected void setFieldsEnabled(boolean enabled) {
		codeField.setEnabled(enabled);
		numberField.setEnabled(enabled);
	}
	
	@Override
	protected void resetInput() {
		CommonUtils.hideKeyboard(codeField);
		CommonUtils.hideKeyboard(numberField);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if ((view == codeField) || (view == numberField)) {
			// While either field has focus the error is cleared; validation waits until focus
			// leaves both.
			if (codeField.hasFocus() || numberField.hasFocus()) {
				contentView.setSelected(false);
				errorLabel.setText("");
			} else {
				validatePhone();
			}
		}
	}
	
	// Returns null when both fields are blank, otherwise whether the phone is valid
	protected final Boolean collectPhone(Map<String, String> extras, String key) {
		String code = CommonUtils.getTextString(codeField, true);
		String number = CommonUtils.getTextString(numberField, true);
		Boolean result;
		if (CommonUtils.isBlank(code) && CommonUtils.isBlank(number)) {
			result = null;
		} else if (CommonUtils.isDigits(code) && CommonUtils.isDigits(number)
			&& ((code.length() + number.length()) == 10)) {
			if (extras != null) {
				// With no key the parts go into three separate entries under a fixed country code;
				// with a key they go into one formatted value such as "+7 (495) 1234567".
				if (CommonUtils.isBlank(key)) {
					extras.put("phone_countrycode", "7");
					extras.put("phone_citycode", code);
					extras.put("phone_number", number);
				} else {
					extras.put(key, "+7 (" + code + ") " + number);
				}
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected String validateInput() {
		// Clearing focus first keeps the focus handler from clearing the error label just set by
		// validatePhone.
		codeField.clearFocus();
		numberField.clearFocus();
		// Returns null when valid and a non-null marker otherwise; the message itself is shown in
		// the error label.
		return validatePhone() ? null : "_";
	}
	
	private boolean validatePhone() {
		Boolean phone = collectPhone(null, null);
		boolean result;
		// Both fields blank passes only when the subclass makes the phone optional; blank gives
		// the fill-all-fields message and anything else invalid gives the format message.
		if (Boolean.TRUE.equals(phone) || ((phone == null) && isPhoneOptional())) {
			result = true;
			contentView.setSelected(false);
			errorLabel.setText("");
		} else {
			result = false;
			contentView.setSelected(true);
			errorLabel.setText((phone == null) ? R.string.ru_yell_fill_all_fields : R.string.ru_yell_invalid_phone_format);
		}
		return result;
	}
	
	@Override
	protected void onSaveCustomState(Bundle outState) {
		saveTextField(outState, codeKey, codeField);
		saveTextField(outState, numberKey, numberField);
		super.onSaveCustomState(outState);
	}

	protected final void restoreActiveState(Bundle savedState) {
		ignoreChanges = true;
		restoreField(codeField, savedState, codeKey);
		restoreField(numberField, savedState, numberKey);
		ignoreChanges = false;
	}
	
	protected final void restoreField(TextView field, Bundle savedState, String key) {
		// Only blank fields are filled, so text already typed is kept.
		if (CommonUtils.isBlank(CommonUtils.getTextString(field, true))) {
			CharSequence text = readString(savedState, key, false);
			CommonUtils.setText(field, text);
		}
	}
	
	@Override
	protected boolean hasUnsavedData() {
		return isRequestRunning() || super.hasUnsavedData()
			|| !isFieldEmpty(codeField) || !isFieldEmpty(numberField);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		contentView = findViewOrNull(layoutId);
		codeField = (EditText) contentView.findViewById(R.id.ru_yell_phone_code_field);
		codeField.setOnFocusChangeListener(this);
		codeField.addTextChangedListener(this);
		numberField = (EditText) contentView.findViewById(R.id.ru_yell_phone_number_field);
		numberField.setOnFocusChangeListener(this);
		numberField.addTextChangedListener(this);
		errorLabel = (TextView) findViewOrNull(R.id.ru_yell_phone_error_label);
	}
}
