package qunar;

import org.w3c.dom.Element;

/**
 * A service that QunarServerManagement creates from its element in services.xml: init gets the
 * service's name and that element, destroy runs when the program stops.
 */
public interface Service {

    void init(String name, Element config) throws ServiceInitException;

    void destroy();

    class ServiceInitException extends Exception {
    }
}
