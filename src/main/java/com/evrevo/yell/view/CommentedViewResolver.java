/*
 * Base for screens with a collapsible comment form. It owns the add-comment and send buttons,
 * animates the form open or shut, rejects blank text, and sends through a login dialog when no
 * credentials can be attached. The form's open state is a Boolean tag on the add-comment button:
 * setupView restores it from the state bundle and each tap flips it. Subclasses post the comment
 * in sendComment and do their own wiring in initViewInternal.
 */
package com.evrevo.yell.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class CommentedViewResolver<T>
    extends ContentViewResolver<T>
    implements View.OnClickListener
{
    private final int addCommentButtonId;

    protected CommentedViewResolver(int viewId, final int resourceId, final int addCommentButtonId) {
        super(viewId, resourceId);
        this.addCommentButtonId = addCommentButtonId;
    }

    @Override
    public final void initializeView(final ViewGroup v) {
        // Both buttons share this listener and onClick tells them apart by id, so an overriding
        // onClick must call super to keep comments working.
        v.findViewById(addCommentButtonId).setOnClickListener(this);
        v.findViewById(R.id.send_comment).setOnClickListener(this);
        initViewInternal(v);
    }

    @Override
    public void setupView(final ViewGroup v, final Bundle state, final T data) {
        // state must not be null. The form is restored without animation, so a saved
        // "commentFormExpanded" of true reopens it at once.
        toggleCommentForm(v, state.getBoolean("commentFormExpanded", false), false);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == addCommentButtonId) {
            // A missing tag counts as collapsed.
            toggleCommentForm(getContentView(v), Boolean.TRUE.equals(v.getTag()), true);
        } else if (v.getId() == R.id.send_comment) {
            String text = getText(Util.findParentById(v, R.id.add_comment_layout), R.id.comment_text_field);
            final YellActivity ctx = Util.app(v);
            if (Util.isBlank(text)) {
                ctx.showTextMessage(R.string.enter_text);
            } else {
                final Map<String, String> cData = new HashMap<String, String>();
                cData.put("text", text.trim());
                // If credentials can't be added, the prepared map is kept and retried once the
                // login dialog closes. Closing the dialog without credentials drops the comment.
                if (ctx.U().addCredentials(cData)) {
                    sendComment(cData, v);
                } else {
                    ctx.showUserLoginDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            YellActivity activity = (YellActivity)((AlertDialog)dialog).getOwnerActivity();
                            if (activity.U().addCredentials(cData)) {
                                //resend comment
                                sendComment(cData, v);
                            }

                        }
                    });
                }

            }
        }
    }

    /**
     * The resulting state is expanded XOR toggle. Restoring (toggle false) keeps expanded with a
     * zero-length animation. A tap on a collapsed form (expanded false, toggle true) picks
     * slide_in_down, shows the field and sets the tag TRUE. A tap on an open form slides it up,
     * hides the field and the keyboard, and sets the tag FALSE.
     */
    private void toggleCommentForm(final ViewGroup v, final boolean expanded, final boolean toggle) {
        int animResource = expanded != toggle ? R.anim.slide_in_down : R.anim.slide_out_up;
        Animation animation = AnimationUtils.loadAnimation(Util.app(v), animResource);
        toggle(v, R.id.comment_text_field, toggle != expanded);
        if (toggle && expanded) {
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        if (!toggle) {
            animation.setDuration(0L);
        }
        v.findViewById(R.id.add_comment_layout).startAnimation(animation);
        View addButton = v.findViewById(addCommentButtonId);
        addButton.setTag(toggle ? (expanded ? Boolean.FALSE : Boolean.TRUE) : expanded);
    }

    protected abstract void sendComment(final Map<String, String> params, final View btn);

    protected abstract void initViewInternal(final ViewGroup v);
}
