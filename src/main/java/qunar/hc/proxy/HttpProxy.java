/*
 * Wraps one upstream HTTP proxy address with thread-safe counts of uses and errors and the times
 * of its last use and last error, and gives proxies an order so a priority queue hands out the
 * best one first. The order puts proxies with no error in the last five minutes ahead, then
 * proxies unused for over a minute, then the lower error-to-use ratio, then the older last use, so
 * the result changes with the clock as well as with the counters.
 */
package qunar.hc.proxy;

import java.net.Proxy;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpProxy extends Proxy implements Comparable<HttpProxy> {
        private static final int ERR_RESUME = 300000; // errTime > 5min , will do next try.
        private static final int RESUME = 60000; // >1min try again
        final AtomicInteger errCount = new AtomicInteger();
        final AtomicInteger useCount = new AtomicInteger();
        volatile long useTime = 0; // last use time
        volatile long errTime = 0; // last error in time

        public HttpProxy(SocketAddress sa) {
                super(Type.HTTP, sa);
        }

        void use() {
                useCount.addAndGet(1);
                useTime = System.currentTimeMillis();
        }

        void error() {
                errCount.addAndGet(1);
                errTime = System.currentTimeMillis();
        }

        public boolean isUseful() {
                // With errTime still 0 this is true from the start; after error() it stays false
                // for 300000 ms, five minutes.
                return System.currentTimeMillis() - errTime > ERR_RESUME;
        }

        public boolean isResume() {
                // True once a minute has passed since the last use(); a never-used proxy (useTime
                // 0) counts as resumed.
                return System.currentTimeMillis() - useTime > RESUME;
        }

        public int getErrCount() {
                return errCount.get();
        }

        public int getUseCount() {
                return useCount.get();
        }

        public long getUseTime() {
                return useTime;
        }

        public long getErrTime() {
                return errTime;
        }

        @Override
        public int compareTo(HttpProxy o) {
                if (isUseful() && (!o.isUseful()))
                        return -1;
                if (o.isUseful() && (!isUseful()))
                        return 1;
                if (isResume() && !o.isResume())
                        return -1;
                if (o.isResume() && !isResume())
                        return 1;
                // Example: 2 errors over 10 uses gives 0.2 and sorts ahead of 5 over 10 at 0.5;
                // with useCount 0 the division yields NaN or Infinity, and NaN fails both tests
                // below and drops to the use-time check.
                float f1 = errCount.floatValue() / useCount.floatValue();
                float f2 = o.errCount.floatValue() / o.useCount.floatValue();
                if (f1 < f2)
                        return -1;
                if (f1 > f2)
                        return 1;
                long thisVal = this.useTime;
                long anotherVal = o.useTime;
                // Earlier last use sorts first, so on a full tie the least recently used proxy is
                // chosen.
                return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
}
