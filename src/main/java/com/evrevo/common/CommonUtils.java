/*
 * Static Android helpers used across the app: null-tolerant view, keyboard and menu setup,
 * one-entry fragment argument bundles, error logging, text formatting for dates, distances and
 * counted nouns, URL and phone parsing, Cyrillic-to-Latin transliteration, screen metrics and
 * package data. The formatting helpers share class-wide state that is built once: date and decimal
 * formatters, a secure random source, a plural suffix table, and two parallel transliteration
 * tables that the static initializers fill and check against each other. Every logging path ends
 * in logErrorByTagWithThrowable and stays silent until AppInitializer reports it is initialized.
 * distanceBetween and formatDistance share the 100 km cap, and pluralForm feeds both formatCount
 * and getPluralString.
 */
package com.evrevo.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.BackgroundTask;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMMMM HH:mm", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM", Locale.getDefault());
    /**
     * Formats with one decimal place; the static block below forces its decimal separator to '.',
     * so it prints a dot in every locale rather than a locale's comma.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

    /**
     * Lowercase nibble-to-character table used by toHexChars.
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'a', 'b','c', 'd', 'e', 'f' };

    /**
     * Indexed by pluralForm's result 0..3; entry 0 means no suffix resource is appended.
     */
    private static final int[] suffixResIds;

    static {
        suffixResIds = new int[] {
                0,
                R.string.ru_yell_pl_suffix,
                R.string.ru_yell_a_suffix,
                R.string.ru_yell_ov_suffix
        };
    }

    /**
     * Maps a count to one of four form indexes by its last two digits. For example: 1 gives 0
     * (through the else branch), 21 gives 1, 2, 3, 4 and 22 give 2, and 5, 11, 14, 25 and 0 give
     * 3. Any count of one or less other than zero, including negatives, gives 0.
     */
    private static int pluralForm(int count) {
        int pluralForm;
        if (count > 1) {
            final int tail = count % 100;
            // Tails 5..20 (such as 11..14, or 111) always take form 3, so the last-digit switch
            // decides only outside that range.
            if (tail < 5 || tail > 20) {
                switch (count % 10) {
                    case 1:
                        pluralForm = 1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        pluralForm = 2;
                        break;
                    default:
                        pluralForm = 3;
                }
            } else {
                pluralForm = 3;
            }
        } else {
            pluralForm = count == 0 ? 3 : 0;
        }
        return pluralForm;
    }

    private static final SecureRandom secureRandom = new SecureRandom();

    private static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    /**
     * Latin spellings in the same order as cyrillicLetters: the letter at index i becomes
     * latinTranslit[i], so Ъ and Ь both map to "_".
     */
    private static final String[] latinTranslit =
            ("A,B,V,G,D,E,YO,ZH,Z,I,J,K,L,M,N,O,P,R,S,T,U,F,KH,TS,CH,SH,SCH,_,Y,_,E,YU,YA,a,b,v,g,d,e,yo,zh,z,i,j,k,l,m,n,o,p,r,s,t,u,f,kh,ts,ch,sh,sch,_,y,_,e,yu,ya")
                    .split(",");
    private static final List<Character> cyrillicLetters = new ArrayList<>();
    static {
        // Upper case then lower case, with Ё/ё in alphabet position, 66 letters in all; the length
        // check below fails class loading if the two tables drift apart.
        for(final char letter : "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя".toCharArray()) {
            cyrillicLetters.add(letter);
        }

        if (latinTranslit.length != CommonUtils.cyrillicLetters.size()) {
            throw new IllegalStateException("Wrong letter array length");
        }

        // Makes decimalFormat print '.' as its separator in every locale.
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    /**
     * Uses GONE, not INVISIBLE, so a hidden view also frees its layout space; the setter is
     * skipped when the state already matches.
     */
    public static void setVisible(final View view, final boolean visible) {
        if (view != null) {
            int value = visible ? View.VISIBLE : View.GONE;
            if (view.getVisibility() != value) {
                view.setVisibility(value);
            }
        }
    }

    public static void showKeyboard(final EditText editText) {
        if (editText == null) {
            return;
        }

        final InputMethodManager inputMethodManager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void setButtonEnabled(final ImageButton button, final boolean enabled) {
        // Returning early when the state already matches also leaves the icon alpha untouched;
        // otherwise the drawable is drawn at full (255) or about half (128) opacity to show the
        // state.
        if (button == null || button.isEnabled() == enabled) {
            return;
        }

        button.setEnabled(enabled);
        Drawable drawable = button.getDrawable();
        if (drawable != null) {
            drawable.setAlpha(enabled ? 255 : 128);
        }
    }

    public static void setText(final TextView view, final CharSequence text) {
        if (view != null) {
            // Null text becomes "", so the view is cleared rather than given null.
            view.setText(text == null ? "" : text);
        }
    }

    public static Bundle bundleOf(final String key, final long value) {
        final Bundle bundle = new Bundle();
        bundle.putLong(key, value);
        return bundle;
    }

    /**
     * Replaces any existing arguments with a new one-entry bundle. setIntArgument and
     * setBooleanArgument do the same, so only the last of these calls on a fragment is in effect.
     */
    public static void setLongArgument(final Fragment fragment, final String name, final long value) {
        fragment.setArguments(bundleOf(name, value));
    }

    public static void setTextTrimmed(final TextView view, final String input) {
        if (view != null) {
            // Blank or null input clears the view; otherwise surrounding whitespace is removed.
            view.setText(isBlank(input) ? "" : input.trim());
        }
    }

    public static void stopFlipping(final ViewFlipper flipper) {
        if (flipper != null) {
            flipper.stopFlipping();
            flipper.clearAnimation();
        }
    }

    public static MenuItem addMenuItem(final Menu menu, final int id, final int iconResId, final String title) {
        // Uses group 0 and order 0, and the item is always shown as an action; an iconResId of 0
        // leaves it with its title only.
        final MenuItem item = menu.add(0, id, 0, title);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (iconResId != 0) {
            item.setIcon(iconResId);
        }
        return item;
    }

    public static MenuItem addMenuItemWithView(final Menu menu, final int id, final View view) {
        final MenuItem item = menu.add(0, id, 0, "");
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(item, view);
        return item;
    }

    public static View inflateLayout(final Context context, final int layoutId) {
        return View.inflate(context, layoutId, null);
    }

    /**
     * With a parent, the view is inflated with attachToRoot false: it gets layout params generated
     * by the parent, but the caller must still add it. With a null parent it is inflated without
     * any.
     */
    public static View inflateLayoutInto(final Context context, final int layoutId, final ViewGroup viewGroup) {
        if (viewGroup == null) {
            return inflateLayout(context, layoutId);
        } else {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(layoutId, viewGroup, false);
        }
    }

    public static void logError(final Object where, final String message, final Object... params) {
        logErrorWithThrowable(where, null, message, params);
    }

    public static void openUrl(final String url, final Context context) {
        final Uri uri = parseUri(url);
        if (uri == null || !uri.isHierarchical()) {
            return;
        }

        startActivitySafely(new Intent(Intent.ACTION_VIEW).setData(uri), context);
    }

    public static void logErrorByTag(final String tag, final String message, final Object... params) {
        logErrorByTagWithThrowable(tag, null, message, params);
    }

    /**
     * Returns false when context is null or startActivity throws, for example when no app handles
     * the intent; the failure is logged with the context's class name as tag.
     */
    public static boolean startActivitySafely(final Intent intent, final Context context) {
        boolean result = false;
        if (context != null) {
            try {
                context.startActivity(intent);
                result = true;
            } catch (final Exception e) {
                logErrorWithThrowable(context, e, "CAN'T START ACTIVITY FOR INTENT %s", intent);
            }
        }

        return result;
    }

    /**
     * Bundle values are read with getBundle. For other types the stored value is returned only
     * when it is an instance of returnType, so a missing key or a value of another type yields
     * null instead of a later ClassCastException.
     */
    public static <T> T getBundleValue(final Class<T> returnType, final Bundle bundle, final String key) {
        Object value = null;
        if (Bundle.class.equals(returnType)) {
            value = bundle.getBundle(key);
        } else if (returnType.isAssignableFrom(Parcelable.class)) {
            value = bundle.getParcelable(key);
        } else {
            Object bundleValue = bundle.get(key);
            if (returnType.isInstance(bundleValue)) {
                value = bundleValue;
            }
        }
        return (T)value;
    }

    public static boolean isBundleEmpty(final Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    public static String formatDate(final long timestamp) {
        return dotDateFormat.format(new Date(timestamp));
    }

    public static String uniqueId() {
        // The hex form of a random long (1 to 16 characters, unpadded) followed by the decimal
        // epoch milliseconds, so the length varies between calls.
        return Long.toHexString(secureRandom.nextLong()) + System.currentTimeMillis();
    }

    /**
     * Distance in whole meters; anything beyond 100 km is reported as 100001.
     */
    public static int distanceBetween(final LatLng from, final LatLng to) {
        final double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(from, to);
        // Distances over 100000 m become the sentinel 100001, which formatDistance turns into "";
        // shorter distances are floored, so 1234.9 m gives 1234.
        return distance > 100000.0 ? 100001 : (int)Math.floor(distance);
    }

    public static String formatDistance(final int distance, final Context context) {
        // Zero, negative and over-cap distances, including distanceBetween's 100001, give an empty
        // string.
        if (distance <= 0 || distance > 100000) {
            return "";
        }

        String result;
        if (distance >= 1000) {
            // From 1000 m upward the distance is shown in kilometres with one decimal, rounded
            // half up: 1250 gives "1.3 " plus the km string. Below 1000, 999 gives "999 " plus the
            // m string.
            result = new BigDecimal((double)distance / 1000.0D).setScale(1, BigDecimal.ROUND_HALF_UP) + " " + context.getString(R.string.ru_yell_distance_km);
        } else {
            result = distance + " " + context.getString(R.string.ru_yell_distance_m);
        }

        return result;
    }

    public static boolean isTaskRunning(final BackgroundTask task) {
        return task != null && task.isRunning();
    }

    public static String formatCount(final Context context, final int count, final int countSuffixResId, final boolean includeCount) {
        String result;
        if (count > 0) {
            // The form index picks the suffix appended to the noun string: 1 appends nothing, 21
            // appends ru_yell_pl_suffix, 3 appends ru_yell_a_suffix, and 5 appends
            // ru_yell_ov_suffix.
            final int plural = pluralForm(count);
            final int suffixId = suffixResIds[plural];
            result = (includeCount ? count + " " : "") + context.getString(countSuffixResId) +
                    (suffixId != 0 ? context.getString(suffixId) : "");
        } else {
            // Zero and negative counts use the form-3 suffix. When includeCount is set, the
            // ru_yell_no string takes the place of the number.
            result = (includeCount ? context.getString(R.string.ru_yell_no) + " " : "") +
                    context.getString(countSuffixResId) + context.getString(R.string.ru_yell_ov_suffix);
        }

        return result;
    }

    public static void setIntArgument(final Fragment fragment, final String name, final int value) {
        final Bundle bundle = new Bundle();
        bundle.putInt(name, value);
        fragment.setArguments(bundle);
    }

    public static String formatDay(final Context context, final long timestamp, final boolean includeTime) {
        String date;
        // Today and yesterday are checked against the device's current date; a timestamp counts as
        // yesterday when adding one day puts it on today. Older dates use the system's default
        // date format (flags 0).
        if (DateUtils.isToday(timestamp)) {
            date = context.getString(R.string.ru_yell_today);
        } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
            date = context.getString(R.string.ru_yell_yesterday);
        } else {
            date = DateUtils.formatDateTime(context, timestamp, 0);
        }

        // The time is appended in 24-hour "H:mm", with no leading zero on the hour.
        return includeTime ? date + " " + timeFormat.format(new Date(timestamp)) : date;
    }

    /**
     * Operator precedence groups this as: Enter on any key action, or an IME action id listed in
     * keyCodes when there is no key event or it is a key-down. The binary search relies on
     * keyCodes having been sorted in its static block.
     */
    public static boolean isSubmitKey(final KeyEvent keyEvent, final int actionId) {
        return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) && Arrays.binarySearch(keyCodes, actionId) >= 0;
    }

    public static boolean isVisible(final View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true for null or a successful close, and false when close throws IOException, which
     * is logged under the tag "I/O".
     */
    public static boolean closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
                logErrorByTagWithThrowable("I/O", e, "Failed to close %s", closeable.getClass().getSimpleName());
                return false;
            }
        }

        return true;
    }

    public static boolean isBlank(final String value) {
        // Covers null, empty and whitespace-only strings.
        return value == null || value.length() == 0 || value.trim().length() == 0;
    }

    public static boolean isEmptyCollection(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getCompanySuffix(final Resources resources, final int resultCount) {
        return getPluralString(resources, resultCount, R.array.ru_yell_companies_suffixes);
    }

    public static int getDimensionPixelSize(final Context context, final int resId) {
        return context != null ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static long oneHourFromNow() {
        return System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
    }

    public static String getTextString(final TextView view, final boolean trim) {
        // Never returns null; a null view or null text gives "".
        String text = view != null && view.getText() != null ? view.getText().toString() : "";
        return trim ? text.trim() : text;
    }

    public static void hideKeyboard(final View view) {
        if (view == null) {
            return;
        }

        final InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Hides the keyboard through the view's window token, so the view needs to be attached
            // to a window for this to take effect.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setBooleanArgument(final Fragment fragment, final String key, final boolean value) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        fragment.setArguments(bundle);
    }

    public static boolean isDigits(final String input) {
        // Trims first, so " 42 " counts as digits; signs, decimal points and blank input do not.
        return !isBlank(input) && input.trim().matches("\\d+");
    }

    public static char[] toHexChars(final byte[] data) {
        final int l = data.length;
        // Two characters per byte, high nibble first, so byte 0x0A gives "0a". Masking with 0xF0
        // before the unsigned shift keeps negative bytes within 0..15, so -1 gives "ff".
        final char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; ++i) {
            out[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = hexDigits[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Enabled state, focusability and clickability always change together, so a disabled view can
     * be neither focused nor tapped.
     */
    public static void setViewEnabled(final TextView view, final boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setFocusable(enabled);
            view.setFocusableInTouchMode(enabled);
            view.setClickable(enabled);
        }
    }

    public static float dipToPixels(final Context context, final int dip) {
        // Pixels are dip times density: 16 dip on a 480 dpi screen (density 3.0) gives 48.0.
        return dip == 0 ? 0f : dip * getDensity(context);
    }

    public static String getPluralString(final Resources resources, final int count, final int pluralStringArrayId) {
        // The string array must hold at least four entries, because the form index runs 0..3;
        // pluralForm shows which counts pick which entry.
        final int plural = pluralForm(count);

        final String[] suffixes = resources.getStringArray(pluralStringArrayId);
        return suffixes[plural];
    }

    public static Uri parseUri(final String rawUri) {
        Uri uri = null;
        try {
            if (!isBlank(rawUri)) {
                // Input is trimmed before parsing; blank input, or any throwable from Uri.parse,
                // gives null.
                uri = Uri.parse(rawUri.trim());
            }
        } catch (final Throwable ignore) {
            // ignore
        }

        return uri;
    }

    public static void setTaskText(final TextView textView, final TaskError taskError, final int defaultMessageId) {
        if (taskError != null) {
            // textView must be non-null when taskError is set, because its context is read before
            // setText's null check; a null taskError leaves the view unchanged.
            setText(textView, taskError.getMessage(textView.getContext(), defaultMessageId));
        }
    }

    /**
     * Screen size without the status bar.
     */
    public static ImageSize getScreenSize(final Context context) {
        // The height is reduced by the status bar, whose size is taken first from the top of the
        // activity window's visible frame.
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int statusBarHeight = 0;
        final Activity activity = getActivity(context);
        final Window window = activity != null ? activity.getWindow() : null;
        final View decorView = window == null ? null : window.getDecorView();

        if (decorView != null) {
            final Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }

        // Falls back to the system "status_bar_height" dimension when no activity window was found
        // or the frame top was 0.
        if (statusBarHeight < 1) {
            final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                final int pixels = getDimensionPixelSize(context, resourceId);
                statusBarHeight = pixels;
            }
        }
        // Math.max guards against a negative frame top.
        return new ImageSize(dm.widthPixels, dm.heightPixels - Math.max(0, statusBarHeight));
    }

    public static String normalizeUrl(final String rawUrl, final boolean withoutScheme) {
        String result = "";
        // Input without a '.' is not treated as a URL and yields "".
        if (!isBlank(rawUrl) && rawUrl.contains(".")) {
            final StringBuilder url = new StringBuilder(rawUrl.trim());
            final String lCaseUrl = rawUrl.trim().toLowerCase();
            final boolean startsWithHttp = lCaseUrl.startsWith("http://");
            final boolean startsWithHttps = lCaseUrl.startsWith("https://");
            if (startsWithHttp || startsWithHttps) {
                url.delete(0, url.indexOf("://") + 3);
                if (!withoutScheme) {
                    url.insert(0, startsWithHttps ? "https://" : "http://");
                }
            } else {
                final int index = url.indexOf("://");
                if (index >= 0) {
                    url.delete(0, index + 3);
                }
                if (!withoutScheme) {
                    url.insert(0, "http://");
                }
            }
            result = url.toString();
        }
        return result;
    }

    public static String md5Hex(final byte[] input) {
        String result = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input);
            final byte[] digest = md.digest();
            // The result is 32 lowercase hex characters; on any failure the error is logged and
            // null is returned.
            result = digest == null ? "" : new String(toHexChars(digest));
        } catch (final Throwable t) {
            logErrorByTagWithThrowable("MD5", t, "Encoding error");
        }
        return result;
    }

    public static void logErrorByTagWithThrowable(final String tag, final Throwable exception, final String message,
                                                  final Object... params) {
        if (shouldSuppressLog()) {
            return;
        }

        String text = message;
        // Formatting happens only when params are given, so a message containing '%' but no params
        // is logged verbatim.
        if (params != null && params.length > 0) {
            text = String.format(message, params);
        }

        if (exception != null) {
            Log.e(tag, text, exception);
        } else {
            Log.e(tag, text);
        }
    }

    private static boolean shouldSuppressLog() {
        return !AppInitializer.isInitialized();
    }

    public static void logErrorWithThrowable(final Object where, final Throwable exception, final String message, final Object... params) {
        if (shouldSuppressLog()) {
            return;
        }

        // where must be non-null. A Class gives its own simple name and any other object gives its
        // class's simple name, so an activity instance logs under its class name.
        final String tag = where instanceof Class ? ((Class)where).getSimpleName() : where.getClass().getSimpleName();
        logErrorByTagWithThrowable(tag, exception, message, params);
    }

    public static int getActionBarHeight(final Context context) {
        int result = 0;

        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size; the result is 0 when the theme does not define it.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        return result;
    }

    public static int roundDipToPixels(final Context context, final int dip) {
        // Rounds the float pixel value to the nearest int; 0 dip short-circuits to 0.
        return dip == 0 ? 0 : Math.round(dipToPixels(context, dip));
    }

    public static Uri parsePhoneUri(final String rawNumber) {
        // Keeps only '+' and digits, so "(12) 34-5" becomes "12345" and "tel:12345" is parsed;
        // input with neither gives null.
        String phoneNumber = rawNumber == null ? null : rawNumber.replaceAll("[^+0-9]", "").trim();
        return !isBlank(phoneNumber) ? parseUri("tel:" + phoneNumber) : null;
    }

    /**
     * Walks the ContextWrapper chain through base contexts until an Activity is found, and stops
     * with null when a wrapper's base is null or the wrapper itself.
     */
    public static Activity getActivity(final Context context) {
        if (context instanceof Activity) {
            return (Activity)context;
        }

        if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext != null && context != baseContext) {
                return getActivity(baseContext);
            }
        }

        return null;
    }

    public static String transliterate(final String input) {
        if (isBlank(input)) {
            return "";
        }

        // Whitespace runs become "_", and everything except "_", Ё/ё and the А-Я/а-я range is dropped.
        // For example, " Привет мир " gives "Privet_mir".
        String textToTransliterate = input.trim().replaceAll("\\s+", "_").replaceAll("[^_ЁёА-Яа-я]", "");

        // Input without Cyrillic letters, such as "hello world", reduces to underscores only and
        // gives "".
        if (textToTransliterate.matches("[_]+")) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        for (final char letter : textToTransliterate.toCharArray()) {
            // Only Cyrillic letters are found in the table; "_" is not, so it is copied as is.
            int index = cyrillicLetters.indexOf(letter);
            builder.append(index >= 0 ? latinTranslit[index] : letter);
        }

        return builder.toString();
    }

    public static float getDensity(final Context context) {
        // densityDpi divided by DENSITY_DEFAULT (160), so 240 dpi gives 1.5.
        return context.getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * IME action ids that isSubmitKey accepts as a submit.
     */
    private static final int[] keyCodes =
            new int[] {EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND};
    static {
        // Sorted once so that isSubmitKey can use Arrays.binarySearch.
        Arrays.sort(keyCodes);
    }

    public static boolean isNetworkConnected(final Context context) {
        boolean isConnected = false;
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            // Only the CONNECTED state counts; a network that is connecting or suspended reports
            // false.
            isConnected = networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState();
        }
        return isConnected;
    }

    public static String getAppVersionName(final Context context) {
        final PackageInfo packageInfo = getPackageInfo(context);
        // Null when package info is unavailable; getAppVersionCode returns -1 in the same case.
        return packageInfo == null ? null : packageInfo.versionName;
    }

    public static int getAppVersionCode(final Context context) {
        final PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? -1 : packageInfo.versionCode;
    }

    /**
     * context must be non-null; a missing package is swallowed and gives null.
     */
    private static PackageInfo getPackageInfo(final Context context) {
        PackageInfo result = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            result = packageManager != null
                    ? packageManager.getPackageInfo(context.getPackageName(), 0) : null;
        } catch (final PackageManager.NameNotFoundException exception) {
            // ignore
        }

        return result;
    }

    public static void openGooglePlay(final Context context) {
        // The URL comes from resources and must be hierarchical to pass openUrl's check.
        openUrl(context.getString(R.string.ru_yell_google_play_url), context);
    }

}
