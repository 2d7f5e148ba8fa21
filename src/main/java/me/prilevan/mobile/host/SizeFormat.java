/*
 * Formats a byte count in binary units up to PiB, rounding halves up.
 */
package me.prilevan.mobile.host;

public final class SizeFormat {

    private SizeFormat() {
    }

    public final String format(long bytes) {
        // Negative counts format as 0 B.
        double size = bytes < 0 ? 0.0d : bytes;
        int unit = 0;
        // Stops at PiB, so very large counts print as a large number of PiB.
        while (size >= 1024.0d && unit < UNITS.length - 1) {
            size /= 1024.0d;
            unit++;
        }
        String label = UNITS[unit];
        // Whole numbers for B, KiB and MiB from 10 up; one decimal otherwise.
        if (unit == 0 || unit == 1 || (unit == 2 && size >= 10.0d)) {
            // For example, 1536 bytes is 1.5 KiB, which prints as 2 KiB, and 1023 prints as 1023
            // B.
            return String.valueOf((long) Math.floor(size + 0.5d)) + " " + label;
        }
        // For example, 3.46 MiB gives tenths = 35, so it prints 3.5 MiB.
        long tenths = (long) Math.floor(size * 10.0d + 0.5d);
        long whole = tenths / 10;
        long frac = tenths % 10;
        return String.valueOf(whole) + "." + String.valueOf(frac) + " " + label;
    }

    public static final SizeFormat INSTANCE = new SizeFormat();
    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB"};
}
