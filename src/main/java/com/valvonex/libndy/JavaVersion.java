package com.valvonex.libndy;

public final class JavaVersion {
	/**
	 * Static fields initialize in textual order, so this must stay above the flags that parse it.
	 */
	public static String javaVersion = System.getProperty("java.version");
	public static final boolean isJava12OrLater = isVersionAtLeast(1, 2, 0);
	public static final boolean isJava14OrLater = isVersionAtLeast(1, 4, 0);
	public static final boolean isJava141OrLater = isVersionAtLeast(1, 4, 1);
	public static boolean debugEnabled = false;
	public static final boolean isJava16OrLater;
	
	static {
		// result not kept
		isVersionAtLeast(1, 5, 0);
		isJava16OrLater = isVersionAtLeast(1, 6, 0);
	}

	/**
	 * Tests whether java.version is at least the given version
	 * @param nMajor the major version
	 * @param nMinor the minor version
	 * @param nMicro the micro version
	 */
	private static boolean isVersionAtLeast(int nMajor, int nMinor, int nMicro){
		if (Log.debug) com.valvonex.libndy.Log.logMessage("Java version "+javaVersion);
		// Expects "major.minor.micro" with an optional "_update" suffix: "1.4.2_05" gives 1, 4, 2.
		// A string with fewer than two dots makes substring or parseInt throw.
		int off1 = javaVersion.indexOf(".");
		int off2 = javaVersion.indexOf(".", off1+1);
		int off3 = javaVersion.indexOf("_", off2+1);
		int eos = javaVersion.length();
		if (off3 == -1) off3 = eos;
		int major = Integer.parseInt(javaVersion.substring(0, off1));
		int minor = Integer.parseInt(javaVersion.substring(off1+1, off2));
		int micro = Integer.parseInt(javaVersion.substring(off2+1, off3));
		// For "1.4.2", a requirement of 1.4.1 is met, while 1.5.0 is not.
		return (nMajor < major) || (
			nMajor == major && nMinor < minor) || (
			nMajor == major && nMinor == minor && nMicro <= micro);
	}
}
