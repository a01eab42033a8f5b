package fr.zalvonex.metis.mcs;

/**
 * A basic event. EventPool hands out one instance per name, so events compare by reference.
 */
public class Event {

    private final String name;
    private ImportanceFactors importanceFactors;
    private boolean frequency;

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return Importance factors, or null if the report has none for this event
     */
    public ImportanceFactors getImportanceFactors() {
        return importanceFactors;
    }

    public void setImportanceFactors(ImportanceFactors importanceFactors) {
        this.importanceFactors = importanceFactors;
    }

    public boolean isFrequency() {
        return frequency;
    }

    public void setFrequency(boolean frequency) {
        this.frequency = frequency;
    }
}
