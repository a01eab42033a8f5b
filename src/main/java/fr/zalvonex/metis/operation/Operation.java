package fr.zalvonex.metis.operation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Base of long running operations: logging through the subclass's logger, and progress reported
 * as the weight done over the total weight to an optional handler.
 */
public class Operation {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private ProgressHandler progressHandler;
    private double totalWeight;
    private double progress;

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setTotalWeight(double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public void setProgress(double progress) {
        this.progress = progress;
        if (progressHandler != null) {
            progressHandler.setProgress(totalWeight > 0 ? progress / totalWeight : 0);
        }
    }

    public void incProgress(double weight) {
        setProgress(progress + weight);
    }

    /**
     * Without a handler nothing is ever cancelled.
     */
    public boolean isCancelled() {
        return progressHandler != null && progressHandler.isCancelled();
    }

    public void log(String s) {
        logger.info(s);
    }

    public void log(String s, Marker marker) {
        logger.info(marker, s);
    }

    public void log(Throwable e) {
        logger.error(e.getMessage(), e);
    }

    public void warn(String s) {
        logger.warn(s);
    }

    public void error(String s) {
        logger.error(s);
    }

    public void debug(String s) {
        logger.debug(s);
    }
}
