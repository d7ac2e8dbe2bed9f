package qunar;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Embedded Jetty servers for the tests, on loopback addresses.
 */
public class TestServers {

    public interface Answer {
        void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    /** A server on host:port (0: any free port) that runs handler. */
    public static Server start(String host, int port, Handler handler) throws Exception {
        Server server = new Server(new InetSocketAddress(host, port));
        server.setHandler(handler);
        server.start();
        return server;
    }

    /** A server on host, any free port, that gives every request to answer. */
    public static Server start(String host, final Answer answer) throws Exception {
        return start(host, 0, new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                answer.handle(request, response);
            }
        });
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
