package com.evrevo.yell.model.user;

import java.util.ArrayList;

/**
 * Four badge lists left uninitialised here, so each starts as null.
 */
public class UserBadges {
	public ArrayList<Badge> reviews, photos, bestReviews, categoryBadges;
}
