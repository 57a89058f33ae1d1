/*
 * Lets the user pick a photo from the gallery or take one with the camera, keeps the choice as a
 * URI string in photoPath, and shows upload progress. showPickDialog offers the choices, and
 * onClick starts the matching activity with one of two request codes. A result that passes
 * isPickResult goes to handlePickResult, which sets photoPath. savePhotoPath and restorePhotoPath
 * carry photoPath across recreation. showProgress finds or builds the progress views once, and
 * after that setProgress and hideProgress work on them.
 */
package com.evrevo.yell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.ContextHolder;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.YellViewHelper;

import java.io.File;

/**
 * Helper class to display photo pick dialog
 * 
 */
public class PhotoPickerHelper extends ContextHolder<MainActivity> implements DialogInterface.OnClickListener {
	
	/**
	 * Bundle key used by savePhotoPath and restorePhotoPath.
	 */
	private static final String PHOTO_PATH_KEY = PhotoPickerHelper.class.getName() + "_photo_file_path";
	
	private TextView progressLabel;
	private View progressLayout; 
	private String photoPath;
	private ProgressBar progressBar;

	public PhotoPickerHelper(MainActivity context) {
		super(context);
	}
	
	private String formatProgress(int progress, int max) {
		// Converts byte counts to thousands. For example, 250000 of 1000000 gives "250 / 1000"
		// followed by the kilobytes string.
		return String.format("%1d / %2d " + context.getString(R.string.ru_yell_kilobytes), progress / 1000, max / 1000);  
	}

	private ContentResolver getResolver() {
		return context.getContentResolver();
	}

	/**
	 * Get path to the photo
	 * 
	 * @return path to the photo or <b>null</b> if not set
	 */
	public String getPhotoPath() {
		return photoPath;
	}

	/**
	 * Set progress of photo uploading
	 */
	public void setProgress(int uploadProgress) {
		// Does nothing until the progress layout is visible, so a call made before showProgress is
		// ignored.
		if (CommonUtils.isVisible(progressLayout)) {
			progressBar.setProgress(uploadProgress);
			progressLabel.setText(formatProgress(uploadProgress, progressBar.getMax()));
		}
	}

	public void restorePhotoPath(Bundle savedInstanceState) {
		// A restored value never replaces a path that is already set.
		if (photoPath == null && savedInstanceState != null) {
			photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
		}
	}

	/**
	 * Show progress of photo uploading
	 * 
	 * @param totalBytes total size of target file or <b>0</b>. The <b>0</b> value switches progress into the indefinite mode
	 */
	public void showProgress(ViewGroup contentRoot, long totalBytes) {
		
		// The views are resolved only once: found in contentRoot, or inflated and added to it. A
		// null contentRoot on the first call returns without showing anything.
		if (progressBar == null) {
			if (contentRoot == null) {
				return;
			}
			
			progressLayout = contentRoot.findViewById(R.id.ru_yell_upload_progress_layout);

			if (progressLayout == null) {
				progressLayout = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_upload_progress, contentRoot);
				contentRoot.addView(progressLayout);
			}

			progressBar = (ProgressBar) progressLayout.findViewById(R.id.ru_yell_upload_progress_bar);
			progressBar.setIndeterminate(false);
			progressLabel = (TextView) progressLayout.findViewById(R.id.ru_yell_upload_progress_label);
		}
		
		// A total below 1 makes the bar indeterminate with an empty label. Otherwise the max is
		// the total cast to int and the label starts at "0 / N".
		if (totalBytes < 1) {
			progressBar.setMax(0);
			progressBar.setIndeterminate(true);
			progressLabel.setText("");
		} else {
			int max = (int) totalBytes;
			progressLabel.setText(formatProgress(0, max));
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
		
		CommonUtils.setVisible(progressLayout, true);
	}

	/**
	 * Show photo dialog
	 * 
	 * @param title title of dialog
	 */
	public void showPickDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setPositiveButton(R.string.ru_yell_select_from_gallery, this);

		// The camera button is offered only when the UI controller reports a camera.
		if (context.getUiController().hasCamera()) {
			builder.setNeutralButton(R.string.ru_yell_make_photo, this);
		}
		
		context.getUiController().showDialog(builder);
	}
	
	/**
	 * Handle picked image
	 * 
	 * @return <b>true</b> if operation succeeded
	 */
	public boolean handlePickResult(int requestCode, Intent data) {
		
		// For a camera result, the newest image in the media store by DATE_ADDED is used, and only
		// if its file exists.
		if (requestCode == RequestCodes.getSecondRequestCode()) {
			Cursor cursor = MediaStore.Images.Media.query(getResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION }, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			
			if (cursor != null) {
				// If the query returns no rows, photoPath keeps its previous value.
				if (cursor.moveToFirst()) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					File file = CommonUtils.isBlank(path) ? null : new File(path);
					
					if (file != null && file.exists()) {
						// The file is stored as a file URI string.
						photoPath = Uri.fromFile(file).toString();
					} else {
						photoPath = null;
					}
				}
				
				cursor.close();
			}
		} else {
			// For a gallery result, the URI comes from the result intent.
			Uri photoUri = data.getData();
			photoPath = photoUri == null ? null : photoUri.toString(); 
		}
		
		// Success means the resulting path is not blank.
		return !CommonUtils.isBlank(photoPath);
	}
	
	public boolean isPickResult(int requestCode, int resultCode) {
		// Requires RESULT_OK together with one of the two request codes this helper uses.
		return resultCode == Activity.RESULT_OK && (requestCode == RequestCodes.getFirstRequestCode() || requestCode == RequestCodes.getSecondRequestCode());
	}
	
	public void clearPhotoPath() {
		photoPath = null;
	}
	
	/**
	 * Save state of photo picker
	 */
	public void savePhotoPath(Bundle state) {
		if (state != null) {
			// An empty path removes the key, so an older path is not restored later.
			if (TextUtils.isEmpty(photoPath)) {
				removePhotoPath(state);
			} else {
				state.putString(PHOTO_PATH_KEY, photoPath);
			}
		}
	}

	public int getProgressMax() {
		// Returns 0 before showProgress has created the bar.
		return progressBar == null ? 0 : progressBar.getMax();
	}

	public void removePhotoPath(Bundle state) {
		state.remove(PHOTO_PATH_KEY);
	}


	public void hideProgress() {
		YellViewHelper.fadeOut(progressLayout);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive opens the gallery under the first request code. Neutral inserts an empty media
		// row and passes its URI as the camera output under the second code. Any other button does
		// nothing.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			context.startActivityForResult(intent, RequestCodes.getFirstRequestCode());
		} else if (which == AlertDialog.BUTTON_NEUTRAL) {
			ContentValues values = new ContentValues();
			Uri uri = getResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			context.startActivityForResult(new Intent(intent), RequestCodes.getSecondRequestCode());
		}
	}

}
