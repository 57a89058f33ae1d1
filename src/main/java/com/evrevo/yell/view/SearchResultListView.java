package com.evrevo.yell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.R;

/**
 * Применяет пассивный скроллинг для ListView, добавляя вью для карты.
 */
public class SearchResultListView extends PassiveScrollListView {

	private GestureDetector gestureDetector;
	private int mapAreaHeight;
	private boolean scrollable = true;

	public SearchResultListView(Context context) {
		super(context);
	}

	public SearchResultListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchResultListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SearchResultListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Инициализирует оффсет и хедер для предоставления пассивной возможности скролить списак.
	 * Размеры хедера определяются размером экрана.
	 */
	public void initMapHeader() {
		final Context context = getContext();
		ImageSize screenSize = CommonUtils.getScreenSize(context);
		// The map header fills the screen below the action bar and the list header, e.g. 1920 -
		// 168 - 200 = 1552 px.
		final int height = screenSize.height -
				CommonUtils.getActionBarHeight(context) -
				CommonUtils.getDimensionPixelSize(context, R.dimen.ru_yell_result_list_header_height);
		MapHeaderView listHeader = new MapHeaderView(context);
		listHeader.setLayoutParams(new AbsListView.LayoutParams(screenSize.width, height));
		// Added as non-selectable, so its clicks are reported by the gesture detector below rather
		// than by the list.
		addHeaderView(listHeader, null, false);
		mapAreaHeight = height;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				if (getChildCount() > 0) {
					View header = getChildAt(0);
					// A tap counts as a header click only while the header is partly scrolled off
					// the top and the tap lands on its visible part. It is reported as position 0,
					// id 0.
					if (header.getTop() < 0 && event.getY() < header.getBottom()) {
						AdapterView.OnItemClickListener listener = getOnItemClickListener();
						if (listener != null) {
							listener.onItemClick(SearchResultListView.this, header, 0, 0L);
							return true;
						}
					}
				}
				return super.onSingleTapUp(event);
			}
		});
	}

	/**
	 * Настраивает смещение вью на заданную величину.
	 * @param enabled если true, то вью будет иметь смещение равное полному 1-му хидеру. Иначе оссет смещения будет равен 1 пикселю
	 */
	public void applyPassiveOffset(boolean enabled) {
		// Disabled means 1 pixel rather than 0, because PassiveScrollListView rejects every touch
		// when the offset is 0 or less. The call goes to super because this class's own setter
		// throws.
		super.setPassiveScrollOffset(enabled ? mapAreaHeight : 1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While scrolling is blocked, MOVE events are reported as handled without being
		// dispatched. Presses and releases still pass, so taps keep working.
		return (!scrollable && ev.getAction() == MotionEvent.ACTION_MOVE) || super.dispatchTouchEvent(ev);
	}

	/**
	 * Возвращает высоту вьюхи для карты.
	 * @return высота вьюхи для карты
	 */
	public int getMapAreaHeight() {
		return mapAreaHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			// The detector sees every event, including those the passive-scroll check then
			// rejects.
			gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Включает или блокирует скролл списка.
	 * @param scrollable если false, то скролл списка блокируется и смещение устанавливается на высоту карты
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
		// Turning scrolling back on leaves the offset unchanged.
		if (!scrollable) {
			applyPassiveOffset(true);
		}
	}

	@Override
	public void setPassiveScrollOffset(int offset) {
		// Offsets are set only through applyPassiveOffset.
		throw new IllegalArgumentException("Use togglePassiveScrollOffset()");
	}
}
