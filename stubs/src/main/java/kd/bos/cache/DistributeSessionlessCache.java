/*
 * Stand-in for the host platform's distributed cache: one in-memory region, whose entries expire
 * after the seconds they were given; an expired entry reads as null.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return values.get(key);
    }

    public void put(String key, Object value, int seconds) {
        values.put(key, value);
        expireAfter(key, seconds);
    }

    public void expireAfter(String key, int seconds) {
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }
}
