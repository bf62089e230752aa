/* Stand-in for the Fensalor server: the fensalor.* system properties it runs by. */
package com.fensalor.server;

public class VMOptions {

	private static boolean connectAnytime;

	static {
		reload();
	}

	public static void reload() {
		connectAnytime = Boolean.getBoolean("fensalor.connect.anytime");
	}

	public static boolean isConnectAnytime() {
		return connectAnytime;
	}

}
