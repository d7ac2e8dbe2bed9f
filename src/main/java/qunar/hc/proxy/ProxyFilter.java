/*
 * Servlet filter that forwards each request, other than /qunarman/ paths, to the host named by the
 * QUNAR_PROXY_HOST or Host header, through the shared client and proxy manager that init takes
 * from the ProxyServer service. The client's route planner stores the chosen upstream proxy and
 * route in a per-request context, and doFilter reads them back to report the proxy in the
 * QUNAR_PROXY response header and, on failure, to mark that proxy with an error and log the
 * exchange. Status, headers and body of the upstream reply are copied to the servlet response.
 */
package qunar.hc.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.ServiceFinder;
import qunar.agile.LocalHost;
import qunar.agile.Numbers;
import qunar.agile.Strings;
import qunar.management.QunarServerManagement;

public class ProxyFilter implements Filter {
        private static final Logger log = LoggerFactory.getLogger(ProxyFilter.class);
        DefaultHttpClient httpClient;
        ProxyManager pm;
        private HashSet<String> skipHeaders;
        private HashSet<String> localAddrs;

        public void init(FilterConfig conf) throws ServletException {
                // The client and manager are taken as they are from the registered ProxyServer, so
                // that service must be initialized before this filter's init runs, and every
                // request then shares them.
                ProxyServer ps = (ProxyServer) ((QunarServerManagement) ServiceFinder.getService(QunarServerManagement.class)).getService("ProxyServer");
                httpClient = ps.getClient();
                pm = ps.getProxyManager();
                skipHeaders = new HashSet<String>();
                // These headers are not copied to the forwarded request: the two QUNAR_ ones only
                // steer this filter, and HttpClient's content interceptor sets length and transfer
                // encoding itself from the entity.
                for (String header : new String[] { "Keep-Alive", "QUNAR_PROXY_HOST", "QUNAR_PROXY_PORT", "Content-Length", "Transfer-Encoding" }) {
                        // Names are stored lower-cased because the lookup in doFilter lower-cases
                        // each incoming header name, making the match case-insensitive.
                        skipHeaders.add(header.toLowerCase());
                }
                localAddrs = new HashSet<String>();
                // All addresses of this machine, used to refuse requests that would loop back to
                // it.
                for (InetAddress addr : LocalHost.getAll()) {
                        localAddrs.add(addr.getHostAddress());
                }
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
                HttpServletRequest request = (HttpServletRequest) req;
                HttpServletResponse response = (HttpServletResponse) res;
                String uri = request.getServletPath();
                // Management pages are served by the rest of the chain instead of being proxied.
                if (uri.startsWith("/qunarman/")) {
                        chain.doFilter(req, res);
                        return;
                }
                String hostName = Strings.getString(request.getHeader("QUNAR_PROXY_HOST"), request.getHeader("Host"));
                String hostPort = null;
                // Example: "example.com:8080" gives hostName "example.com" and hostPort "8080"; a
                // QUNAR_PROXY_PORT header then takes part in choosing the port, with 80 as the
                // fallback value given to Numbers.toInt.
                int idx = hostName.indexOf(':');
                if (idx != -1) {
                        hostPort = hostName.substring(idx + 1);
                        hostName = hostName.substring(0, idx);
                }
                hostPort = Strings.getString(request.getHeader("QUNAR_PROXY_PORT"), hostPort);
                int port = Numbers.toInt(hostPort, 80);
                HttpHost host = new HttpHost(hostName, port);
                // Every resolved address of the target is checked, so a name resolving to a local
                // IP is refused with 403; an unresolvable name throws UnknownHostException out of
                // doFilter.
                for (InetAddress addr : InetAddress.getAllByName(hostName)) {
                        if (localAddrs.contains(addr.getHostAddress())) {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN, "can't get local address");
                                return;
                        }
                }
                String qstr = request.getQueryString();
                // getServletPath carries no query string, so it is appended to rebuild the request
                // line.
                if (qstr != null && qstr.length() > 0)
                        uri += '?' + qstr;
                // An entity-enclosing request is used for every method so a POST body can be
                // attached; the request line is always sent as HTTP/1.1.
                BasicHttpEntityEnclosingRequest proxyRequest = new BasicHttpEntityEnclosingRequest(request.getMethod(), uri, HttpVersion.HTTP_1_1);
                for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                        String name = headerNames.nextElement();
                        if (skipHeaders.contains(name.toLowerCase()))
                                continue;
                        String value = request.getHeader(name);
                        proxyRequest.addHeader(name, value);
                }
                // Only POST bodies are forwarded; the entity streams straight from the servlet
                // input with unknown length (-1), so HttpClient sends it chunked.
                if (request.getMethod().toLowerCase().equals("post")) {
                        BasicHttpEntity entity = new BasicHttpEntity();
                        entity.setContent(request.getInputStream());
                        proxyRequest.setEntity(entity);
                }
                HttpContext context = new BasicHttpContext();
                // Starts true so an exception thrown before a status is read still counts as a
                // failure in the finally block.
                boolean failed = true;
                try {
                        HttpResponse proxyResponse = httpClient.execute(host, proxyRequest, context);
                        StatusLine statusLine = proxyResponse.getStatusLine();
                        // Any status of 400 or more except 404 counts against the proxy, e.g. 403
                        // or 502 does and 404 or 302 does not.
                        if (statusLine.getStatusCode() >= 400 && statusLine.getStatusCode() != 404) {
                                failed = true;
                        } else {
                                failed = false;
                        }
                        response.setStatus(statusLine.getStatusCode());
                        // set before the body commits the response; finally sets it again on failure
                        response.setHeader("QUNAR_PROXY", context.getAttribute("hc.proxy") + "");
                        // addHeader rather than setHeader keeps every value of a repeated upstream
                        // header.
                        for (Header h : proxyResponse.getAllHeaders())
                                response.addHeader(h.getName(), h.getValue());
                        HttpEntity entity = proxyResponse.getEntity();
                        if (entity != null) {
                                try {
                                        // Copies the body in 2048-byte chunks; dump closes the
                                        // entity stream when done.
                                        dump(entity.getContent(), response.getOutputStream(), 2048);
                                        // fully read and closed by dump, nothing left to consume
                                        entity = null;
                                } finally {
                                        // Reached with a non-null entity only when dump threw, so
                                        // consume releases the pooled connection; with null it
                                        // does nothing.
                                        EntityUtils.consume(entity);
                                }
                        }
                } catch (Exception e) {
                        failed = true;
                        // The exception message and the planned route are written as the reply
                        // body and logged.
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        response.setContentType("text/html;charset=utf-8");
                        response.getWriter().println(e.getMessage() + ";route: " + context.getAttribute("http.route"));
                        log.warn(e.getMessage() + ";route: " + context.getAttribute("http.route"));
                } finally {
                        try {
                                // Set by the route planner in ProxyServer; null when execution
                                // failed before a route was planned, which shows as "null" in the
                                // header.
                                Proxy proxy = (Proxy) context.getAttribute("hc.proxy");
                                response.setHeader("QUNAR_PROXY", proxy + "");
                                if (failed) {
                                        if (proxy instanceof HttpProxy)
                                                ((HttpProxy) proxy).error();
                                        // HttpClient fills these standard context attributes with
                                        // the last request sent and response received; "<<<" lines
                                        // below are response headers, ">>>" lines request headers.
                                        HttpRequest hreq = (HttpRequest) context.getAttribute("http.request");
                                        HttpResponse hres = (HttpResponse) context.getAttribute("http.response");
                                        StringBuilder sb = new StringBuilder();
                                        if (hres != null) {
                                                sb.append(hres.getStatusLine().toString()).append(';').append(proxy).append(Strings.lineSeparator);
                                                for (Header h : hres.getAllHeaders())
                                                        sb.append("<<< ").append(h).append(Strings.lineSeparator);
                                        }
                                        if (hreq != null) {
                                                sb.append(hreq.getRequestLine().toString()).append(Strings.lineSeparator);
                                                for (Header h : hreq.getAllHeaders())
                                                        sb.append(">>> ").append(h).append(";").append(Strings.lineSeparator);
                                        }
                                        log.warn(sb.toString());
                                }
                        } catch (Throwable t) {
                                t.printStackTrace();
                        }
                }
        }

        public void destroy() {
        }

        /**
         * Copies in to out until end of stream and returns the byte count; it closes in even on
         * error but leaves out open, and bufSize must be positive.
         */
        public static final int dump(final InputStream in, final OutputStream out, final int bufSize) throws IOException {
                int count = 0;
                try {
                        byte[] buffer = new byte[bufSize];
                        int len = 0;
                        while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                count += len;
                        }
                } finally {
                        in.close();
                }
                return count;
        }
}
