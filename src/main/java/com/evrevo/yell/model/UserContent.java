/*
 * Content with an author and a flag that marks it as authored.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.user.User;

public abstract class UserContent extends ContentEntity {

    public User author;
    public boolean authored;
}
