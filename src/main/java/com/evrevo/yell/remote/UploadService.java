/*
 * Runs queued uploads one intent at a time: each intent names an upload id and an API request,
 * optionally with photo URIs, sent either as a multipart body streamed from the content resolver
 * or as a plain form post. Progress and the final result go to a bound client's weakly held
 * listener when one is set; while unbound, progress shows in a foreground notification and the
 * result is stored in private shared preferences until loadSavedResult reads and clears it. Atomic
 * fields carry upload state between the worker thread and binder callers, and cancelUpload stops
 * the running upload through a flag the worker checks between steps.
 */
package com.evrevo.yell.remote;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.NotificationHelper;
import com.evrevo.common.i.Tag;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.contract.JsonSource;
import com.evrevo.yell.model.PhotosResult;
import com.evrevo.yell.model.ReviewDraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {
	public static class LocalBinder extends Binder {
		public final UploadService service;

		private LocalBinder(UploadService service) {
			this.service = service;
		}
	}

	/**
	 * onProgress receives the body bytes written so far and the measured total length; onResult
	 * receives either the parsed model or a TaskError.
	 */
	public interface ProgressListener {
		void onProgress(int uploaded, long total);
		void onResult(Tag result);
	}
	private static final byte[] CRLF = new byte[] { 0xd, 0xa };
	private static final byte[] CLOSE_DELIMITER = new byte[] { 0x2d, 0x2d, 0xd, 0xa };

	private LocalBinder binder;
	/**
	 * Created in onUnbind and dropped in onBind; while null, no foreground or progress
	 * notification is posted.
	 */
	private final AtomicReference<NotificationCompat.Builder> notification = new AtomicReference<NotificationCompat.Builder>();
	/**
	 * Empty while idle; resetState restores the empty value, so saveResult only stores a result
	 * while the id is still set.
	 */
	private final AtomicReference<String> uploadId = new AtomicReference<String>("");
	/**
	 * Exact multipart length measured before sending; 0 means unknown, which turns the progress
	 * notification indeterminate.
	 */
	private final AtomicLong totalBytes = new AtomicLong(0);
	private final AtomicBoolean uploading = new AtomicBoolean(false);
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * True between onBind and onUnbind; decides whether results go to the listener or to
	 * preferences and notifications.
	 */
	private final AtomicBoolean bound = new AtomicBoolean(false);
	private final Object listenerLock = new Object();

	/**
	 * Held weakly so the service never keeps a client alive; every access goes through
	 * listenerLock.
	 */
	private WeakReference<ProgressListener> listenerRef;

	public UploadService() {
		super("YellDataUploadService");
	}

	/**
	 * Must run before showResult, whose resetState empties uploadId and would make this call only
	 * clear the preferences.
	 */
	private void saveResult(Tag json) {
		// A bound client with a live listener receives the result directly
		if (bound.get() && json != null) {
			ProgressListener listener = getListener();
			if (listener != null) {
				listener.onResult(json);
				return;
			}
		}
		// Preferences are always cleared first and rewritten only when both the upload id and the
		// result text are non-blank, e.g. a null result leaves them empty.
		String result = "";
		if (json instanceof JsonSource) {
			result = ((JsonSource) json).getJson();
		} else if (json instanceof TaskError) {
			result = getErrorMessage((TaskError) json);
		}
		SharedPreferences.Editor save = getSharedPreferences(UploadService.class.getName(), Context.MODE_PRIVATE).edit();
		save.clear();
		String id = uploadId.get();
		if (!CommonUtils.isBlank(id) && !CommonUtils.isBlank(result)) {
			String target = "";
			if (json != null) {
				// The simple class name lets loadSavedResult pick the matching parser later.
				target = simpleNameOf(json.getClass());
			}
			save.putString("com.evrevo.yell.UPLOAD.ID", id)
			.putString("com.evrevo.yell.UPLOAD.RESULT", result)
			.putString("com.evrevo.yell.UPLOAD.TARGET", target);
		}
		save.apply();
	}

	private void resetState() {
		uploading.set(false);
		totalBytes.set(0);
		uploadId.set("");
		NotificationHelper.cancelNotification(this, 2);
	}

	private String simpleNameOf(Class<?> cls) {
		return cls.getSimpleName();
	}

	private void showError(TaskError result) {
		saveResult(result);
		// With a null result the title is 0 and the message null; showResult then posts no
		// notification.
		showResult(result, result == null ? 0 : R.string.ru_yell_error, getErrorMessage(result));
	}

	private String getErrorMessage(TaskError result) {
		return result == null ? null : result.getMessage(this, R.string.ru_yell_error_request);
	}

	/**
	 * Returns the measured total body length while an upload runs, not the count sent so far.
	 */
	public long getUploadedBytes() {
		return uploading.get() ? totalBytes.get() : 0l;
	}

	public void setListener(ProgressListener listener) {
		synchronized (listenerLock) {
			listenerRef = new WeakReference<ProgressListener>(listener);
		}
	}

	/**
	 * The id must be non-null; false once resetState has run.
	 */
	public boolean isUploadingId(String id) {
		return uploading.get() && id.equals(uploadId.get());
	}

	/**
	 * A stored result is returned only for a matching id, and the preferences are cleared in every
	 * case, so each result can be read once.
	 */
	public Tag loadSavedResult(String id) {
		Tag result = null;
		SharedPreferences saved =
				getSharedPreferences(UploadService.class.getName(), Context.MODE_PRIVATE);
		String savedId = saved.getString("com.evrevo.yell.UPLOAD.ID", "");
		if (id.equals(savedId)) {
			String resultType = saved.getString("com.evrevo.yell.UPLOAD.TARGET", "");
			String resultJson = saved.getString("com.evrevo.yell.UPLOAD.RESULT", "");
			if (!CommonUtils.isBlank(resultType) && !CommonUtils.isBlank(resultJson)) {
				try {
					if (resultType.equals(simpleNameOf(PhotosResult.class))) {
						result = PhotosResult.fromJson(new JSONObject(resultJson));
					} else if (resultType.equals(simpleNameOf(ReviewDraft.class))) {
							result = ReviewDraft.fromJson(new JSONObject(resultJson), false);
					} else {
						result = new TaskError(resultJson);
					}
				} catch (JSONException error) {
					CommonUtils.logErrorWithThrowable(this, error, "Failed to parse saved JSON result");
					result = TaskError.LOAD_ERROR;
				}
			}
		}
		saved.edit().clear().apply();
		return result;
	}

	/**
	 * Affects only the running upload; resetState clears uploadId at once, and the worker stops at
	 * its next isCancelled check.
	 */
	public void cancelUpload(String id) {
		if (id.equals(uploadId.get())) {
			cancelled.set(true);
			resetState();
		}
	}

	// --------------- IntentService & Service -------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new LocalBinder(this);
		}
		// Binding removes the progress notification and drops the builder so the next onUnbind
		// builds a fresh one.
		NotificationHelper.cancelNotification(this, 2);
		notification.set(null);
		bound.set(true);
		return binder;
	}

	@Override
	public void onDestroy() {
		resetState();
		CommonUtils.logError(this, "SERVICE STOPPED");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String newUploadId = intent.getStringExtra("com.evrevo.yell.UPLOAD.ID");
		if (CommonUtils.isBlank(newUploadId)) {
			return;
		}
		// Clears leftover state from an earlier upload before the new flags and id are set.
		resetState();

		uploading.set(true);
		cancelled.set(false);
		uploadId.set(newUploadId);

		showIndeterminateNotification();

		ApiRequest request = YellViewHelper.getApiRequest(intent);
		boolean reviewRequest = ApiMethod.ADD_REVIEW.equals(request.getType());
		Parcelable[] photos = intent.getParcelableArrayExtra("com.evrevo.yell.UPLOAD.PHOTOS");
		// Photos become image parameters named photo[0], photo[1] and so on in array order.
		if (photos != null && photos.length > 0) {
			for (int i = 0; i < photos.length; ++i) {
				request.addImage("photo[" + i + "]", (Uri) photos[i]);
			}
		}
		long startTime = System.currentTimeMillis();
		ApiRequestTracker.ResponseType logResponseType = null;
		JSONObject json = null;
		TaskError error = null;
		Tag result = null;
		int errorTitle = R.string.ru_yell_error_saving_photos;
		if (reviewRequest) {
			errorTitle = R.string.ru_yell_error_saving_review;
		}
		// A non-null image map selects the multipart path; taskLabel lets openConnection swap in a
		// more specific error text, such as the too-many-photos message.
		if (request.getImages() != null) {
			AtomicInteger taskLabel = new AtomicInteger(reviewRequest?
					R.string.ru_yell_error_saving_review
						: R.string.ru_yell_add_photos_error);
			HttpURLConnection connection = null;
			try {
				connection = openConnection(request, taskLabel);
			} catch (IOException e) {
				logError("Failed to upload files", e);
				error = new TaskError(taskLabel.get());
			}
			// On cancellation an opened connection is disconnected and no response is read,
			// leaving json null.
			if (!isCancelled()) {
				if (connection != null && error == null) {
					// Resets the total after the body is sent, so the notification becomes
					// indeterminate while waiting for the response.
					setTotalBytes(0);
					try {
						json = ApiHelper.execute(connection);
					} catch (Exception e) {
						logError("Failed to retrieve response for " + request, e);
						error = new TaskError(errorTitle);
						logResponseType = ApiRequestTracker.ResponseType.ERROR_RESPONSE;
					}
				} else if (error == null) {
					error = new TaskError(R.string.ru_yell_add_photos_error);
				}
			} else if (connection != null) {
				connection.disconnect();
			}
		} else {
			HttpURLConnection connection = null;
			try {
				// Wrapping JSONException in IOException lets one catch handle both; the finally
				// disconnects only when no JSON was obtained.
				connection = ApiHelper.openApiConnection(request, this);
				if (!isCancelled()) {
					ApiHelper.writeForm(request, connection);
					if (!isCancelled()) {
						try {
							json = ApiHelper.execute(connection);
						} catch (JSONException e) {
							throw new IOException(e);
						}
					}
				}
			} catch (IOException e) {
				logError("Error processing request " + request, e);
				error = new TaskError(errorTitle);
				logResponseType = ApiRequestTracker.ResponseType.ERROR_RESPONSE;
			} finally {
				if (json == null && connection != null) {
					connection.disconnect();
				}
			}
		}
		CommonUtils.logError(this, "JSON: %s", json);
		// Cancelled with no response: showError(null) clears preferences, stops foreground and
		// posts nothing, and the request is not tracked.
		if (isCancelled() && json == null) {
			showError(null);
		} else {
			if (json != null) {
				// A server-reported error is checked first, then the type-specific validation;
				// only a response passing both is parsed into a model.
				error = ArrayUtils.parseError(json);
				if (error == null) {
					error = reviewRequest
							? ReviewDraft.validateReview(json)
							: PhotosResult.validatePhotos(json);
				}
				if (error != null) {
					logResponseType = ApiRequestTracker.ResponseType.API_ERROR;
				} else {
					logResponseType = ApiRequestTracker.ResponseType.SUCCESS_RESPONSE;
					if (reviewRequest) {
						result = ReviewDraft.fromJson(json, false);
					} else {
						result = PhotosResult.fromJson(json);
					}
				}
			}
			if (result instanceof ReviewDraft) {
				ReviewDraft review = (ReviewDraft) result;
				String message = getString(review.verified ? R.string.ru_yell_review_published
						: R.string.ru_yell_review_moderated);
				saveResult(review);
				showResult(review, R.string.ru_yell_upload_finished, message);
			} else if (result instanceof PhotosResult){
				PhotosResult photosResult = (PhotosResult) result;
				// For example, photosAdded of 3 formats the count string with 3; 0 uses the
				// no-photo text.
				String message = photosResult.photosAdded > 0 ? getString(R.string.ru_yell_photos_added_format, photosResult.photosAdded)
						: getString(R.string.ru_yell_no_photo_added);
				saveResult(photosResult);
				showResult(photosResult, R.string.ru_yell_upload_finished, message);
			} else {
				showError(error);
			}
			// Stays null when the multipart connection failed to open, so that failure is not
			// tracked; elapsed time includes the body upload.
			if (logResponseType != null) {
				ApiRequestTracker.trackRequest(this, request.getMethodUrl(), logResponseType,
						error == null ? null: error.getMessage(this, errorTitle),
						System.currentTimeMillis() - startTime);
			}
		}
	}

	private void showResult(Tag result, int titleId, String message) {
		// Ends foreground state, resets state and drops the listener; a final notification is
		// posted only when unbound and a result exists.
		stopForeground(true);
		resetState();
		clearListener();
		if (result != null && !bound.get()) {
			Intent appIntent = new Intent(this, MainActivity.class);
			PendingIntent intent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
			int notificationId = 2;
			NotificationHelper.showNotification(this, notificationId,
					NotificationHelper.buildNotification(this, getString(titleId),
					message == null ? "" : message, intent, false));
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Intent appIntent = new Intent(this, MainActivity.class);
		int notificationId = 2;
		PendingIntent pendingAppIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
		// compareAndSet keeps an existing builder, so an upload already in progress continues on
		// the same notification.
		notification.compareAndSet(null, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ru_yell_ic_notification_upload)
				.setContentTitle(getString(R.string.ru_yell_loading))
				.setContentIntent(pendingAppIntent)
				.setContentText(""));
		startForeground(notificationId, notification.get().build());
		// Progress goes to the notification from now on instead of the departing client.
		clearListener();
		bound.set(false);
		return super.onUnbind(intent);
	}

	// --------------- Util & internal -------------------------------------------

	// Returns null when cancelled or when the request body could not be closed properly
	private HttpURLConnection openConnection(ApiRequest request, AtomicInteger taskLabel) throws IOException {
		// Writes the body twice with the same boundary: first into a byte counter to learn the
		// exact length that fixed-length streaming mode needs, then into the connection.
		List<InputStream> streams = new ArrayList<InputStream>();
		ContentResolver resolver = getContentResolver();
		HttpURLConnection connection = null;
		OutputStream output = null;
		try {
			if (resolver == null) {
				throw new IOException("No resolver to get files to upload");
			}
			if (isCancelled()) {
				return null;
			}
			// Measure the request length without sending anything
			String boundary = CommonUtils.uniqueId();
			ByteCounterStream counter = new ByteCounterStream();
			writeMultipartBody(request, resolver, counter, boundary, streams, false);

			long length = counter.getCount();
			// 50 * 1024 * 1024 is 52,428,800 bytes; at or above it the label changes and the
			// upload fails before connecting.
			if (length >= 50 * 1024 * 1024) {
				taskLabel.set(R.string.ru_yell_too_many_photos);
				throw new IOException("Maximum request length exceeded: " + length);
			}
			if (isCancelled()) {
				return null;
			}
			setTotalBytes(length);

			request.setTimeout(300);
			connection = ApiHelper.openApiConnection(request, this);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The int cast cannot overflow because the length is below the limit checked above.
			connection.setFixedLengthStreamingMode((int) length);

			connection.connect();

			// Send the bytes to the server.
			output = connection.getOutputStream();
			writeMultipartBody(request, resolver, output, boundary, streams, true);
		} finally {
			// Output is closed first; if closing fails the connection is disconnected and null
			// returned, and any image stream left open by an early return or exception is closed
			// here.
			boolean closed = CommonUtils.closeQuietly(output);
			if (!streams.isEmpty()) {
				for (InputStream stream: streams) {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ex) {
							logError("Unable to close stream", ex);
						}
					}
				}
			}
			if (!closed) {
				if (connection != null) {
					connection.disconnect();
				}
				connection = null;
			}
		}
		return connection;
	}

	// Writes the multipart body, reporting the written byte count when showProgress is set
	private void writeMultipartBody(ApiRequest request, ContentResolver resolver, OutputStream output,
			String boundary, List<InputStream> streams, boolean showProgress) throws IOException {
		// position adds the length of every write, so it ends equal to the counter's count and is
		// reported against totalBytes.
		byte[] boundaryData = toUtf8Bytes("--" + boundary);
		int length = boundaryData.length;

		int position = CRLF.length;
		output.write(CRLF);
		Map<String, Pair<String, Uri>> images = request.getImages();
		// Each image part is boundary, line break, headers, blank line, file content, line break.
		for (String param: images.keySet()) {
			output.write(boundaryData);
			position += length;
			output.write(CRLF);
			position += CRLF.length;

			if (isCancelled()) {
				// Returning leaves the body unfinished; callers check isCancelled afterwards.
				return;
			}
			Pair<String, Uri> fileInfo = images.get(param);
			// The stream is recorded in streams so openConnection's finally closes it if a later
			// step throws before closeStream.
			InputStream imageStream = openInputStream(fileInfo.second, resolver, streams);

			byte[] header = buildFileHeader(param, fileInfo.first);
			output.write(header);
			position += header.length;
			output.write(CRLF);
			position += CRLF.length;
			output.write(CRLF);
			position += CRLF.length;

			if (isCancelled()) {
				return;
			}
			try {
				int bytes, chunkSize = 0;
				final int CHUNK = 4096;
				byte[] buffer = new byte[CHUNK];
				while ((bytes = imageStream.read(buffer)) != -1) {
					chunkSize += bytes;
					position += bytes;
					output.write(buffer, 0, bytes);
					// Flushes once more than 131,072 bytes (32 × 4096) have accumulated since the
					// last flush.
					if (chunkSize > 32*CHUNK) {
						output.flush();
						chunkSize = 0;
					}
					if (isCancelled()) {
						return;
					}
					// Only the sending pass reports progress, once per read of up to 4096 bytes.
					if (showProgress) {
						updateProgress(position);
					}
				}
				output.flush();
			} finally {
				closeStream(imageStream, streams);
			}
			output.write(CRLF);
			position += CRLF.length;
			if (isCancelled()) {
				return;
			}
			if (showProgress) {
				updateProgress(position);
			}
		}

		Map<String, String> params = request.getParams();
		for (String param: params.keySet()) {
			OutputStream stream = output;
			// These two parameters are left out of the body.
			if (param.equals("X-Yell-Api-User-Principal") || param.equals("X-Yell-Api-User-Credential")) {
				continue;
			}
			output.write(boundaryData);
			position += length;
			output.write(CRLF);
			position += CRLF.length;

			byte[] header = buildFieldHeader(param);
			output.write(header);
			position += header.length;
			output.write(CRLF);
			position += CRLF.length;
			output.write(CRLF);
			position += CRLF.length;

			byte[] value = toUtf8Bytes(params.get(param));
			stream.write(value);
			position += value.length;

			stream.write(CRLF);
			position += CRLF.length;
			if (isCancelled()) {
				return;
			}
			if (showProgress) {
				updateProgress(position);
			}
		}

		// The final boundary is followed by CLOSE_DELIMITER instead of a line break, ending the
		// body.
		output.write(boundaryData);
		position += length;
		output.write(CLOSE_DELIMITER);
		position += CLOSE_DELIMITER.length;

		output.flush();
		if (!isCancelled()) {
			if (showProgress) {
				updateProgress(position);
			}
		}
	}

	/**
	 * Two header lines, disposition with the parameter and file name and then the content type,
	 * separated by a line break; the caller appends the blank line.
	 */
	private byte[] buildFileHeader(String param, String filename) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(toUtf8Bytes("Content-Disposition: form-data; name=\"" + param +
				"\"; filename=\"" + filename + "\""));
		output.write(CRLF);
		output.write(toUtf8Bytes("Content-Type: application/octet-stream"));
		return output.toByteArray();
	}

	private byte[] buildFieldHeader(String param) throws UnsupportedEncodingException {
		byte[] value = toUtf8Bytes("Content-Disposition: form-data; name=\"" + param + "\"");
		return value;
	}

	private void reportProgress(int progress) {
		ProgressListener listener = getListener();
		if (listener != null) {
			listener.onProgress(progress, totalBytes.get());
		}
	}

	private void updateProgress(int progress) {
		reportProgress(progress);
		updateProgressNotification(progress);
	}

	private void showIndeterminateNotification() {
		if (!bound.get()) {
			NotificationCompat.Builder builder = notification.get();
			if (builder != null) {
				builder.setProgress(0, 0, true).setContentText("");
				// An upload after an earlier one's result goes foreground again.
				startForeground(2, builder.build());
			}
		}
	}

	private void updateProgressNotification(int progress) {
		if (!bound.get()) {
			long total = totalBytes.get();
			int notificationId = 2;
			if (total > 0) {
				NotificationCompat.Builder builder = notification.get();
				if (builder != null) {
					// 100L keeps the product in long arithmetic: 512,000 of 2,048,000 bytes gives
					// 25 percent.
					int percent = (int) (100L * progress / total);
					builder.setContentText(percent + "%").setProgress(100, percent, false);
					notifyProgress(notificationId, builder);
				}
			} else {
				// An unknown total shows an indeterminate bar instead.
				showIndeterminateNotification();
			}

		}
	}

	private void notifyProgress(int id, NotificationCompat.Builder notification) {
		NotificationHelper.showNotification(this, id, notification);
	}

	private void setTotalBytes(long bytes) {
		// Setting a new total also reports zero progress to the listener and the notification.
		totalBytes.set(bytes);
		reportProgress(0);
		updateProgressNotification(0);
	}

	private void clearListener() {
		synchronized (listenerLock) {
			if (listenerRef != null) {
				listenerRef.clear();
				listenerRef = null;
			}
		}
	}

	private boolean isCancelled() {
		return cancelled.get();
	}

	/**
	 * Once the referent has been collected the reference is dropped, so later calls return null
	 * without dereferencing.
	 */
	private ProgressListener getListener() {
		synchronized (listenerLock) {
			if (listenerRef == null) {
				return null;
			}
			ProgressListener listener = listenerRef.get();
			if (listener == null) {
				listenerRef = null;
			}
			return listener;
		}
	}

	private InputStream openInputStream(Uri uri, ContentResolver resolver, List<InputStream> streams) throws IOException {
		try {
			InputStream stream = resolver.openInputStream(uri);
			streams.add(stream);
			return stream;
		} catch (Exception e) {
			// Any other exception is logged and rethrown as IOException so callers handle one
			// type.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			logError("Error opening InputStream", e);
			throw new IOException(e.getMessage());
		}
	}

	private void closeStream(InputStream stream, List<InputStream> streams) throws IOException {
		try {
			stream.close();
		} finally {
			// Removed in finally so streams no longer lists it even if close throws.
			streams.remove(stream);
		}
	}

	private void logError(String message, Throwable error) {
		CommonUtils.logErrorWithThrowable(this, error, message);
	}

	private byte[] toUtf8Bytes(String string) throws UnsupportedEncodingException {
		return string.getBytes("UTF-8");
	}
}
