/*
 * Base for text entities written by a user, adding that author to the TextEntity fields.
 */
package com.evrevo.yell.model;

public abstract class AbstractUserRemark extends TextEntity {
    public User user;
}
