/*
 * Base for form screens: initializeView wires the close button, the subclass setup and the send
 * button. Pressing send disables the button and asks validateForm for parameters; null means
 * invalid and re-enables the button. Unless anonymous sending is allowed, the user's credentials
 * are merged into the parameters, and when none are available a login dialog opens and the send is
 * retried once it is dismissed. populateView re-enables the send button before the subclass fills
 * the form, and clicks on other registered views go to processClick.
 */
package com.evrevo.yell.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.rest.ApiCall;

import java.util.HashMap;
import java.util.Map;

public abstract class FormViewResolver<T> extends ContentViewResolver<T> implements View.OnClickListener {
    protected final int sendButtonId, closeButtonId;
    /**
     * When true the request is sent without asking for credentials.
     */
    protected final boolean canSendAnonymous;
    protected final AppTab currentTab;

    protected FormViewResolver(int viewId, int resId, int closeBtnId, int sendBtnId, AppTab cTab, boolean canSendAnonymous) {
        super(viewId, resId);
        this.sendButtonId = sendBtnId;
        this.closeButtonId = closeBtnId;
        this.canSendAnonymous = canSendAnonymous;
        this.currentTab = cTab;
    }

    protected FormViewResolver(int viewId, int resId, int closeBtnId, int sendBtnId, AppTab cTab) {
        // By default the form needs the user's credentials.
        this(viewId, resId, closeBtnId, sendBtnId, cTab, false);
    }

    @Override
    public void initializeView(ViewGroup view) {
        initBackButton(view, closeButtonId);
        initViewInternal(view);
        view.findViewById(sendButtonId).setOnClickListener(this);
    }

    protected abstract void initViewInternal(ViewGroup view);

    protected abstract void cleanView(ViewGroup view);

    /**
     * Clears the form when it is to show another target than the id in its tag, and tags it with
     * the new id; the same target keeps what was typed.
     */
    protected final void cleanViewFor(ViewGroup view, long id) {
        if (Util.getLongFromTag(view) != id) {
            cleanView(view);
            view.setTag(id);
        }
    }

    @Override
    public final void populateView(T review, ViewGroup view, boolean append) {
        // Re-enables the button disabled in onClick whenever the form is populated.
        view.findViewById(sendButtonId).setEnabled(true);
        populateViewInternal(review, view);
    }

    protected abstract void populateViewInternal(T review, ViewGroup view);

    protected abstract Map<String,Object> validateForm(ViewGroup content);

    protected abstract void sendRequest(ViewGroup content, Map<String,Object> parameters);

    @Override
    public final void onClick(View btn) {
        if (btn.getId() == sendButtonId) {
            // Disabled so the form can't be sent twice while it is processed; each path that
            // doesn't send turns it back on.
            btn.setEnabled(false);
            validateAndSendFormData(btn);
        } else
            processClick(btn);
    }

    private void validateAndSendFormData(final View sendBtn) {
        final ViewGroup form = getContentView(sendBtn);
        final YellActivity app = Util.app(form);
        final Map<String, Object> parameters = validateForm(form);
        if (parameters == null) {
            sendBtn.setEnabled(true);
            return;
        }
        hideKeyboard(form);

        boolean canSend = this.canSendAnonymous;
        if (!this.canSendAnonymous) {
            Map<String, String> s = new HashMap<String, String>();
            // addCredentials fills the map and reports whether credentials exist; they are merged
            // into the parameters only on success.
            canSend = app.U().addCredentials(s);
            if (canSend)
                parameters.putAll(s);
        }
        if (canSend)
            sendRequest(form, parameters);
        else
            app.showUserLoginDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Map<String, String> s = new HashMap<String, String>();
                    if (app.U().addCredentials(s)) {
                        parameters.putAll(s);
                        hideKeyboard(form);
                        sendRequest(form, parameters);
                    } else {
                        sendBtn.setEnabled(true);
                    }
                }
            });
    }

    /**
     * By default clicks other than the send button are ignored.
     */
    @SuppressWarnings("unused")
    protected void processClick(View btn) {
    }

    /**
     * Copies only String-valued entries into the call; values of other types are skipped and a
     * null map adds nothing.
     */
    protected final void addStringParams(ApiCall call, Map<String, Object> params) {
        if (params == null) return;
        for (String key : params.keySet()) {
            Object val = params.get(key);
            if (val instanceof String) call.addParam(key, (String) val);
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
