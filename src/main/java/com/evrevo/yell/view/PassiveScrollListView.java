package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Вью, которая обрабатывает касания только ниже заданного смещения от верха первого элемента.
 */
public class PassiveScrollListView extends ListView {

	/**
	 * Defaults to 0, which makes the list ignore all touches until it is set.
	 */
	private int passiveScrollOffset;

	public PassiveScrollListView(Context context) {
		super(context);
	}

	public PassiveScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PassiveScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public PassiveScrollListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Получение текущего оффсета пассивного скроллинга
	 * @return текущий оффсет пассивного скроллинга
	 */
	public int getPassiveScrollOffset() {
		return passiveScrollOffset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Rejects touches when the offset is 0 or less, when there are no children, or when the
		// first item is visible and the touch is above offset from its top. With offset 1552 and
		// first child top -400, only touches at y 1152 or lower are handled. Rejected events
		// return false and go to the views behind.
		return passiveScrollOffset > 0 && getChildCount() > 0
				&& (getFirstVisiblePosition() > 0 || ev.getY() >= passiveScrollOffset + getChildAt(0).getTop())
				&& super.onTouchEvent(ev);
	}

	/**
	 * Установка оффсета пассивного скролинга.
	 * @param passiveScrollOffset пассивный скролинг вью
	 */
	public void setPassiveScrollOffset(int passiveScrollOffset) {
		this.passiveScrollOffset = passiveScrollOffset;
	}
}
