// Host stand-in: atlassian-event's EventPublisher, calling registered @EventListener methods by parameter type.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostEventPublisher implements EventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(HostEventPublisher.class);

    private final Set<Object> listeners = ConcurrentHashMap.newKeySet();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.error("Event listener {} failed", method, e);
                    }
                }
            }
        }
    }
}
