/*
 * Drives the login dialog's content. It wires the buttons, checks the e-mail and password fields,
 * and sends the credentials to YellRestApi.authYellUser with itself as the result populator, so
 * the reply comes back through populateView. Each external sign-in button maps to a UserType and
 * hands loading to the app's user object along with an ExternalUserDataPopulator. That populator
 * clears the external login view and then authenticates the returned ExtData through a new
 * resolver bound to the same dialog. A normal reply stores the user and dismisses the dialog; the
 * special reply id instead shows a layer offering registration.
 */
package com.evrevo.yell.view.user;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;

public class UserLoginViewResolver extends ContentViewResolver<AppUser> implements View.OnClickListener {
    /**
     * Dialog hosting this content. populateView takes its owner activity as the app and dismisses
     * it after a login, so the dialog must have an owner activity set.
     */
    private final AlertDialog parentDialog;

    public UserLoginViewResolver(AlertDialog parentDialog) {
        super(R.id.user_login_dialog, R.layout.user_login_popup);
        this.parentDialog = parentDialog;
    }

    @Override
    public void initializeView(ViewGroup v) {
        // Every button routes to onClick, which dispatches on the clicked view's id.
        v.findViewById(R.id.btn_user_register).setOnClickListener(this);
        v.findViewById(R.id.btn_user_login).setOnClickListener(this);
        v.findViewById(R.id.btn_remind_pass).setOnClickListener(this);
        v.findViewById(R.id.btn_register_yes).setOnClickListener(this);
        v.findViewById(R.id.btn_register_no).setOnClickListener(this);
        v.findViewById(R.id.btn_tw_login).setOnClickListener(this);
        v.findViewById(R.id.btn_fb_login).setOnClickListener(this);
        v.findViewById(R.id.btn_vk_login).setOnClickListener(this);

        // The loader spinner starts hidden.
        toggle(v, R.id.loader_spinner_view, false);
    }

    @Override
    public void setupView(ViewGroup v, Bundle params, AppUser data) {
        // Null data means nothing has been fetched yet, so the form is left as initializeView set
        // it up.
        if(data != null) {
            populateView(data, v, false);
        }
    }

    @Override
    public void populateView(AppUser data, ViewGroup v, boolean dataUpdate) {
        YellActivity app = (YellActivity)parentDialog.getOwnerActivity();
        // a special id marks an unknown e-mail: offer registration instead of logging in
        if(data.id == -1000) {
            // The label reads the no-user text, then the e-mail carried in username, then the
            // register question.
            setText(
                    app.getString(R.string.no_user_with_email)+" "+data.username+". "+app.getString(R.string.wanna_register),
                    v, R.id.suggest_register_label
            );
            toggle(v, R.id.suggest_register_layer, true);
        }
        else {
            // Any other id counts as a logged-in user, who is stored on the app's user object
            // before the dialog closes.
            app.U().setUser(data);
            parentDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // getContentView finds this resolver's content view from the clicked button, so the field
        // lookups below search the whole dialog content.
        ViewGroup vg = getContentView(v);
        switch(v.getId()) {
            case R.id.btn_user_register: {
                doAuth(vg, true);
                break;
            }

            case R.id.btn_user_login: {
                doAuth(vg, false);
                break;
            }

            case R.id.btn_tw_login:
            case R.id.btn_fb_login:
            case R.id.btn_vk_login: {
                // The content view is cast to ViewFlipper, so this resolver's layout root must be
                // one.
                authExternal((ViewFlipper)vg, v.getId());
                break;
            }

            case R.id.btn_register_yes:
                // Yes hides the suggestion and resends the same e-mail and password with register
                // set; no only hides it.
                toggle(vg, R.id.suggest_register_layer, false);
                doAuth(vg, true);
                break;

            case R.id.btn_register_no:
                toggle(vg, R.id.suggest_register_layer, false);
                break;
        }
    }

    private void authExternal(ViewFlipper vf, int button) {
        // An id with no mapping leaves type null, and no request is made.
        UserType type = null;
        switch(button) {
            case R.id.btn_tw_login: type = UserType.TWITTER; break;
            case R.id.btn_fb_login: type = UserType.FACEBOOK; break;
            case R.id.btn_vk_login: type = UserType.VKONTAKTE; break;
        }

        if(type != null) {
            // viewId is this resolver's content id, so the external populator can locate the same
            // flipper when the data arrives.
            Util.app(vf).U().loadUser(type, vf, new ExternalUserDataPopulator(viewId, parentDialog));
        }
    }

    private void doAuth(ViewGroup vg, boolean register) {
        YellActivity ctx = Util.app(vg);
        String username = getText(vg, R.id.user_email_field);
        String password = Util.getText(vg, R.id.user_password_field, false);
        // The e-mail is checked before the password, so only one message shows, and nothing is
        // sent until both fields are non-empty.
        if(username.length() < 1) {
            ctx.showTextMessage(R.string.enter_your_email);
        }
        else if(password.length() < 1) {
            ctx.showTextMessage(R.string.enter_password);
        }
        else {
            // The soft keyboard is closed before sending; a null input service is skipped.
            InputMethodManager imm = (InputMethodManager)vg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {imm.hideSoftInputFromWindow(vg.getWindowToken(), 0);}
            // Passing this as the populator makes the reply arrive in populateView with vg as its
            // parent.
            YellRestApi.getInstance().authYellUser(username, password, register, this, vg);
        }
    }

    /**
     * Receives the external account data, resets the flipper and exchanges the data for an app
     * user.
     */
    private static class ExternalUserDataPopulator extends ContentViewPopulator<ExtData> {
        private final AlertDialog parentDialog;

        private ExternalUserDataPopulator(int viewId, AlertDialog parentDialog) {
            super(viewId);
            this.parentDialog = parentDialog;
        }

        @Override
        public void populateView(ExtData data, ViewGroup parent, boolean dataUpdate) {
            ViewFlipper vf = ((ViewFlipper)parent);
            // Returns the flipper to its first child and removes the external login view if one is
            // present.
            vf.setDisplayedChild(0);
            View v = vf.findViewById(R.id.ext_login_layout);
            if(v != null) {vf.removeView(v);}
            // Null data stops here; otherwise a new resolver on the same dialog handles the reply
            // exactly as a password login would.
            if(data != null) {YellRestApi.getInstance().authExternalUser(data, new UserLoginViewResolver(parentDialog), (ViewFlipper)parent);}
        }
    }

}
