/*
 * Service that reads the upstream proxy list from its XML config, builds one shared HTTP client
 * whose routes go through a ProxyManager, and runs itself every 30 seconds to close expired pooled
 * connections. ProxyFilter looks this service up and takes the client and manager through the
 * getters, so init must finish before requests are filtered. The route planner subclass writes the
 * chosen proxy and route into each request's context under "hc.proxy" and "http.route", which is
 * how ProxyFilter learns which proxy served or failed a request.
 */
package qunar.hc.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qunar.Service;
import qunar.ServiceFinder;
import qunar.agile.Files;
import qunar.concurrent.ManagedExecutors;
import qunar.hc.QunarClient;
import qunar.management.QunarServerManagement;

public class ProxyServer implements Service, Runnable {
        Logger log = LoggerFactory.getLogger(ProxyServer.class);
        DefaultHttpClient httpClient;
        ProxyManager pm;
        ScheduledExecutorService deamon;

        public void init(String name, Element config) throws ServiceInitException {
                // A set, so an entry repeated across host elements is kept once.
                HashSet<String> list = new HashSet<String>();
                NodeList nl = config.getElementsByTagName("host");
                for (int i = 0; i < nl.getLength(); i++) {
                        Element el = (Element) nl.item(i);
                        // Each host element gives either a file, resolved against the server
                        // config path and read as UTF-8, or inline content; DOM getAttribute
                        // returns "" for an absent attribute.
                        String file = el.getAttribute("file");
                        String content = "";
                        if (!file.isEmpty()) {
                                try {
                                        content = Files.readString(new InputStreamReader(new FileInputStream(new File(((QunarServerManagement) ServiceFinder.getService(QunarServerManagement.class)).getConfigPath(), file)), "UTF-8"));
                                } catch (IOException e) {
                                        e.printStackTrace();
                                        // An unreadable file aborts service start-up.
                                        throw new ServiceInitException();
                                }
                        } else {
                                content = el.getAttribute("content");
                        }
                        for (String line : content.split(",")) {
                                list.add(line.trim());
                        }
                }
                httpClient = QunarClient.createDefaultClient();
                pm = new ProxyManager(list);
                httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), pm) {
                        @Override
                        protected Proxy chooseProxy(List<Proxy> proxies, org.apache.http.HttpHost target,
                                        org.apache.http.HttpRequest request, HttpContext context) {
                                // The choice is stored so ProxyFilter can read it after the call
                                // returns.
                                Proxy proxy = super.chooseProxy(proxies, target, request, context);
                                context.setAttribute("hc.proxy", proxy);
                                return proxy;
                        }

                        @Override
                        public org.apache.http.conn.routing.HttpRoute determineRoute(org.apache.http.HttpHost target, org.apache.http.HttpRequest request,
                                        HttpContext context) throws org.apache.http.HttpException {
                                org.apache.http.conn.routing.HttpRoute route = super.determineRoute(target, request, context);
                                // Kept only so error messages and logs in ProxyFilter can name the
                                // route.
                                context.setAttribute("http.route", route);
                                return route;
                        }
                });
                // Connecting times out after 2 s and reading after 3 s.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 2000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
                ThreadSafeClientConnManager cm = (ThreadSafeClientConnManager) httpClient.getConnectionManager();
                // The cast requires the client from createDefaultClient to use this pooled
                // manager; the pool allows 10 connections per configured entry, e.g. 5 entries
                // give 50, and 20 per route.
                cm.setMaxTotal(list.size() * 10);
                cm.setDefaultMaxPerRoute(20);
                // Zero retries, so a failed request is reported to ProxyFilter once instead of
                // being resent.
                httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                deamon = ManagedExecutors.newSingleThreadScheduledExecutor();
                // First run 30 s after init, then 30 s after each run ends.
                deamon.scheduleWithFixedDelay(this, 30, 30, TimeUnit.SECONDS);

                log.info("ProxyManager 启动成功,载入proxies :" + list.size());
        }

        public DefaultHttpClient getClient() {
                return httpClient;
        }

        public ProxyManager getProxyManager() {
                return pm;
        }

        public void destroy() {
                // The cleanup task is stopped before the pool it touches is shut down.
                deamon.shutdown();
                httpClient.getConnectionManager().shutdown();
        }

        @Override
        public void run() {
                // Drops pooled connections whose keep-alive time has run out.
                httpClient.getConnectionManager().closeExpiredConnections();
        }
}
