/*
 * Stand-in for the host platform's per-tenant settings: a setting is the JVM system property of
 * that name, for every tenant.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
