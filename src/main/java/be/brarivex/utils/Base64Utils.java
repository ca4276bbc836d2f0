/*
 * Encodes bytes as standard padded Base64 text with no line breaks.
 */
package be.brarivex.utils;

import java.util.Base64;

/**
 * Base64 encoding helpers.
 */
public class Base64Utils {

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
