package qunar;

import java.util.Arrays;

/**
 * This machine as the application sees it.
 */
public class AppServer {

    public enum Type {
        prod, beta
    }

    private final String hostname;

    public AppServer(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * A production host has "prod" as one of the labels of its name, as l-app1.prod.cn1 has; any
     * other host is a beta host.
     */
    public static Type typeOf(String hostname) {
        return Arrays.asList(hostname.split("\\.")).contains("prod") ? Type.prod : Type.beta;
    }
}
