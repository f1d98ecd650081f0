// Stands in for the host's EventPublisher: hands each event to the @EventListener methods of the registered listeners.
package stubs.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostEventPublisher implements EventPublisher {

	private static final Logger logger = LoggerFactory.getLogger(HostEventPublisher.class);

	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object listener) {
		listeners.add(listener);
	}

	@Override
	public void unregister(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls every listener method whose one parameter takes the event; a listener's failure is logged, as the host does.
	 */
	public void publish(Object event) {
		for (Object listener : listeners)
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event))
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						logger.error("Listener " + method + " failed", e);
					}
	}
}
