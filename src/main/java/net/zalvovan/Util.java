package net.zalvovan;

import com.zalvovan.core.SessionImpl;

/**
 * Device facts for the game: the time zone and the platform device key (null before the first sign-in).
 */
public class Util {
	/**
	 * Read from the shared utility on each call, never cached here.
	 */
	public static String getTimeZone() { return com.zalvovan.util.Utils.getTimeZone(); }
	/**
	 * Read from the session on each call, so it follows later sign-ins.
	 */
	public static String getNMDeviceKey() { return SessionImpl.getInstance().getDeviceKey(); }
}
