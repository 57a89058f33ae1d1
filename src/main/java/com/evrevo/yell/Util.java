/*
 * Static helpers shared across the app: view lookup, inflation and text access through the hosting
 * YellActivity, count labels with plural suffixes, MD5 and Base64 encoding, URI parsing, random
 * tokens, and sending token-tagged messages to a Messenger. Several helpers absorb failures and
 * return an empty or null value instead of throwing.
 */
package com.evrevo.yell;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.iharder.Base64;

import org.json.JSONObject;

public class Util {
    final private static SecureRandom RND = new SecureRandom();

    private Util() {
    }

    /**
     * The view's context must be a YellActivity, or the cast throws.
     */
    public static YellActivity app(View view) {
        return (YellActivity)view.getContext();
    }

    /**
     * Inflates with no parent, so the caller must attach the returned view. The cast to V is
     * unchecked.
     */
    public static <V extends View> V inflate(int layoutId, YellActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        return (V)inflater.inflate(layoutId, null);
    }

    public static <V extends View> V inflate(int layoutId, View view) {
        YellActivity activity = app(view);
        return inflate(layoutId, activity);
    }

    public static int screenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Starts at the parent, so the view itself is never matched. Returns null once the chain
     * leaves ViewGroups without a match.
     */
    public static ViewGroup findParentById(View view, int parentId) {
        ViewParent pv = view.getParent();

        while (pv instanceof ViewGroup) {
            ViewGroup pvv = (ViewGroup)pv;

            if (pvv.getId() == parentId) {
                return pvv;
            }

            pv = pv.getParent();
        }

        return null;
    }

    /**
     * A missing view or null text gives an empty string, never null.
     */
    public static String getText(ViewGroup parent, int viewId, boolean trim) {
        String ret;
        TextView view = (TextView)parent.findViewById(viewId);

        if (view == null || view.getText() == null)
            ret = "";
        else
            ret = view.getText().toString();

        return (trim && ret != null) ? ret.trim() : ret;
    }

    public static void setText(CharSequence text, ViewGroup parent, int viewId) {
        TextView view = (TextView)parent.findViewById(viewId);

        if (view != null) {
            view.setText((text == null) ? "" : text);
        }
    }

    /**
     * Any tag that isn't a Long, including an Integer, gives 0.
     */
    public static long getLongFromTag(View view) {
        return view.getTag() instanceof Long ? ((Long)view.getTag()).longValue() : 0L;
    }
    public static int getCountFromTag(View view) {
        return view.getTag() instanceof Integer ? ((Integer)view.getTag()).intValue() : 0;
    }

    /**
     * The name has one-second resolution and uses the default locale.
     */
    public static String createImageFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "IMG_"+ timeStamp + ".jpg";
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() < 1;
    }

    public static boolean isBlank(String str) {
        return isEmpty(str) || str.trim().length() < 1;
    }

    /**
     * Picks a plural suffix from the last two digits. Examples: 1 gets no suffix. 21 and 101 end
     * in 1 and get pl_suffix. 3 and 22 get a_suffix. 12, 111 and 25 get ov_suffix, because a value
     * of 5 to 20 mod 100 overrides the last digit. Zero or negative counts read as the "no" string
     * plus the base word and ov_suffix.
     */
    public static String formatNumberLabel(Context ctx, int num, int baseStrId) {
        int lastDigit;
        int suffix = -1;
        String word;

        if (num > 0) {
            if (num > 1) {
                lastDigit = num % 100;

                if (lastDigit >= 5 && lastDigit <= 20) {
                    suffix = R.string.ov_suffix;
                }
                else {
                    lastDigit = num % 10;

                    if (lastDigit == 1)
                        suffix = R.string.pl_suffix;
                    else if (lastDigit > 1 && lastDigit < 5)
                        suffix = R.string.a_suffix;
                    else
                        suffix = R.string.ov_suffix;
                }
            }

            word = (new StringBuilder())
                    .append(num).append(" ")
                    .append(ctx.getString(baseStrId))
                    .append(suffix > 0 ? ctx.getString(suffix) : "")
                    .toString();
        }
        else {
            word = (new StringBuilder())
                    .append(ctx.getString(R.string.no)).append(" ")
                    .append(ctx.getString(baseStrId))
                    .append(ctx.getString(R.string.ov_suffix))
                    .toString();
        }

        return word;
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or an empty string on any failure.
     */
    public static String md5(byte[] bytes) {
        String result;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(bytes);
            byte[] res = mDigest.digest();
            result = new String(Util.encodeHex(res));
        }
        catch (Throwable e) {
            Log.e("MD5", "Encoding error", e);
            result = "";
        }
        return result;
    }

    /**
     * Any encoding failure yields an empty array rather than an exception.
     */
    public static byte[] base64(byte[] bytesToEncode) {
        try {
            return Base64.encodeBytesToBytes(bytesToEncode);
        }
        catch (Throwable e) {
            Log.e("BASE64", "Encoding error", e);
            return new byte[0];
        }
    }

    /**
     * Blank input or a parse failure yields null.
     */
    public static Uri parseUri(String uri) {
        Uri ret = null;

        if (!Util.isBlank(uri)) {
            try {
                ret = Uri.parse(uri.trim());
            }
            catch (Throwable e) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Converts millionths of a degree to degrees, e.g. 55750000 to 55.75.
     */
    public static double toWgs(int coordE6) {
        return coordE6 / 1e6d;
    }

    /**
     * Random hex of variable length, since leading zeros are dropped, followed by the decimal
     * millisecond clock.
     */
    public static String token() {
        return Long.toHexString(RND.nextLong()) + System.currentTimeMillis();
    }

    /**
     * True when the key is absent or maps to JSON null.
     */
    public static boolean isNull(JSONObject obj, String key) {
        return obj.isNull(key) || !obj.has(key);
    }

    /**
     * Does nothing for a null target. The receiver gets a Pair of token and payload in obj, with
     * arg1 set to 0 for a null payload and -1 otherwise. A failed send is logged, not thrown.
     */
    public static <T> void sendTokenizedMessage(Messenger target, String token, T msg) {
        if (target != null) {
            // Create a Message
            Message retMsg = Message.obtain();
            retMsg.arg1 = msg == null ? 0 : -1;

            retMsg.obj = new Pair<String, T>(token, msg);

            try {
                target.send(retMsg);
            }
            catch (Exception rmex) {
                Log.e(Util.class.getName(), "Exception sending message", rmex);
            }
        }
    }

    private final static char[] DIGITS_LOWER =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two chars, high nibble first. Masking before the unsigned shift keeps
     * negative bytes in range, so 0xAB gives "ab".
     */
    private static char[] encodeHex(byte[] data) {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return out;
    }
}
