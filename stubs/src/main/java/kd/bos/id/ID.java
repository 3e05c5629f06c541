/*
 * Stand-in for the host platform's id generator: unique numeric ids within the process.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() {
        return String.valueOf(LAST.incrementAndGet());
    }
}
