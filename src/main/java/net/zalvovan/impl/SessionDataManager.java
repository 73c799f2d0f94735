package net.zalvovan.impl;

import android.content.Context;

/**
 * Keeps the device's locale (e.g. "zh_TW") as the default language, which Configuration falls back to when no
 * language is set.
 */
public class SessionDataManager {
	private static final String PREFS = "net.zalvovan.session";
	private static final String DEFAULT_LANGUAGE = "defaultLanguage";

	/**
	 * apply() saves in the background, but a read in this process sees the value at once.
	 */
	public static void setDefaultLanguage(Context context, String localeString) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(DEFAULT_LANGUAGE, localeString).apply();
	}

	public static String getDefaultLanguage(Context context) {
		// Null until a locale has been stored.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(DEFAULT_LANGUAGE, null);
	}
}
