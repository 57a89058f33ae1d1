/*
 * Form for showing and editing the signed-in user's profile inside the own-profile screen. Its
 * flipper shows read-only values in child 1, editable fields in child 0 after the edit button, and
 * child 2 when no profile is available. populateViewInternal copies each value into both a label
 * and a field, and keeps the chosen birthday and edition as tags on their buttons. validateForm
 * gathers the fields and those tags into a map, and sendRequest posts it as a USER_EDIT call whose
 * response refreshes the profile container through MyProfilePopulator.
 */
package com.evrevo.yell.view.user;

import android.app.DatePickerDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.evrevo.yell.AppState;
import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.MyProfile;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.FormViewResolver;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserInfoViewResolver extends FormViewResolver<MyProfile> {

    public UserInfoViewResolver() {
        super(R.id.user_info_layout, R.layout.user_info_view, -1, R.id.user_info_save, AppTab.PROFILE);
    }

    @Override
    protected void initViewInternal(ViewGroup view) {
        toggle(view, R.id.btn_empty_reload, false);
        view.findViewById(R.id.user_info_edit).setOnClickListener(this);
        view.findViewById(R.id.user_info_birthday_change).setOnClickListener(this);
        view.findViewById(R.id.user_info_city_change).setOnClickListener(this);
    }

    @Override
    public void setupView(ViewGroup view, Bundle savedState, MyProfile u) {
        final ViewFlipper vf = (ViewFlipper)view;
        // Display mode is set first; the fallback below may replace it.
        vf.setDisplayedChild(1);
        if (u == null) {
            // With no data, the MyProfile tagged on the enclosing my_profile_layout container is
            // used; if there is none, child 2 is shown.
            final ViewGroup parent = Util.findParentById(view, R.id.my_profile_layout);
            final MyProfile profile = (parent != null && parent.getTag() instanceof MyProfile)
                    ? (MyProfile) parent.getTag() : null;
            if (profile != null) {
                populateView(profile, view, false);
            } else {
                vf.setDisplayedChild(2);
            }
        } else {
            populateView(u, view, false);
        }
    }

    @Override
    protected void populateViewInternal(MyProfile data, ViewGroup view) {
        // Each value goes into both a read-only label and an edit field, so switching to edit mode
        // needs no reload.
        setText(data.name, view, R.id.user_info_name_label);
        setText(data.name, view, R.id.user_info_name_field);
        setText(data.email, view, R.id.user_info_email_label);
        setText(data.email, view, R.id.user_info_email_field);
        setText(data.phone, view, R.id.user_info_phone_label);
        setText(data.phone, view, R.id.user_info_phone_field);
        setText(data.motto, view, R.id.user_info_motto_label);
        setText(data.motto, view, R.id.user_info_motto_field);

        CharSequence bDay = DateFormat.format("dd.MM.yyyy", data.birthday);
        setText(bDay, view, R.id.user_info_birthday_label);
        setText(bDay, view, R.id.user_info_birthday_change);
        // The raw birthday is kept as the button's tag. processClick seeds the date picker from
        // it, and validateForm submits it.
        view.findViewById(R.id.user_info_birthday_change).setTag(data.birthday);

        final YellActivity ctx = Util.app(view);
        // A home region below 1 counts as unset and falls back to the app's saved edition, or to 0
        // when none is saved.
        final long editionId = (data.homeRegionId < 1)
                ? ctx.S().getLong(AppState.EDITION.name, 0)
                : data.homeRegionId;
        final int edIdx = ctx.getEditionListIndex(editionId);
        // An id missing from the edition list gives an index below 0. The city is then left blank,
        // the button shows the select prompt and is tagged 0, which validateForm leaves out.
        if (edIdx >= 0) {
            final String[] edNames = ctx.getResources().getStringArray(R.array.edition_names);
            setText(edNames[edIdx], view, R.id.user_info_city_label);
            setText(edNames[edIdx], view, R.id.user_info_city_change);
            view.findViewById(R.id.user_info_city_change).setTag(editionId);
        } else {
            setText("", view, R.id.user_info_city_label);
            setText(ctx.getString(R.string.select), view, R.id.user_info_city_change);
            view.findViewById(R.id.user_info_city_change).setTag(0);
        }

        // A gender of true means female.
        setText(ctx.getString(data.gender ? R.string.female : R.string.male),
                view, R.id.user_info_gender_label);
        RadioGroup mGender = (RadioGroup) view.findViewById(R.id.user_info_gender_radio);
        mGender.check(data.gender ? R.id.user_info_female : R.id.user_info_male);
    }

    @Override
    protected void cleanView(ViewGroup view) {

    }

    @Override
    protected void processClick(final View btn) {
        // The base handling runs before this form's own buttons are checked.
        super.processClick(btn);
        final YellActivity app = Util.app(btn);
        switch (btn.getId()) {
            case R.id.user_info_edit:
                ((ViewFlipper) getContentView(btn)).setDisplayedChild(0);
                break;

            case R.id.user_info_city_change:
                // The current edition id seeds the chooser dialog.
                final long editionId = Util.getLongFromTag(btn);
                app.showChooseEditionDialog(editionId, new SimpleCallback<Integer>() {
                    @Override
                    protected void exec(Integer param) {
                        // param is an index into the parallel edition_ids and edition_names
                        // arrays; null or a negative value means no choice was made.
                        if (param != null && param >= 0) {
                            TypedArray ids = app.getResources().obtainTypedArray(R.array.edition_ids);
                            long chId = ids.getInteger(param, 0);
                            // A TypedArray must be recycled once it has been read.
                            ids.recycle();
                            // The tag changes only for a positive id, but the button text always
                            // follows the chosen index, e.g. index 3 shows edition_names[3].
                            if (chId > 0) {
                                btn.setTag(chId);
                            }
                            String[] edNames = app.getResources().getStringArray(R.array.edition_names);
                            ((Button)btn).setText(edNames[param]);
                        }
                    }
                });
                break;

            case R.id.user_info_birthday_change:
                final Calendar calendar = Calendar.getInstance();
                // The tag's milliseconds seed the picker's starting date.
                calendar.setTime(new Date(Util.getLongFromTag(btn)));

                final DatePickerDialog dialog = new DatePickerDialog(app,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                final Calendar c = Calendar.getInstance();
                                // Only year, month and day are set, so the stored time keeps the
                                // current time of day. The month is zero-based in both DatePicker
                                // and Calendar.
                                c.set(year, month, day);
                                btn.setTag(c.getTimeInMillis());
                                ((Button)btn).setText(
                                        DateFormat.format("dd.MM.yyyy", c.getTime()));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                dialog.show();
                break;
        }
    }

    @Override
    protected Map<String, Object> validateForm(ViewGroup view) {
        final String uName = getText(view, R.id.user_info_name_field);
        // A blank name shows a message and returns null instead of a map.
        if (Util.isBlank(uName)) {
            Util.app(view).showTextMessage(R.string.enter_user_name);
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("name", uName);
        String text = getText(view, R.id.user_info_email_field);
        // Optional fields are sent only when not blank, and the motto goes out under the key
        // "slogan".
        if (!Util.isBlank(text)) {
            data.put("email", text);
        }
        text = getText(view, R.id.user_info_phone_field);
        if (!Util.isBlank(text)) {
            data.put("phone", text);
        }
        text = getText(view, R.id.user_info_motto_field);
        if (!Util.isBlank(text)) {
            data.put("slogan", text);
        }
        final long bday = Util.getLongFromTag(view.findViewById(R.id.user_info_birthday_change));
        // The birthday is always sent, as the decimal string of its millisecond tag.
        data.put("birthday", ""+bday);

        long edId = Util.getLongFromTag(view.findViewById(R.id.user_info_city_change));
        // edition_id is omitted for a tag of 0, as set when no edition was found; an id of 5 would
        // be sent as "5".
        if (edId > 0) {
            data.put("edition_id", "" + edId);
        }

        RadioGroup mGender = (RadioGroup) view.findViewById(R.id.user_info_gender_radio);
        // Sends "f" when the female button is checked, and "m" otherwise, including when none is
        // checked.
        data.put("gender", mGender.getCheckedRadioButtonId()
                == R.id.user_info_female ? "f" : "m");

        return data;
    }

    @Override
    protected void sendRequest(ViewGroup view, Map<String, Object> data) {
        // Nothing is sent when no user is signed in or the form is not inside the own-profile
        // container.
        if (Util.app(view).U().hasUser()) {
            final ViewGroup parent = Util.findParentById(view, R.id.my_profile_layout);
            if (parent != null) {
                final ApiCall call = new ApiCall(ApiMethod.USER_EDIT);
                // The map values become string parameters of the USER_EDIT call.
                addStringParams(call, data);
                // The response goes to a MyProfilePopulator on the own-profile container. It fills
                // the profile and flips to its profile page, or to its signed-out page on an
                // error.
                YellRestApi.getInstance().editMyProfile(call,
                        new MyProfileViewResolver.MyProfilePopulator(R.id.my_profile_layout), parent);
            }
        }
    }
}
