/* Stand-in for the Fensalor server: Base64 encoding, handed on to java.util.Base64. */
package com.fensalor.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

}
