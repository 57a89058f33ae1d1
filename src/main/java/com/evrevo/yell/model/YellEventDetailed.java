/*
 * Full event record: the YellEvent fields plus links, category, photos, comments, hosting company,
 * price, description and comment count.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

public class YellEventDetailed extends YellEvent {
    public String webUrl;
    public String category;
    public ArrayList<Photo> photos;
    public ArrayList<EventComment> comments;
    public long companyId;
    public String companyName;
    public String price;
    public String ticketUrl;
    public CharSequence description;
    public int commentCount;
}
