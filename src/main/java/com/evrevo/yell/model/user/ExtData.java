/*
 * Holds a user type and token that are fixed at construction, with userId and username left
 * mutable; the two-argument constructor leaves userId null.
 */
package com.evrevo.yell.model.user;

public class ExtData {
	public final UserType type;
	public final String token;
	public String userId;
	public String username;
	
	public ExtData(UserType type, String token) {
		this.type = type;
		this.token = token;
	}
	
	public ExtData(UserType type, String token, String userId) {
		this.type = type;
		this.token = token;
		this.userId = userId;
	}
}
