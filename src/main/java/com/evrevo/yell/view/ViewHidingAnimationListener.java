package com.evrevo.yell.view;

import android.view.View;
import android.view.animation.Animation;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Скрывает вьюху после завершения анимации.
 * Слушатель хранит слабые ссылки на view.
 */
public class ViewHidingAnimationListener extends WeakRefHolder<View> implements Animation.AnimationListener {

	private final Runnable endAction;
	private final List<WeakReference<View>> hideViews;

	/**
	 * Инициализирует слушатель.
	 * @param viewToHide вьюха, которую необходимо скрыть после завершения анимации
	 * @param endAction экшен после завершения анимации
	 * @param hideViews вьюхи, которые надо скрыть после окончанияп анимации
	 */
	public ViewHidingAnimationListener(
			View viewToHide,
			Runnable endAction,
			View... hideViews) {
		super(viewToHide);
		this.endAction = endAction;
		// With no extra views, or an empty array, the list stays null.
		if (hideViews == null || hideViews.length <= 0) {
			this.hideViews = null;
		} else {
			this.hideViews = new ArrayList<>(hideViews.length);
			for (View view : hideViews) {
				this.hideViews.add(new WeakReference<>(view));
			}
		}
	}

	/**
	 * Прячет вьюху по ссылке и очищает саму ссылку.
	 * @param viewReference ссылка на вьюху, которую надо спрятать
	 */
	private void hideView(WeakReference<View> viewReference) {
		CommonUtils.setVisible(viewReference.get(), false);
		// The reference is dropped so the view can be collected right away.
		viewReference.clear();
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The main view and then the extra views are hidden before the end action runs, so the
		// action sees all of them gone.
		CommonUtils.setVisible(getReferent(), false);
		clear();
		if (!CommonUtils.isEmptyCollection(hideViews)) {
			for (WeakReference<View> ref : hideViews) {
				hideView(ref);
			}
		}
		if (endAction != null) {
			endAction.run();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
