package com.zh.isaw.le;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the login name before it is stored in userpara, and decodes it when it is read back:
 * the UTF-8 bytes of the name written as hex digits.
 */
public class EndeCode {

	public static String encode(String valText) {
		StringBuilder sb = new StringBuilder();
		for (byte b : valText.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// Text that is not such a hex string decodes to "".
	public static String decode(String valText) {
		if (valText == null || valText.length() % 2 != 0) {
			return "";
		}
		byte[] bytes = new byte[valText.length() / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(valText.substring(i * 2, i * 2 + 2), 16);
			}
		} catch (NumberFormatException e) {
			return "";
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
