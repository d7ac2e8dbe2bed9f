/*
 * Picks an upstream proxy for each connection from a priority queue of HttpProxy objects built
 * from "host:port" strings, acting as the ProxySelector of the client's route planner. Each select
 * takes the head of the queue, records a use and puts it back, all under poolLock. Because
 * HttpProxy order depends on the clock and on counters that change while a proxy sits in the heap,
 * the queue is rebuilt now and then to re-sort it.
 */
package qunar.hc.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import qunar.agile.Search;

public class ProxyManager extends ProxySelector {
        volatile PriorityQueue<HttpProxy> queue = new PriorityQueue<HttpProxy>();
        final int size;
        volatile int count = 0;
        ReentrantLock poolLock = new ReentrantLock();

        public ProxyManager(Set<String> proxies) {
                for (String line : proxies) {
                        // Entries are trimmed and lower-cased, and blank ones are skipped.
                        line = line.trim().toLowerCase();
                        if (line.length() == 0) {
                                continue;
                        }
                        String[] arr = Search.split(line, ':');
                        // An unresolved address keeps the host name as given, leaving DNS lookup
                        // to connection time.
                        InetSocketAddress socket = InetSocketAddress.createUnresolved(arr[0], Integer.parseInt(arr[1]));
                        HttpProxy proxy = new HttpProxy(socket);
                        queue.add(proxy);
                }
                size = queue.size();
        }

        public List<HttpProxy> getProxies() {
                poolLock.lock();
                try {
                        // A snapshot in the heap's internal order, not sorted order.
                        return new ArrayList<HttpProxy>(queue);
                } finally {
                        poolLock.unlock();
                }
        }

        @Override
        public List<Proxy> select(URI uri) {
                poolLock.lock();
                try {
                        // With more than 10 proxies the heap is rebuilt every size+1 calls, e.g.
                        // with 12 proxies on the 13th, 26th and so on; with 10 or fewer count is
                        // never advanced and no rebuild happens.
                        if (size > 10 && count++ >= size) {
                                count = 0;
                                queue = new PriorityQueue<HttpProxy>(new ArrayList<HttpProxy>(queue));
                        }
                        // select needs at least one proxy, since poll returns null on an empty
                        // queue.
                        HttpProxy proxy = queue.poll();
                        proxy.use();
                        // Re-adding places the proxy by its updated use count and time.
                        queue.add(proxy);
                        return Arrays.asList(new Proxy[] { proxy });
                } finally {
                        poolLock.unlock();
                }
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
}
