/*
 * Tests HttpRpc, built on QunarAsyncClient and JsonMapper, against a Jetty server on 127.0.0.2.
 * The tests check that answers are decoded in their own charset, even GB18030 bytes whose charset
 * goes unnamed, and that post form-encodes in the given charset. They also check that a non-200
 * answer gives no text, and that the V2 calls return data on status 0 and otherwise throw
 * RuntimeErrorMessage carrying the status and message.
 */
package qunar.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import qunar.TestServers;
import qunar.agile.Files;
import qunar.api.json.JsonMapper;
import qunar.api.pojo.exception.RuntimeErrorMessage;
import qunar.api.pojo.json.JsonV2;

public class HttpRpcTest {
    static Server target;
    static String url;
    static HttpRpc rpc = new HttpRpc(new QunarAsyncClient(), new JsonMapper());
    /**
     * An anonymous subclass keeps the generic type Map<String, String>, so Jackson can read into
     * it.
     */
    static TypeReference<Map<String, String>> MAP = new TypeReference<Map<String, String>>() {
    };

    @BeforeClass
    public static void start() throws Exception {
        // /gb answers in GB18030 without naming it, /form echoes the raw form, /v2?N wraps with status N
        target = TestServers.start("127.0.0.2", (request, response) -> {
            String path = request.getRequestURI();
            if (path.equals("/gb")) {
                response.setContentType("application/json");
                // The Content-Type names no charset, so the bytes alone must lead the client to
                // read them as GB18030.
                response.getOutputStream().write("{\"city\":\"北京\"}".getBytes("GB18030"));
            } else if (path.equals("/form")) {
                // Echoes the raw body, not decoded, so the test can compare the exact
                // percent-encoding.
                response.getWriter().print("{\"raw\":\"" + Files.readString(request.getReader()) + "\"}");
            } else if (path.equals("/v2")) {
                // The whole query string is the status: /v2?3 answers with status 3 and message
                // m3.
                int status = Integer.parseInt(request.getQueryString());
                response.getWriter().print("{\"status\":" + status + ",\"message\":\"m" + status + "\",\"data\":{\"a\":\"b\"}}");
            } else if (path.equals("/missing")) {
                response.setStatus(404);
                response.getWriter().print("{\"a\":\"b\"}");
            } else {
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().print("{\"city\":\"上海\"}");
            }
        });
        url = "http://127.0.0.2:" + TestServers.port(target);
    }

    @AfterClass
    public static void stop() throws Exception {
        target.stop();
    }

    @Test
    public void getAndPostGiveTheTypedAnswerInItsCharset() throws Exception {
        assertEquals("上海", rpc.get(url + "/utf8", MAP).get("city"));
        assertEquals("北京", rpc.get(url + "/gb", MAP).get("city"));
        Map<String, String> form = rpc.post(url + "/form", Collections.singletonMap("city", "北京"), "GBK", MAP);
        // The body must carry the GBK percent-encoding of the value, as URLEncoder gives it for
        // GBK, not the UTF-8 one.
        assertEquals("city=" + URLEncoder.encode("北京", "GBK"), form.get("raw"));
    }

    @Test
    public void aNon200AnswerIsAbortedAndLeavesNoText() throws Exception {
        try {
            rpc.get(url + "/missing", MAP);
            fail("no text to read");
        } catch (IllegalArgumentException expected) {
            // the aborted call completes with null, which the mapper refuses
            assertEquals("argument \"content\" is null", expected.getMessage());
        }
    }

    @Test
    public void v2GivesDataOnStatus0AndThrowsOtherwise() throws Exception {
        TypeReference<JsonV2<Map<String, String>>> type = new TypeReference<JsonV2<Map<String, String>>>() {
        };
        assertEquals("b", rpc.getV2(url + "/v2?0", type).get("a"));
        try {
            // The form is empty, but the query string still picks status 3.
            rpc.postV2(url + "/v2?3", Collections.<String, String>emptyMap(), "UTF-8", type);
            fail("status 3");
        } catch (RuntimeErrorMessage e) {
            assertEquals(3, e.getStatus());
            assertEquals("m3", e.getMessage());
        }
    }
}
