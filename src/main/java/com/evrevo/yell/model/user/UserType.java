/*
 * Enumerates the account kinds, each with a numeric code and two string resource ids; fromType
 * maps a stored code back to its constant.
 */
package com.evrevo.yell.model.user;

import com.evrevo.yell.R;

public enum UserType {
	YELL(0, R.string.app_name, R.string.yell_update_label),
	FACEBOOK(1, R.string.fb_com_name, R.string.fb_update_label),
	VKONTAKTE(2, R.string.vk_com_name, R.string.vk_update_label),
	TWITTER(3, R.string.tw_com_name, R.string.tw_update_label);
	
	public final int type;
	public final int nameResId, updateResId;

	UserType(int type, int nameResId, int updateResId) {
		this.type = type;
		this.nameResId = nameResId;
		this.updateResId = updateResId;
	}

	/**
	 * Scans values() in order and stops at the first match; a code with no constant, e.g. 4,
	 * returns null, so callers must check for null.
	 */
	public static UserType fromType(int type) {
		UserType result = null;
		
		for (UserType userType : UserType.values()) {
			if (type == userType.type) {
				result = userType;
				break;
			}
		}
		
		return result;
	}
}
