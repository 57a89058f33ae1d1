/*
 * Turns a radio group of star buttons into a rating picker: a static table maps each button id to
 * a score from 1 to 5, and the group listens to its own check changes. On each change it draws
 * every star up to and including the checked one as on and the rest as off. It then reports the
 * score to a weakly held listener, unless the change came from setRating.
 */
package com.evrevo.yell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrevo.yell.R;

import java.lang.ref.WeakReference;

/**
 * Дает пользователю возможность выбрать рейтинг.
 */
public class RatingStarsView extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

	/** Слушатель на изменение значений */
	public interface OnRatingChangeListener {

		/**
		 * Вызывается при изменении рейтинга пользователем.
		 * @param score новая оценка
		 */
		void onRatingChanged(int score);
	}

	/**
	 * Maps a button id to its score; ids not in the table give 0 from SparseIntArray.get.
	 */
	private static final SparseIntArray starValues = new SparseIntArray(5);

	static {
		starValues.put(R.id.ru_yell_r_score_1, 1);
		starValues.put(R.id.ru_yell_r_score_2, 2);
		starValues.put(R.id.ru_yell_r_score_3, 3);
		starValues.put(R.id.ru_yell_r_score_4, 4);
		starValues.put(R.id.ru_yell_r_score_5, 5);
	}

	/** Выставлено ли значение программно */
	private boolean suppressListener;
	/** Подписчик на изменение */
	private WeakReference<OnRatingChangeListener> listener;

	public RatingStarsView(Context context) {
		super(context);
		setOnCheckedChangeListener(this);
	}

	public RatingStarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnCheckedChangeListener(this);
	}

	/**
	 * Получение текущего рейтинга.
	 * @return текущий выставленный рейтинг
	 */
	public int getRating() {
		// With nothing checked the id is -1, which is not in the table, so the rating is 0.
		int selectedId = getCheckedRadioButtonId();
		return starValues.get(selectedId);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The flag is read and reset together, so it silences only the change triggered by one
		// setRating call.
		final boolean notify = !suppressListener;
		suppressListener = false;
		RadioButton checked = (RadioButton) group.findViewById(checkedId);
		// Skips the call when the id does not refer to a button that is checked.
		if (checked != null && checked.isChecked()) {
			boolean doCheck = false;
			// Stars are painted in child order, and doCheck turns true after the checked button is
			// painted on; with the third star checked, children 0 to 2 are on and children 3 and 4
			// are off.
			for (int i = 0; i < group.getChildCount(); ++i) {
				RadioButton currentButton = (RadioButton) group.getChildAt(i);
				if (currentButton != null) {
					currentButton.setButtonDrawable(doCheck ? R.drawable.ru_yell_star_rate_off : R.drawable.ru_yell_star_rate_on);
					if (checked.getId() == currentButton.getId()) {
						doCheck = true;
					}
				}
			}
			if (notify) {
				OnRatingChangeListener currentListener = listener == null ? null : listener.get();
				if (currentListener != null) {
					currentListener.onRatingChanged(starValues.get(checkedId));
				}
			}
		}
	}

	/**
	 * Задает слушателя на изменение рейтинга.
	 * @param onRatingChangeListener слушатель
	 */
	public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
		if (onRatingChangeListener == null) {
			if (listener != null) {
				listener.clear();
			}
			listener = null;
		} else {
			if (listener != null) {
				// An equal listener is kept as it is; otherwise the old reference is cleared and
				// replaced.
				if (onRatingChangeListener.equals(listener.get())) {
					return;
				} else {
					listener.clear();
				}
			}
			listener = new WeakReference<>(onRatingChangeListener);
		}
	}

	/**
	 * Задает текущий рейтинг.
	 * @param rating текущий рейтинг
	 */
	public void setRating(int rating) {
		// Ratings outside 1 to the child count are ignored; rating n checks child n - 1, so child
		// order must match score order.
		if (rating <= 0 || rating > getChildCount()) {
			return;
		}
		RadioButton childButton = (RadioButton) getChildAt(rating - 1);
		// An already checked button is left alone, so the suppress flag is set only when
		// setChecked will actually change the state.
		if (childButton != null && !childButton.isChecked()) {
			suppressListener = true;
			childButton.setChecked(true);
		}
	}
}
