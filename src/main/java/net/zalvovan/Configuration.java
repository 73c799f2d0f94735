/*
 * Static settings for the game, each stored as a string under a key in ConfigurationImpl's shared
 * instance and parsed back on read, so a missing or malformed value falls back to a default.
 * Language is the one setting with a second source: when nothing is set, the device locale is
 * matched against each Language's regular-expression codes.
 */
package net.zalvovan;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.impl.SessionDataManager;

/**
 * The old API's settings. It is com.zalvovan.Configuration (UIVIEW_DEFAULT_THEME and the getters are the same
 * fields) and keeps its values in ConfigurationImpl, so both APIs read and write one set of settings.
 */
public class Configuration extends com.zalvovan.Configuration {
	/**
	 * Only this field holds the setting; unlike the settings below, it is not written to
	 * ConfigurationImpl.
	 */
	public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

	/** The game's language; the codes match a device locale (Locale.toString()) to its language. */
	public enum Language {
		/**
		 * Each code string is a regular expression of alternatives; NONE's empty one is never
		 * tried.
		 */
		NONE(""), KOREAN("ko"), JAPANESE("ja"), ENGLISH("en"), THAI("th"), SIMPLIFIED_CHINESE("zh"), TRADITIONAL_CHINESE("zh_(TW|HK|MO)|zh_.*Hant"),
		TURKISH("tr"), ARABIC("ar"), FRENCH("fr"), ITALIAN("it"), GERMAN("de"), SPANISH("es"), PORTUGUESE("pt"), INDONESIAN("in|id"), RUSSIAN("ru");

		private final String codes;

		Language(String codes) { this.codes = codes; }

		/** The last language whose codes match, so zh_TW is TRADITIONAL_CHINESE rather than SIMPLIFIED_CHINESE. */
		private static Language fromLocale(String locale) {
			Language found = NONE;
			for (Language l : values()) {
				// matches() must fit the whole locale, so "pt_BR" fits "(pt)(_.*)?" and gives
				// PORTUGUESE, while "english" fits nothing. A null locale stays NONE.
				if (locale != null && l != NONE && locale.matches("(" + l.codes + ")(_.*)?")) found = l;
			}
			return found;
		}
	}

	private static ConfigurationImpl impl() { return ConfigurationImpl.getInstance(); }

	public static void setContext(Context context) {
		// Only an Activity is kept; any other Context is ignored.
		if (context instanceof Activity) {
			ActivityManager.getInstance().setActivity((Activity) context);
		}
	}

	public static void setGameCode(String gameCode) { impl().set("gameCode", gameCode); }
	public static void setZone(String zone) { impl().set("zone", zone); }
	public static void setMarket(String market) { impl().set("market", market); }

	public static boolean getUseLog() { return com.zalvovan.Log.useLog; }

	public static void setUseLog(boolean use) {
		// Sets both the flag that getUseLog reads and the stored string.
		com.zalvovan.Log.useLog = use;
		impl().set("useLog", String.valueOf(use));
	}

	public static int getHttpTimeOutSec() {
		try {
			// A missing key hands parseInt a null, which throws NumberFormatException just as any
			// non-number does, so both cases fall back to the default.
			return Integer.parseInt(impl().get("httpTimeOutSec"));
		} catch (NumberFormatException e) {
			return HttpAsyncTask.TIMEOUT_DEFAULT;
		}
	}

	public static void setHttpTimeOutSec(int sec) { impl().set("httpTimeOutSec", String.valueOf(sec)); }

	/** The language set (or nmconfiguration.xml's); without one, the device language that SessionDataManager keeps. */
	public static Language getLanguage() {
		String name = impl().getLanguage();
		for (Language l : Language.values()) {
			// The stored value is the enum name, e.g. "KOREAN"; an unknown or null name goes on to
			// the device language.
			if (l.name().equals(name)) return l;
		}
		Context context = ActivityManager.getInstance().getApplicationContext();
		// Before any application context is known, the answer is NONE.
		return context == null ? Language.NONE : Language.fromLocale(SessionDataManager.getDefaultLanguage(context));
	}

	public static void setLanguage(Language language) { impl().set("language", language.name()); }
	public static String getCustomLanguage() { return impl().get("customLanguage"); }
	public static void setCustomLanguage(String language) { impl().set("customLanguage", language); }
	/**
	 * parseBoolean makes a missing value, or anything other than "true" in any case, false.
	 */
	public static boolean getUsePush() { return Boolean.parseBoolean(impl().get("usePush")); }
	public static void setUsePush(boolean use) { impl().set("usePush", String.valueOf(use)); }
	public static boolean getUseFixedPlayerID() { return Boolean.parseBoolean(impl().get("useFixedPlayerID")); }
	public static void setUseFixedPlayerID(boolean use) { impl().set("useFixedPlayerID", String.valueOf(use)); }
	public static String getLocalizedLevel() { return impl().get("localizedLevel"); }
	public static void setLocalizedLevel(String localizedLevel) { impl().set("localizedLevel", localizedLevel); }
	public static String getGMC2Url() { return impl().getGMC2Url(); }
	public static void setGMC2Url(String url) { impl().setGMC2Url(url); }
}
