package fr.zalvonex.metis.sampling;

import fr.zalvonex.metis.Common;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.mcs.EventPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a sampling file: the first line holds the event names, each following non-blank line one
 * sample with the values in the order of the names.
 */
public class SamplingReader {

    private EventPool eventPool;
    private BufferedReader reader;
    private List<Event> basicEvents = new ArrayList<>();

    public void setEventPool(EventPool eventPool) {
        this.eventPool = eventPool;
    }

    public void open(File file) throws IOException {
        reader = new BufferedReader(new FileReader(file));
        String header = reader.readLine();
        if (header != null) {
            for (String name : header.trim().split(Common.SAMPLING_SEPARATOR_REGEX)) {
                basicEvents.add(eventPool.getEvent(name));
            }
        }
    }

    public List<Event> getBasicEvents() {
        return basicEvents;
    }

    /**
     * @return Next sample, or null after the last one
     */
    public Assignment next() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
        } while (line.isBlank());

        String[] values = line.trim().split(Common.SAMPLING_SEPARATOR_REGEX);
        Assignment assignment = new Assignment();
        for (int i = 0; i < basicEvents.size(); i++) {
            assignment.setMean(basicEvents.get(i), Double.parseDouble(values[i]));
        }
        return assignment;
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
