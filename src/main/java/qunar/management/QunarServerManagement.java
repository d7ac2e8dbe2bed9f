/*
 * A servlet context listener that builds the services declared in services.xml, taken from the
 * classpath, in document order. It destroys them when the context is destroyed. For each service
 * element it loads the class named by the class attribute and calls init with the name attribute
 * and the element. Only after that does it store the service under its name, so getService never
 * returns a service whose init threw. getConfigPath gives the folder that holds services.xml.
 */
package qunar.management;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qunar.Service;
import qunar.ServiceFinder;

/**
 * Starts the services that services.xml declares when the web app starts (web.xml registers it
 * as a listener) and destroys them when it stops. The config folder is the classpath folder that
 * holds services.xml.
 */
public class QunarServerManagement implements ServletContextListener {
    private static final Logger log = LoggerFactory.getLogger(QunarServerManagement.class);
    /**
     * Insertion order makes destroy run in start order. A repeated name replaces the earlier
     * entry, so the earlier service is never destroyed.
     */
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private String configPath;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // registered first: ProxyServer.init asks for this while the services start
        ServiceFinder.register(QunarServerManagement.class, this);
        try {
            // Turning the resource URL into a File works only while services.xml sits in a
            // directory. Inside a jar the URI scheme is not file, and the File constructor throws.
            File file = new File(QunarServerManagement.class.getClassLoader().getResource("services.xml").toURI());
            configPath = file.getParent();
            NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement().getElementsByTagName("service");
            for (int i = 0; i < nl.getLength(); i++) {
                Element el = (Element) nl.item(i);
                String name = el.getAttribute("name");
                Service service = (Service) Class.forName(el.getAttribute("class")).newInstance();
                service.init(name, el);
                services.put(name, service);
                log.info("service started: " + name);
            }
        } catch (Exception e) {
            // Any failure stops the startup, including a missing services.xml, which shows up as a
            // null resource. Services already started stay in the map.
            throw new IllegalStateException("can't start the services of services.xml", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        for (Service service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    public String getConfigPath() {
        return configPath;
    }

    public Service getService(String name) {
        return services.get(name);
    }
}
