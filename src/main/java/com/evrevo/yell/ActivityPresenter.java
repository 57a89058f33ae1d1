/*
 * Abstract base for presenters that hands their MainActivity to WeakRefHolder.
 */
package com.evrevo.yell;

import com.evrevo.common.app.WeakRefHolder;

public abstract class ActivityPresenter extends WeakRefHolder<MainActivity> {

	public ActivityPresenter(MainActivity context) {
		super(context);
	}

}
