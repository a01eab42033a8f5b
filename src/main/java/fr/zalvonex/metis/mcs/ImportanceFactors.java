package fr.zalvonex.metis.mcs;

public class ImportanceFactors {

    private final double p;

    /**
     * @param p Probability of the event
     */
    public ImportanceFactors(double p) {
        this.p = p;
    }

    public double getP() {
        return p;
    }
}
