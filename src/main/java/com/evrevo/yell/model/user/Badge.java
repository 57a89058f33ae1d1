/*
 * Immutable badge record: category id, display name and an active flag, all fixed at construction,
 * plus three int codes.
 */
package com.evrevo.yell.model.user;

public class Badge {
	public static final int REVIEWS = 1, PHOTOS = 2, BEST = 3;
	
	public final long categoryId;
	public final String name;
	public final boolean active;
	
	public Badge(long categoryId, String name, boolean active) {
		this.categoryId = categoryId;
		this.name = name;
		this.active = active;
	}
}
