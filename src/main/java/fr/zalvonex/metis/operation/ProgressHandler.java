package fr.zalvonex.metis.operation;

public interface ProgressHandler {

    /**
     * @param p Fraction done, from 0 to 1
     */
    void setProgress(double p);

    boolean isCancelled();
}
