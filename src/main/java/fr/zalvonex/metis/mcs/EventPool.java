package fr.zalvonex.metis.mcs;

import java.util.HashMap;
import java.util.Map;

/**
 * One Event per name, shared by the readers of one run.
 */
public class EventPool {

    private final Map<String, Event> events = new HashMap<>();

    public Event getEvent(String name) {
        return events.computeIfAbsent(name, Event::new);
    }
}
