package com.elrovex.crypt;

public class Crypto {

	/**
	 * Turns each printable ASCII character (33 to 126) half way round that range,
	 * so that the result stays valid XML text; decryptString gives back the first text.
	 */
	public static String encryptString(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 33 && chars[i] <= 126) {
				// Adding 47 twice comes to 94, the size of the range, so applying this twice gives
				// back the input: 'A' (65) gives 33+(32+47)%94 = 112 'p', and 'p' gives
				// 33+(79+47)%94 = 65 'A'.
				chars[i] = (char) (33 + (chars[i] - 33 + 47) % 94);
			}
		}
		return new String(chars);
	}

	public static String decryptString(String text) {
		// This works because the mapping undoes itself; characters outside 33..126, such as
		// spaces, pass through unchanged both ways.
		return encryptString(text);
	}
}
