package fr.zalvonex.metis.mcs;

import java.util.List;

/**
 * One minimal cut set: the product of its events.
 */
public class Cutset {

    private final List<Event> events;

    public Cutset(List<Event> events) {
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }
}
