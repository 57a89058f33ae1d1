package com.evrevo.common;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language the app was last initialized with; CommonUtils logs nothing before the first
 * initialize. Languages are interned codes, so they can be compared with ==.
 */
public class AppInitializer {

    private static volatile boolean initialized;
    private static volatile String currentLocale;

    public static void initialize(Context context) {
        currentLocale = getLocaleOf(context.getResources());
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }

    public static String getLocaleOf(Resources resources) {
        Locale locale = resources.getConfiguration().locale;
        return (locale != null ? locale : Locale.getDefault()).getLanguage().intern();
    }

    public static boolean isRussian() {
        return "ru".equals(currentLocale);
    }

    /**
     * True once initialized with Russian, the API's own language; requests ask for English
     * otherwise.
     */
    public static boolean isReady() {
        return initialized && isRussian();
    }
}
