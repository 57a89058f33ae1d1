/*
 * Shows up to three photos in an inflated table: one wide primary container above a row of two
 * secondary containers, plus a text that counts the photos not shown. setPhotos stores each photo
 * URL as the tag of its container, then asks ImageLoader to load each of the three containers from
 * that tag. The child views are looked up in onFinishInflate, so these fields stay null until
 * inflation has finished.
 */
package com.evrevo.yell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Photo;

import java.util.List;

public class PhotoTableLayout extends TableLayout {

	/**
	 * Sizes to load images at, computed on the first non-empty setPhotos from the screen width:
	 * full width for the primary slot, half width for each secondary slot.
	 */
	private ImageSize primarySize;
	private ImageSize secondarySize;
	private ViewGroup primaryContainer;
	private ViewGroup secondaryLeft;
	private ViewGroup secondaryRight;
	private ViewGroup secondaryContainer;
	private TextView moreText;

	public PhotoTableLayout(Context context) {
		super(context);
	}

	public PhotoTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Загружает изображение, с использованием тэга в качестве url изображения.
	 * @param container вьюха для отображения
	 * @param size размеры для загрузки
	 */
	private void loadImage(ViewGroup container, ImageSize size) {
		// Only a String tag is treated as a URL; any other tag, or no tag, is passed on as null.
		String tag = container.getTag() instanceof String ? (String) container.getTag() : null;
		ImageLoader.load(tag, container, size, 0, true);
	}

	/**
	 * Проверяет, что переданная вьюха является основным контейнером данной таблицы фото.
	 * @param view вьюха для проверки
	 * @return true -- если переданная вьюха является основным контейнером данной таблицы фото
	 */
	public boolean isPrimaryView(View view) {
		return view == primaryContainer;
	}

	/**
	 * Возвращает индекс фото в переданной вьюхе.
	 * @param view вьюха фотографии
	 * @return индекс фотографии (0 -- главная, 1 -- левая, 2 -- правая)
	 */
	public int getPhotoIndex(View view) {
		// Any view that is neither secondary slot maps to 0, including the primary container and
		// unrelated views.
		return view == secondaryLeft ? 1 : (view == secondaryRight ? 2 : 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		primaryContainer = (ViewGroup) findViewById(R.id.ru_yell_item_feed_photo_primary);
		secondaryContainer = (ViewGroup) findViewById(R.id.ru_yell_item_feed_photo_secondary);
		moreText = (TextView) findViewById(R.id.ru_yell_item_feed_more_photos);
		// The first and second children of the secondary row serve as the left and right slots.
		secondaryLeft = secondaryContainer != null ? (ViewGroup) secondaryContainer.getChildAt(0) : null;
		secondaryRight = secondaryContainer != null ? (ViewGroup) secondaryContainer.getChildAt(1) : null;
	}

	/**
	 * Пытается установить клики на все фоточки объекта.
	 * @param clickListener слушатель кликов
	 */
	public void setOnPhotoClickListener(View.OnClickListener clickListener) {
		if (primaryContainer != null) {
			primaryContainer.setOnClickListener(clickListener);
		}
		if (secondaryLeft != null) {
			secondaryLeft.setOnClickListener(clickListener);
		}
		if (secondaryRight != null) {
			secondaryRight.setOnClickListener(clickListener);
		}
	}

	/**
	 * Устанавливает список фото для отображения.
	 * @param photos список фото для отображения
	 */
	public void setPhotos(List<Photo> photos) {
		if (!CommonUtils.isEmptyCollection(photos)) {
			Context context = getContext();
			// The sizes are computed once and reused on later calls.
			if (primarySize == null || secondarySize == null) {
				int width = CommonUtils.getScreenSize(context).width;
				primarySize = new ImageSize(width, CommonUtils.getDimensionPixelSize(context, R.dimen.ru_yell_feed_photo_primary_height));
				secondarySize = new ImageSize(width / 2, CommonUtils.getDimensionPixelSize(context, R.dimen.ru_yell_feed_photo_secondary_height));
			}
			final int size = photos.size();
			// Layout depends on the count: 1 photo shows only the primary slot, 2 photos hide the
			// primary slot and fill both secondary slots, and 3 or more show the primary slot plus
			// two secondary slots.
			CommonUtils.setVisible(primaryContainer, size != 2);
			CommonUtils.setVisible(secondaryContainer, size > 1);
			if (size == 2) {
				primaryContainer.setTag(null);
				secondaryLeft.setTag(photos.get(0).photoUrl);
				secondaryRight.setTag(photos.get(1).photoUrl);
			} else {
				primaryContainer.setTag(photos.get(0).photoUrl);
				if (size > 1) {
					secondaryLeft.setTag(photos.get(1).photoUrl);
					secondaryRight.setTag(photos.get(2).photoUrl);
				} else {
					secondaryLeft.setTag(null);
					secondaryRight.setTag(null);
				}
			}
			// Photos past the third are only counted, not shown: with 5 photos the text gets 5 - 3
			// = 2.
			if (size > 3) {
				CommonUtils.setText(moreText, context.getString(R.string.ru_yell_more_photos_num, size - 3));
				CommonUtils.setVisible((View) moreText, true);
			} else {
				CommonUtils.setVisible((View) moreText, false);
			}
		} else {
			CommonUtils.setVisible(primaryContainer, false);
			CommonUtils.setVisible(secondaryContainer, false);
			CommonUtils.setVisible((View) moreText, false);
			primaryContainer.setTag(null);
			secondaryLeft.setTag(null);
			secondaryRight.setTag(null);
		}
		// All three slots are loaded on every call, including slots whose tag was just set to
		// null.
		loadImage(primaryContainer, primarySize);
		loadImage(secondaryLeft, secondarySize);
		loadImage(secondaryRight, secondarySize);
	}
}
