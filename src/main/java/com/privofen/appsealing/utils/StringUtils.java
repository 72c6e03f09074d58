package com.privofen.appsealing.utils;

/**
 * Stand-in: the product hides its strings behind b2s. This does not decode them: it gives
 * the bytes as a String and does not apply the key, so the hidden strings stay blank.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static String b2s(byte[] bytes, byte key) {
		return new String(bytes);
	}
}
