/*
 * Task failure described either by a string resource id or by a message; the field not set keeps
 * its default (0 or null).
 */
package com.evrevo.yell.model;

public class TaskError {
    public int stringId;
    public String message;

    public TaskError(final int stringId) {
        this.stringId = stringId;
    }

    public TaskError(final String message) {
        this.message = message;
    }
}
