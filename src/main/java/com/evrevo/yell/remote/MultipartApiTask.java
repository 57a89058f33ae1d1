/*
 * Uploads images and form fields as one multipart/form-data POST; requests without images go to
 * the parent's plain request. The body is written twice: first into a ByteCounterStream to learn
 * its exact length, then into the connection in fixed-length mode, so both passes must produce
 * identical bytes. Content streams opened for the parts are tracked in openStreams and closed in a
 * finally block if a pass fails midway. Cancellation is checked between phases and yields a null
 * result.
 */
package com.evrevo.yell.remote;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

abstract class MultipartApiTask<T> extends ApiLoaderTask<T> {

  private static final byte[] CRLF =  new byte[] { 0x0d, 0x0a };
  private static final byte[] DOUBLE_DASH_CRLF =
      new byte[] { 0x2d, 0x2d, 0x0d, 0x0a };

  /**
   * Holds streams opened by openPartStream and not yet closed by closeStream; whatever remains
   * after a failed pass is closed in sendRequest's finally block.
   */
  private final List<InputStream> openStreams = new ArrayList<>();

  /**
   * One boundary per task, shared by both passes, so the counted length matches what is sent.
   */
  private final String boundary = CommonUtils.uniqueId();
  private final Charset charset = Charset.defaultCharset();
  private final int errorMessageId;

  public MultipartApiTask(RequestListener listener, ApiRequest request, int errorMessageId) {
    super(listener, request);
    this.errorMessageId = errorMessageId;
  }

  @Override
  protected JSONObject sendRequest(ApiRequest request) {
    if (request.getImages() == null) return super.sendRequest(request);

    HttpURLConnection connection = null;
    OutputStream out = null;
    JSONObject result = null;

    try {
      Context context = getContext();
      ContentResolver resolver = context == null
          ? null : context.getContentResolver();
      if (resolver == null) throw new IOException("No resolver to get files to upload");

      if (isCancelled()) return null;

      // write parts with byte counter to find content length
      ByteCounterStream counterStream = new ByteCounterStream();
      writeParts(request, resolver, counterStream);
      long contentLength = counterStream.getCount();

      // upload limit of 50 MB
      if (contentLength >= 52428800L) {
        return buildErrorJson(null, R.string.ru_yell_too_many_photos);
      }

      if (isCancelled()) return null;

      // set up connection
      request.setTimeout(300);
      connection = openConnection(request);

      // fix content type
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      // content length found by the counting pass
      connection.setFixedLengthStreamingMode((int) contentLength);

      // connect and get streams for writing
      connection.connect();
      out = connection.getOutputStream();

      writeParts(request, resolver, out);

    } catch (Exception e) {
      // Any failure disconnects and, unless the task was cancelled, yields an error JSON built
      // from the exception; a cancelled task returns null.
      if (connection != null) {
        connection.disconnect();
      }
      if (!isCancelled()) {
        result = buildErrorJson(e, errorMessageId);
      }
      return result;
    } finally {
      // Runs on success too, closing the output and any leftover part streams before the response
      // is read.
      CommonUtils.closeQuietly(out);
      if (!openStreams.isEmpty()) {
        for (InputStream stream : openStreams) {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
              logError("Unable to close stream", e);
            }
          }
        }
      }
    }

    // Cancellation during the upload discards the response; result is still null here.
    if (isCancelled()) {
      if (connection != null) {
        connection.disconnect();
      }
      return result;
    }

    result = readResponse(connection);
    return isCancelled() ? null : result;
  }

  @Override
  protected JSONObject fetchJson(Object request) {
    return sendRequest((ApiRequest) request);
  }

  private void writeParts(ApiRequest request, ContentResolver resolver, OutputStream out)
      throws IOException {

    byte[] boundaryStart = toBytes("--" + boundary);
    // Layout: a leading line break; then, per image, a boundary line, the file headers, a blank
    // line, the raw bytes and a line break; then the same per field with a field header; then the
    // boundary followed by the closing dashes.
    out.write(CRLF);
    Map<String, Pair<String, Uri>> images = request.getImages();
    for (String key : images.keySet()) {
      out.write(boundaryStart);
      out.write(CRLF);

      Pair<String, Uri> image = images.get(key);
      String fileName = image.first;
      Uri imageUri = image.second;

      InputStream in = openPartStream(imageUri, resolver);

      out.write(fileHeader(key, fileName));
      out.write(CRLF);
      out.write(CRLF);

      try {
        byte[] buf = new byte[4096];
        int read = 0;
        int total = 0;
        while ((read = in.read(buf)) != -1) {
          total += read;
          out.write(buf, 0, read);
          if (total > 128 * 1024) {
            out.flush();
            total = 0;
          }
        }
        out.flush();
      } finally {
        // Closing here removes the stream from openStreams, so the finally block in sendRequest
        // skips it.
        closeStream(in);
      }

      out.write(CRLF);
    }

    // now simple params
    Map<String, String> params = request.getParams();
    for (String key : params.keySet()) {

      // These two keys are left out of the form body.
      if (key.equals("X-Yell-Api-User-Principal")) continue;
      if (key.equals("X-Yell-Api-User-Credential")) continue;

      out.write(boundaryStart);
      out.write(CRLF);

      out.write(fieldHeader(key));

      out.write(CRLF);
      out.write(CRLF);

      out.write(toBytes(params.get(key)));

      out.write(CRLF);
    }

    // closing
    out.write(boundaryStart);
    out.write(DOUBLE_DASH_CRLF);
    out.flush();
  }

  private InputStream openPartStream(Uri uri, ContentResolver resolver) throws IOException {
    try {
      InputStream stream = resolver.openInputStream(uri);
      // Registered before returning, so a failure later in the pass still gets it closed.
      openStreams.add(stream);
      return stream;
    } catch (Exception e) {
      // Non-I/O failures from the resolver are logged and rethrown as IOException, so writeParts
      // deals with one type.
      if (e instanceof IOException) {
        throw (IOException) e;
      } else {
        logError("Error opening InputStream", e);
        throw new IOException(e.getMessage());
      }
    }
  }

  private void closeStream(InputStream in) throws IOException {
    try {
      in.close();
    } finally {
      openStreams.remove(in);
    }
  }

  private void logError(String message, Throwable e) {
    CommonUtils.logErrorWithThrowable(this, e, message);
  }

  private byte[] toBytes(String string) throws UnsupportedEncodingException {
    return string.getBytes(charset.name());
  }

  private byte[] fileHeader(String name, String fileName) throws IOException {
    // No trailing line break; writeParts adds the two that end the header block.
    ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
    headerStream.write(
        toBytes("Content-Disposition: form-data; name=\""+ name
            + "\"; filename=\"" + fileName + "\""));
    headerStream.write(CRLF);
    headerStream.write(toBytes("Content-Type: application/octet-stream"));
    return headerStream.toByteArray();
  }

  private byte[] fieldHeader(String name) throws UnsupportedEncodingException {
    return toBytes("Content-Disposition: form-data; name=\""+ name  + "\"");
  }
}
