package qunar.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.codehaus.jackson.JsonNode;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import qunar.TestServers;
import qunar.management.QunarServerManagement;

public class HttpPoolTest {
    static Server target;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // /gzip answers gzipped, /missing with 404, anything else plainly
        target = TestServers.start("127.0.0.2", (request, response) -> {
            response.setContentType("text/plain;charset=UTF-8");
            if (request.getRequestURI().equals("/missing")) {
                response.sendError(404);
            } else if (request.getRequestURI().equals("/gzip")) {
                // The header has to be set before the output stream is opened, or it does not go
                // out with the answer. Closing the GZIP stream writes its trailer.
                response.setHeader("Content-Encoding", "gzip");
                GZIPOutputStream out = new GZIPOutputStream(response.getOutputStream());
                out.write("北京 gzip".getBytes("UTF-8"));
                out.close();
            } else {
                response.getWriter().print("北京 plain");
            }
        });
        url = "http://127.0.0.2:" + TestServers.port(target);
    }

    @AfterClass
    public static void stop() throws Exception {
        target.stop();
    }

    static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
    }

    @Test
    public void initSetsTimeoutsAndKeepAlive() throws Exception {
        HttpPool pool = new HttpPool();
        // The value soon is not a number, so the connection timeout is expected to stay 0 while
        // soTimeout takes 1234.
        pool.init("pool", element("<service soTimeout='1234' conTimeout='soon'/>"));
        assertEquals(1234, HttpConnectionParams.getSoTimeout(pool.getClient().getParams()));
        assertEquals(0, HttpConnectionParams.getConnectionTimeout(pool.getClient().getParams()));
        BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        AbstractHttpClient client = (AbstractHttpClient) pool.getClient();
        // With no Keep-Alive header the strategy falls back to 5000 ms. With timeout=7, given in
        // seconds, it becomes 7000 ms.
        assertEquals(5000, client.getConnectionKeepAliveStrategy().getKeepAliveDuration(answer, null));
        answer.setHeader("Keep-Alive", "timeout=7");
        assertEquals(7000, client.getConnectionKeepAliveStrategy().getKeepAliveDuration(answer, null));
        pool.destroy();

        QunarServerManagement services = new QunarServerManagement();
        // A null event is enough because contextInitialized never reads it. This parses the
        // services.xml found on the test classpath.
        services.contextInitialized(null);
        HttpPool declared = (HttpPool) services.getService("HttpPool");
        assertEquals(5000, HttpConnectionParams.getSoTimeout(declared.getClient().getParams()));
        assertEquals(2000, HttpConnectionParams.getConnectionTimeout(declared.getClient().getParams()));
        services.contextDestroyed(null);
    }

    @Test
    public void getTextGivesTheBodyOfA200Only() throws Exception {
        HttpPool pool = new HttpPool().init();
        assertEquals("北京 plain", pool.getText(url + "/plain"));
        assertEquals("北京 gzip", pool.getText(url + "/gzip"));
        assertNull(pool.getText(url + "/missing"));
        // Nothing listens on port 1, so the connection is refused, and getText is expected to
        // return null rather than throw.
        assertNull(pool.getText("http://127.0.0.2:1/closed"));

        HttpClient client = pool.getClient();
        pool.destroy();
        try {
            // The client obtained before destroy must now fail, because its connection manager has
            // been shut.
            client.execute(new HttpGet(url + "/plain"));
            fail("the pool is shut");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void jsonIsReadLenientlyAndWrittenWithUnquotedNames() throws Exception {
        HttpPool pool = new HttpPool().init();
        // Java-style comments, unquoted names and single quotes must all be accepted.
        JsonNode json = pool.parseJson("{/* a comment */ name: 'x', \"n\": 1}");
        assertEquals("x", json.get("name").getTextValue());
        String written = pool.getObjectMapper().writeValueAsString(json);
        assertFalse(written, written.contains("\"name\""));
        assertTrue(written, written.contains("name"));
        // Even though the names are written unquoted, parsing the text back must give an equal
        // tree.
        assertEquals(json, pool.parseJson(written));
        pool.destroy();
    }
}
