package com.prilanix.util;

/**
 * Tells the platform from the os.name system property.
 */
public class OSValidator {

    public static boolean isWindows() {
        return osName().contains("win");
    }

    public static boolean isMac() {
        return osName().contains("mac");
    }

    /**
     * Lower-cased so the matches ignore case, e.g. "Mac OS X" becomes "mac os x".
     */
    private static String osName() {
        return System.getProperty("os.name").toLowerCase();
    }
}
