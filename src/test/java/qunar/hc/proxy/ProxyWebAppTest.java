package qunar.hc.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import qunar.ServiceFinder;
import qunar.TestServers;
import qunar.agile.Files;
import qunar.hc.QHttpOption;
import qunar.hc.QProxyClient;
import qunar.management.QunarServerManagement;

/**
 * The web app as web.xml and services.xml start it, in front of three upstream proxies (listed in
 * the test proxies.txt) and a target on 127.0.0.2 that echoes method, path and body.
 */
public class ProxyWebAppTest {
    static Server target, webApp;
    static Server[] upstreams = new Server[3];
    static ProxyServer ps;
    static DefaultHttpClient http = new DefaultHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        target = TestServers.start("127.0.0.2", (request, response) -> {
            String query = request.getQueryString();
            // A query status=N makes the target answer with status N, as /x?status=400 does; any
            // other request gets 200.
            response.setStatus(query != null && query.startsWith("status=") ? Integer.parseInt(query.substring(7)) : 200);
            response.setHeader("X-Target", "hit");
            response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + " " + Files.readString(request.getReader()));
        });
        for (int i = 0; i < upstreams.length; i++) {
            ServletContextHandler proxy = new ServletContextHandler();
            proxy.addServlet(ProxyServlet.class, "/*");
            // The ports are fixed so they match the upstreams listed in the test proxies.txt. The
            // stop step later maps a port back to its index by subtracting 18881.
            upstreams[i] = TestServers.start("127.0.0.1", 18881 + i, proxy);
        }
        webApp = TestServers.start("127.0.0.1", 0, new WebAppContext("src/main/webapp", "/"));
        // This works only once the web app has started, since contextInitialized is what registers
        // QunarServerManagement in ServiceFinder.
        ps = (ProxyServer) ((QunarServerManagement) ServiceFinder.getService(QunarServerManagement.class)).getService("ProxyServer");
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.stop();
        for (Server upstream : upstreams)
            upstream.stop();
        target.stop();
    }

    /** A GET of path sent to the web app, naming the target in its Host header. */
    static HttpUriRequest get(String path) {
        HttpGet get = new HttpGet("http://127.0.0.1:" + TestServers.port(webApp) + path);
        // The request itself goes to the web app, and the Host header names the target it should
        // be forwarded to.
        get.setHeader("Host", "127.0.0.2:" + TestServers.port(target));
        return get;
    }

    /** "status QUNAR_PROXY body" of the answer. */
    static String send(HttpUriRequest request) throws IOException {
        return text(http.execute(request));
    }

    static String text(HttpResponse response) throws IOException {
        // getFirstHeader returns the Header object, whose string is "QUNAR_PROXY: value", or null
        // when absent. That is why the 403 and 404 checks expect "null".
        return response.getStatusLine().getStatusCode() + " " + response.getFirstHeader("QUNAR_PROXY") + " "
                + EntityUtils.toString(response.getEntity());
    }

    static HttpProxy served(String answer) {
        // Finds the upstream that served a request by spotting its toString inside the QUNAR_PROXY
        // header text.
        for (HttpProxy proxy : ps.getProxyManager().getProxies())
            if (answer.contains(proxy.toString()))
                return proxy;
        throw new AssertionError("no proxy named in " + answer);
    }

    @Test
    public void startLoadsProxiesFromFileAndContent() throws Exception {
        assertEquals(3, ps.getProxyManager().getProxies().size());
        Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<service><host content='127.0.0.1:1, 127.0.0.1:2'/><host file='proxies.txt'/></service>")))
                .getDocumentElement();
        ProxyServer other = new ProxyServer();
        other.init("other", config);
        // The two inline addresses, split at the comma, plus the three in proxies.txt make five.
        assertEquals(5, other.getProxyManager().getProxies().size());
        other.destroy();
    }

    @Test
    public void requestsComeBackFromTheTargetThroughAnUpstreamProxy() throws Exception {
        // an absolute URL, as QProxyClient sends it with the web app as its proxy
        HttpResponse response = new QProxyClient().execute(new HttpGet("http://127.0.0.2:" + TestServers.port(target) + "/a?b=c"),
                new QHttpOption().setProxy("127.0.0.1:" + TestServers.port(webApp)));
        assertEquals("hit", response.getFirstHeader("X-Target").getValue());
        assertTrue(served(text(response)).getUseCount() > 0);

        String viaHost = send(get("/h?q=1"));
        // The header names an upstream on 18881 to 18883. The target echoes the method and the
        // path without the query, and an empty body.
        assertTrue(viaHost, viaHost.matches("200 QUNAR_PROXY: HTTP @ .*:1888\\d GET /h "));

        HttpGet named = new HttpGet("http://127.0.0.1:" + TestServers.port(webApp) + "/n");
        named.setHeader("QUNAR_PROXY_HOST", "127.0.0.2");
        named.setHeader("QUNAR_PROXY_PORT", "" + TestServers.port(target));
        // The Host header here names the web app itself, so only the QUNAR_PROXY_HOST and
        // QUNAR_PROXY_PORT headers can point at the target.
        assertTrue(send(named).endsWith(" GET /n "));

        HttpPost post = new HttpPost("http://127.0.0.1:" + TestServers.port(webApp) + "/p");
        post.setHeader("Host", "127.0.0.2:" + TestServers.port(target));
        post.setEntity(new StringEntity("a=1&b=2"));
        assertTrue(send(post).endsWith(" POST /p a=1&b=2"));
        StringEntity chunked = new StringEntity("c=3");
        // The same post sent chunked, with no Content-Length, must still reach the target whole.
        chunked.setChunked(true);
        post.setEntity(chunked);
        assertTrue(send(post).endsWith(" POST /p c=3"));
    }

    @Test
    public void localTargetsAreRefusedAndQunarmanStaysInTheApp() throws Exception {
        HttpUriRequest local = get("/l");
        local.setHeader("Host", "localhost:" + TestServers.port(target));
        // A localhost target is refused with 403 and gets no QUNAR_PROXY header.
        assertTrue(send(local).startsWith("403 null "));
        // Paths under /qunarman stay in the web app and are not forwarded, so they get the app's
        // own 404.
        assertTrue(send(get("/qunarman/x")).startsWith("404 null "));
    }

    @Test
    public void loadIsSpreadAndFailingProxiesGoLast() throws Exception {
        List<HttpProxy> proxies = ps.getProxyManager().getProxies();
        int[] uses = new int[proxies.size()];
        for (int i = 0; i < uses.length; i++)
            uses[i] = proxies.get(i).getUseCount();
        // Six requests spread over three upstreams must raise the use count of every one.
        for (int i = 0; i < 6; i++)
            assertTrue(send(get("/s")).startsWith("200 "));
        for (int i = 0; i < uses.length; i++)
            assertTrue(proxies.get(i).getUseCount() > uses[i]);

        // A 404 from the target is not counted against the upstream, while a 400 is.
        assertEquals(0, served(send(get("/x?status=404"))).getErrCount());
        HttpProxy penalized = served(send(get("/x?status=400")));
        // the filter counts the error after the answer has gone out
        for (int i = 0; i < 100 && penalized.getErrCount() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, penalized.getErrCount());
        // A single error is enough for a proxy to stop being useful.
        assertFalse(penalized.isUseful());

        HttpProxy dead = null;
        // The loop keeps the last useful proxy found. With one penalized, two remain, and stopping
        // one leaves a single healthy upstream.
        for (HttpProxy proxy : proxies)
            if (proxy.isUseful())
                dead = proxy;
        upstreams[((InetSocketAddress) dead.address()).getPort() - 18881].stop();
        String failed = "";
        // The loop allows up to three tries because the stopped upstream may not be picked first;
        // the first 500 ends it.
        for (int i = 0; i < 3 && !failed.startsWith("500 "); i++)
            failed = send(get("/f"));
        assertTrue(failed, failed.contains("refused;route: "));
        // The refused connection counts once against the stopped upstream.
        assertEquals(1, dead.getErrCount());
        // the one healthy proxy left takes every request now
        for (int i = 0; i < 3; i++)
            assertTrue(send(get("/ok")).startsWith("200 "));
    }
}
