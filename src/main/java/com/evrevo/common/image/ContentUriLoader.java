/*
 * Decodes bitmaps from a URI string, reading the bytes through the ContentResolver of the context
 * that belongs to the image task. Both decode methods parse the string with CommonUtils.parseUri,
 * get the task from getReferent, open a new stream, decode it and close the stream in a finally
 * block. They return null without decoding when the URI can't be parsed, the task is gone or it
 * has no context.
 */
package com.evrevo.common.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import com.evrevo.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

class ContentUriLoader<T extends ImageTask> extends BaseBitmapDecoder<T> {

	ContentUriLoader(T imageTask) {
		super(imageTask);
	}

	@Override
	protected Bitmap decodeWithOptions(String path, BitmapFactory.Options options)
			throws IOException {
		Bitmap result = null;
		Uri contentUri = CommonUtils.parseUri(path);
		if (contentUri != null) {
			// The task is fetched again on each decode and may be null; then no stream is opened
			// and null is returned.
			ImageTask task = getReferent();
			Context context = (task == null) ? null : task.getContext();
			if (context != null) {
				InputStream in = null;
				try {
					ContentResolver resolver = context.getContentResolver();
					in = resolver.openInputStream(contentUri);
					result = BitmapFactory.decodeStream(in, null, options);
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		}
		return result;
	}

	@Override
	protected Bitmap decodeRegion(String path, Rect rect, BitmapFactory.Options options)
			throws IOException {
		Bitmap result = null;
		Uri contentUri = CommonUtils.parseUri(path);
		if (contentUri != null) {
			ImageTask task = getReferent();
			Context context = (task == null) ? null : task.getContext();
			if (context != null) {
				InputStream dataStream = null;
				try {
					ContentResolver resolver = context.getContentResolver();
					dataStream = resolver.openInputStream(contentUri);
					BitmapRegionDecoder decoder
							= BitmapRegionDecoder.newInstance(dataStream, false);
					try {
						result = decoder.decodeRegion(rect, options);
					} finally {
						// Recycling in its own finally frees the region decoder even when
						// decodeRegion throws, and this happens before the outer finally closes
						// the stream.
						decoder.recycle();
					}
				} finally {
					if (dataStream != null) {
						dataStream.close();
					}
				}
			}
		}
		return result;
	}

	@Override
	protected String resolvePath(String uriText) {
		return getPathFromUri(CommonUtils.parseUri(uriText));
	}

	private static String getPathFromUri(Uri contentUri) {
		return ((contentUri == null) || !contentUri.isHierarchical())
				|| !"file".equalsIgnoreCase(contentUri.getScheme()) ?
				null : contentUri.getPath();
	}

}
