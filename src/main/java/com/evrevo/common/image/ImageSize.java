/*
 * Holds a mutable width and height that are compared by value. Constructors build a square size
 * from one side or from a dimension resource, or copy another instance.
 */
package com.evrevo.common.image;

import android.content.Context;

import com.evrevo.common.CommonUtils;

import java.util.Locale;

public class ImageSize {

	public int width, height;

	public ImageSize() {
		// empty
	}

	public ImageSize(int maxSide) {
		this(maxSide, maxSide);
	}

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public ImageSize(Context context, int dimenId) {
		this(CommonUtils.getDimensionPixelSize(context, dimenId));
	}

	/**
	 * A null source gives a 0x0 size instead of throwing.
	 */
	public ImageSize(ImageSize other) {
		this((other == null) ? 0 : other.width,
			(other == null) ? 0 : other.height);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ImageSize imageSize = (ImageSize) o;
		return (width == imageSize.width) && (height == imageSize.height);
	}

	@Override
	public int hashCode() {
		int result = width;
		result = 31 * result + height;
		return result;
	}

	@Override
	public String toString() {
		// Formats in the default locale, as in "640x480".
		return String.format(Locale.getDefault(), "%dx%d", width, height);
	}

}
