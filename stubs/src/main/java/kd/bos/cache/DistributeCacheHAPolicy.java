/*
 * Stand-in for the host platform's distributed-cache availability policy. The in-memory cache
 * here has nothing to replicate, so the policy is only carried.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean syncMode, boolean retry) {
    }
}
