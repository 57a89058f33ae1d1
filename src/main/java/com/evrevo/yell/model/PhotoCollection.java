package com.evrevo.yell.model;

import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.User;

/**
 * A list of {@link com.evrevo.yell.model.Photo photos}
 * together with a company summary and a user.
 */
public class PhotoCollection extends PagedList<Photo> {
    public CompanySummary company;
    public User user;
}
