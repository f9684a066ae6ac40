/*
 * Formats a byte count for display: below 1024 as plain bytes, otherwise scaled by the largest
 * fitting power of 1024, so 1536 becomes "1.5 Kb".
 */
package com.obnonia.freemp3downloads.util.io;

public class FileUtil {

    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        String res = bytes + " B";

        if (bytes >= unit) {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = "" + ("KMGTPE").charAt(exp-1);

            res = String.format("%.1f %sb", bytes / Math.pow(unit, exp), pre);
        }


        return res;
    }

}
