/*
 * Package-private presenter base that passes its MainActivity to ContextHolder.
 */
package com.evrevo.yell;

import com.evrevo.common.app.ContextHolder;

abstract class ActivityPresenterBase extends ContextHolder<MainActivity> {
	
	public ActivityPresenterBase(MainActivity context) {
		super(context);
	}
}
