/*
 * Builds log tags under a fixed base, adding any suffixes after it, separated by slashes.
 */
package me.prilevan.mobile;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String tag(String... suffix) {
            if (suffix.length == 0) {
                return "Tauri";
            }
            // For example, tag("net", "io") gives Tauri/net/io.
            return "Tauri" + '/' + TextUtils.join("/", suffix);
        }
    }
}
