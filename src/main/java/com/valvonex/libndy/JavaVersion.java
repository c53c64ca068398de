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
		// Missing parts count as 0 and any trailing non-digit suffix of a part is ignored.
		int off1 = javaVersion.indexOf(".");
		if (off1 == -1) off1 = javaVersion.length();
		int off2 = javaVersion.indexOf(".", off1+1);
		if (off2 == -1) off2 = javaVersion.length();
		int major = leadingInt(javaVersion, 0);
		int minor = leadingInt(javaVersion, off1+1);
		int micro = leadingInt(javaVersion, off2+1);
		// For "1.4.2", a requirement of 1.4.1 is met, while 1.5.0 is not.
		return (nMajor < major) || (
			nMajor == major && nMinor < minor) || (
			nMajor == major && nMinor == minor && nMicro <= micro);
	}

	private static int leadingInt(String s, int from) {
		int end = from;
		while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
		return end > from ? Integer.parseInt(s.substring(from, end)) : 0;
	}
}
