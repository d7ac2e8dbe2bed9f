/*
 * Tests QProxyClient against two recording proxies. A call with an option must go through that
 * option's proxy and add its headers once, while a call without one goes through the default proxy
 * given by qunar.hc.proxy. feedback must send exactly one report for each URL it accepts to the
 * beta endpoint, because this machine's host name is of beta type.
 */
package qunar.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qunar.AppServer;
import qunar.TestServers;

/**
 * Two recording proxies on 127.0.0.2: one that the options name, and the default proxy, at which
 * the JVM's proxy settings also point feedback. Each records "URL xN", N the X-Test headers seen.
 */
public class QProxyClientTest {
    /**
     * CopyOnWriteArrayList is used because Jetty's threads add entries while the test thread reads
     * them.
     */
    static List<String> named = new CopyOnWriteArrayList<String>(), byDefault = new CopyOnWriteArrayList<String>();
    static Server namedProxy, defaultProxy;

    static Server recorder(final List<String> seen) throws Exception {
        return TestServers.start("127.0.0.2", (request, response) -> {
            String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
            // Through a proxy the request line holds the absolute target URL, which getRequestURL
            // gives back. The X-Test count shows whether a header was added more than once.
            seen.add(request.getRequestURL() + query + " x" + Collections.list(request.getHeaders("X-Test")).size());
            response.getWriter().print("recorded");
        });
    }

    @BeforeClass
    public static void start() throws Exception {
        namedProxy = recorder(named);
        defaultProxy = recorder(byDefault);
        // set before QProxyClient's feedback client is created
        System.setProperty("qunar.hc.proxy", "127.0.0.2:" + TestServers.port(defaultProxy));
        // These JVM proxy settings send the feedback client's requests to the default proxy too,
        // where the test can see them.
        System.setProperty("http.proxyHost", "127.0.0.2");
        System.setProperty("http.proxyPort", "" + TestServers.port(defaultProxy));
    }

    @AfterClass
    public static void stop() throws Exception {
        namedProxy.stop();
        defaultProxy.stop();
    }

    @Test
    public void eachCallAppliesItsOptionOnce() throws Exception {
        QProxyClient client = new QProxyClient();
        QHttpOption option = new QHttpOption().setProxy("127.0.0.2:" + TestServers.port(namedProxy));
        option.getHeaders().put("X-Test", "1");
        EntityUtils.consume(client.execute(new HttpGet("http://target.example/a"), option).getEntity());
        client.execute(new HttpGet("http://target.example/b"), new BasicResponseHandler(), option);
        // Both the response-returning execute and the handler-taking execute must route through
        // the named proxy with exactly one X-Test header.
        assertEquals(Arrays.asList("http://target.example/a x1", "http://target.example/b x1"), named);

        EntityUtils.consume(client.execute(new HttpGet("http://target.example/c")).getEntity());
        // Without an option the call goes to the default proxy and carries no X-Test header.
        assertTrue(byDefault.contains("http://target.example/c x0"));
    }

    @Test
    public void feedbackReportsOnceToTheEndpointOfThisHostsType() throws Exception {
        assertEquals(AppServer.Type.prod, AppServer.typeOf("l-app1.prod.cn1"));
        assertEquals(AppServer.Type.beta, AppServer.typeOf(QProxyClient.appConfig.getServer().getHostname()));
        QProxyClient.feedback("a.example", 7, "http://x.example/é?q=1&r=2");
        try {
            // The space makes the URL an invalid URI, so this call throws and sends nothing; only
            // the first report is expected.
            QProxyClient.feedback("a.example", 8, "http://x.example/a b");
            fail("not a URI");
        } catch (IllegalArgumentException expected) {
        }
        // Gives the report time to reach the default proxy before the recorded list is read.
        Thread.sleep(1000);
        List<String> reports = new ArrayList<String>();
        for (String seen : byDefault)
            if (seen.startsWith("http://feedback."))
                reports.add(seen);
        // requestURL in its ASCII form, whole as one form-encoded value
        assertEquals(Arrays.asList("http://feedback.beta.example/user/feedback?domain=a.example&QProxy-Router=7"
                + "&requestURL=http%3A%2F%2Fx.example%2F%25C3%25A9%3Fq%3D1%26r%3D2 x0"), reports);
    }
}
