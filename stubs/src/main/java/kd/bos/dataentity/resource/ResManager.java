/*
 * Stand-in for the host platform's resource manager. There is one language here, so the text
 * given in the code is the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
