/*
 * Wraps one pooled QunarClient, set up for gzip and keep-alive, together with a lenient Jackson
 * ObjectMapper, and offers simple text fetches and JSON parsing. The no-argument init() builds
 * both and must run before getText, parseJson, getObjectMapper or getClient; until then client and
 * mapper are null. The Service entry point init(name, config) calls it and then applies optional
 * socket and connect timeouts from XML attributes. destroy() shuts down the client's connection
 * manager and nulls the client, so another init() is needed before the pool is used again.
 */
package qunar.hc;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import qunar.Service;
import qunar.agile.Numbers;
import qunar.hc.tools.Interceptors;
import qunar.hc.tools.Strategies;

public class HttpPool implements Service {

    private static final Logger log = LoggerFactory.getLogger(HttpPool.class);
    /**
     * Shared by every getText call and by callers of getClient; it is replaced on each init() and
     * cleared by destroy().
     */
    QunarClient client;
    ObjectMapper mapper;

    public HttpPool() {
    }

    /**
     * Returns this so that construction and setup can be chained, as main does.
     */
    public HttpPool init() {
        client = QunarClient.createDefaultClient();
        Interceptors.gzip(client, true);
        Strategies.keepAlive(client, 5000L);
        mapper = new ObjectMapper();
        // The parser accepts comments, unquoted or single-quoted field names and raw control
        // characters inside strings, and binding ignores unknown properties, so loosely written
        // JSON still parses.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        mapper.configure(JsonParser.Feature.INTERN_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.CANONICALIZE_FIELD_NAMES, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Output written through this mapper has unquoted field names and is indented, so it is
        // not strict JSON.
        mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
        mapper.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, false);
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        return this;
    }

    @Override
    public void init(String name, Element config) throws ServiceInitException {
        init();

        // -1 is the marker for "keep the client's default", so a configured value of -1 also
        // leaves the timeout unchanged.
        int soTimeout = Numbers.toInt(config.getAttribute("soTimeout"), -1);
        if (soTimeout != -1)
            HttpConnectionParams.setSoTimeout(client.getParams(), soTimeout);
        int conTimeout = Numbers.toInt(config.getAttribute("conTimeout"), -1);
        if (conTimeout != -1)
            HttpConnectionParams.setConnectionTimeout(client.getParams(), conTimeout);
    }

    /**
     * Returns the body decoded as UTF-8 only for status 200; any other status, or any exception
     * from sending or reading (a null client after destroy included), is logged and yields null.
     */
    public String getText(String url) {
        HttpGet get = new HttpGet(url);
        HttpResponse response;
        HttpEntity entity = null;
        try {
            response = client.execute(get);
            StatusLine status = response.getStatusLine();
            entity = response.getEntity();
            if (status != null && status.getStatusCode() == 200) {
                String content = EntityUtils.toString(entity, "UTF-8");
                // toString has already read the whole stream, so the reference is dropped to keep
                // finally from consuming it a second time.
                entity = null;
                return content;
            }
            log.warn("can't get url: " + url + "\n" + status);
        } catch (Exception e) {
            log.warn("无法获取", e);
        } finally {
            try {
                // On a non-200 reply the body is still unread; consuming it here releases the
                // connection back to the pool.
                EntityUtils.consume(entity);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses with the lenient settings chosen in init(), so input with comments or unquoted names
     * is accepted.
     */
    public JsonNode parseJson(String content) throws JsonProcessingException, IOException {
        return mapper.readTree(content);
    }

    public ObjectMapper getObjectMapper() {
        return mapper;
    }

    public HttpClient getClient() {
        return client;
    }

    @Override
    public void destroy() {
        client.getConnectionManager().shutdown();
        client = null;
    }

    /**
     * Manual check: prints a city name encoded in GBK and in UTF-8, then fetches a search page
     * with the GBK-encoded name and prints the body, or null on failure.
     */
    public static void main(String[] args) throws ClientProtocolException, IOException {
        System.out.println(URLEncoder.encode("北京", "GBK"));
        System.out.println(URLEncoder.encode("北京", "utf-8"));
        HttpPool hp = new HttpPool();
        hp.init();
        System.out.println(hp
                .getText("http://s.jipiao.trip.taobao.com/search/search.htm?type=&depCity=PEK&depCityName="
                        + URLEncoder.encode("北京", "GBK")
                        + "&arrCity=XMN&arrCityName=厦门&depDate=2012-05-19"));
        hp.destroy();
    }
}
