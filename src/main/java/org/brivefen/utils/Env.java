package org.brivefen.utils;

import java.util.Locale;

public final class Env {
	
	/**
	 * get from environment or system properties. if found parse the int and clamp it between min and max, else min.
	 * 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public static int getEnv(final String key,int min,int max) {
		// A missing or empty value gives min; a non-numeric value throws NumberFormatException.
		// With min 1 and max 10, "50" gives 10 and "-3" gives 1.
		String env = getEnv(key, null);
		if (NullCheck.isNullOrEmpty(env)) {
			return min;
		} else {
			return Math.max(min, Math.min(max, Integer.parseInt(env)));
		}
	}
	/**
	 * get from environment or system properties. if found parse the long and clamp it between min and max, else min.
	 * 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public static long getEnv(final String key,long min,long max) {
		String env = getEnv(key, null);
		if (NullCheck.isNullOrEmpty(env)) {
			return min;
		} else {
			return Math.max(min, Math.min(max, Long.parseLong(env)));
		}
	}
	/**
	 * String key need not be same case in app and same case the system or env.
	 * checks 4 ways
	 * 1. by same case as in code
	 * 2. check by UPPER Case
	 * 3. check by lower case
	 * 4. check with All . replaced with _ and repeat the above
	 * 
	 * @param key
	 * @param dvalue
	 */
	public static String getEnv(final String key,final String dvalue) {
		String envValue = getEnvInner(key,null);
		if (envValue != null) {
			return envValue;
		}
		String upperCase = key.toUpperCase(Locale.ENGLISH);
		// Case variants already equal to the key are not looked up again.
		if (!upperCase.equals(key) ) {
			envValue = getEnvInner(upperCase,null);
			if (envValue != null) {
				return envValue;
			}
		}
		String lowerCase = key.toLowerCase(Locale.ENGLISH);
		if (!lowerCase.equals(key)) {
			envValue = getEnvInner(lowerCase,null);
			if (envValue != null) {
				return envValue;
			}
		}
		// For "a.b" this retries with "a_b" and its case variants. The retried key has no dots, so
		// the recursion ends there and returns dvalue if nothing matched.
		String keyUnderscore = Utils.replaceAll(key, ".", "_");
		if (keyUnderscore.equals(key)) {
			return dvalue;
		} else {
			return getEnv(keyUnderscore, dvalue);
		}
	}
	/**
	 * First from system property, then from env ( without looking for case variations)
	 * @param key
	 * @param dvalue
	 * @return
	 */
	static String getEnvInner(String key, String dvalue) {
		// A system property with the key wins over an environment variable of the same name.
		return System.getProperty(key, System.getenv().get(key) == null ? dvalue : System.getenv().get(key));
	}
}
