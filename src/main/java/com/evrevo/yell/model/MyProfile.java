/*
 * The signed-in user's own profile: a UserProfile plus contact details, follow counts, birthday,
 * review counters and position.
 */
package com.evrevo.yell.model;

public class MyProfile extends UserProfile{
    public String email;
    public String phone;
    public int followersCount;
    public int followingCount;
    public long birthday;
    public int firstReviewCount;
    public int weekReviewCount;
    public int position;
}
