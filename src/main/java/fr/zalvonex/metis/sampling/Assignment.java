package fr.zalvonex.metis.sampling;

import fr.zalvonex.metis.mcs.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * One sample: a value for each event of the sampling file.
 */
public class Assignment {

    private final Map<Event, Double> means = new HashMap<>();

    void setMean(Event event, double mean) {
        means.put(event, mean);
    }

    /**
     * @param event Event, may be null
     * @param defValue Returned when the sample has no value for the event
     */
    public Double getMean(Event event, Double defValue) {
        return means.getOrDefault(event, defValue);
    }
}
