/*
 * Holds the two top event values a calculation produces: the MCUB figure and the rare-event sum.
 */
package fr.zalvonex.metis.cdf;

public class TopEventResult {

    private double pMcub;
    private double pRareEvent;

    public void setMcub(double p) {
        pMcub = p;
    }

    public double getMcub() {
        return pMcub;
    }

    public void setRareEventP(double p) {
        pRareEvent = p;
    }

    public double getRareEventP() {
        return pRareEvent;
    }
}
