/*
 * Full company record: the CompanyShort summary plus phone, site and description strings, and
 * lists of reviews, opinions and photos.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

public class CompanyDetailed extends CompanyShort {
    public String phones;
    public String siteUrl;
    public String description;
    public ArrayList<Review> reviews;
    public ArrayList<Opinion> opinions;
    public ArrayList<Photo> photos;
    public long editionId;
    public String urlName;
}
