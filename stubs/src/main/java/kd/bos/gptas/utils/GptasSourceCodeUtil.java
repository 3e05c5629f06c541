/*
 * Stand-in for the host platform's call-source tagging: puts the calling class under "sourceCode".
 */
package kd.bos.gptas.utils;

import java.util.Map;

public class GptasSourceCodeUtil {

    public static void addGptasSourceCodeToMap(Map<String, String> context) {
        context.put("sourceCode", Thread.currentThread().getStackTrace()[2].getClassName());
    }
}
