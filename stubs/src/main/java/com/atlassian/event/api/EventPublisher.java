// Stand-in for atlassian-event's EventPublisher: delivers events to registered @EventListener methods.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
