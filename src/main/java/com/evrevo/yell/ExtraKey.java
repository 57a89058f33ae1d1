package com.evrevo.yell;

public enum ExtraKey {
	COMPANY_ID,
	EDITION_ID,
	SEARCH_WHAT,
	SEARCH_WHERE,
	USER_ID, 
	REVIEW_ID,
	EDIT_MODE,
	COMPANY_INFO, 
	CATEGORY_INFO,
	METRO_INFO,
	DISTRICT_INFO,
	POINT,
	CUSTOMFIELDS, 
	PHOTO_LIST;

	/**
	 * Key string is the class name, "_", and the lowercase constant, e.g.
	 * "com.evrevo.yell.ExtraKey_company_id".
	 */
	@Override
	public String toString() {
		return getClass().getName() + "_" + name().toLowerCase();
	}
}
