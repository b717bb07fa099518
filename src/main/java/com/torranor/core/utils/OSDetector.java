package com.torranor.core.utils;

import java.util.Locale;

/**
 * Tells the operating system family, in lower case, as the token configuration keys start with it.
 */
public class OSDetector {

    public static String getOSFamily() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        } else if (os.contains("mac")) {
            return "mac";
        } else if (os.contains("linux")) {
            return "linux";
        } else if (os.contains("sunos") || os.contains("solaris")) {
            return "solaris";
        }
        return os.replace(" ", "");
    }
}
