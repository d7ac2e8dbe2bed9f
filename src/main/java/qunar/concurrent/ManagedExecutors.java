/*
 * Creates single-thread scheduled executors by passing straight through to
 * java.util.concurrent.Executors.
 */
package qunar.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ManagedExecutors {

    public static ScheduledExecutorService newSingleThreadScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
