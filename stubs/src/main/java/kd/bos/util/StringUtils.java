/*
 * Stand-in for the host platform's string helpers: only the check the adapter calls.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
