/*
 * Turns English default text into a key=value entry whose key is a fixed prefix plus the MD5 hex
 * digest of the text.
 */
package com.brivedex.nimbus.client.exception;

import java.security.MessageDigest;

class Resource {
	private static MessageDigest md5 = null;
	private static synchronized byte[] digest(String source) throws Exception {
		if (md5 == null) md5 = MessageDigest.getInstance("MD5");
		return md5.digest(source.getBytes("UTF-8"));
	}
	private static Object getMd5(String src) {
		try {
			StringBuilder sb = new StringBuilder();
			// Adding 256 then dropping the first character keeps a leading zero, e.g. 0x0A gives
			// 266, "10a", then "0a".
			for(byte b: digest(src)) sb.append(Integer.toHexString((b & 0xFF) + 256).substring(1));
			return sb;
		} catch (Exception ignore) {
		}
		// If hashing fails, the raw text serves as the key.
		return src;
	}
	public static String getKeyVal(String keyAndDefVal) {
		return getKeyVal(keyAndDefVal, keyAndDefVal);
	}
	public static String getKeyVal(String key, String defVal) {
		return "nimclient-core-1.66.com.brivedex.nimbus.client.exception."+getMd5(key)+"="+defVal;
	}
};
