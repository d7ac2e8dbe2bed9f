package qunar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the program's shared parts to the code that asks for them by type.
 */
public class ServiceFinder {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public static Object getService(Class<?> type) {
        return services.get(type);
    }

    public static void register(Class<?> type, Object service) {
        services.put(type, service);
    }
}
