/*
 * Tag that pairs a final int code with a final Bundle reference.
 */
package com.evrevo.yell.model;

import android.os.Bundle;

import com.evrevo.common.i.Tag;

public final class Message implements Tag {

    public final int what;
    public final Bundle data;

    public Message(int what, Bundle data) {
        this.what = what;
        this.data = data;
    }
}
