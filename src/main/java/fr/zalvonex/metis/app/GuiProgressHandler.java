/*
 * Shows operation progress on a JavaFX progress bar and holds a cancel flag that the running
 * operation polls through isCancelled.
 */
package fr.zalvonex.metis.app;

import fr.zalvonex.metis.operation.ProgressHandler;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

public class GuiProgressHandler implements ProgressHandler {

    private ProgressBar bar;
    /**
     * Volatile, so a flag set on one thread is seen by the thread polling it.
     */
    private volatile boolean isCancelled;

    public GuiProgressHandler(ProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public void setProgress(double p) {
        // Posted with runLater, so the bar is changed on the JavaFX application thread whatever
        // thread reports progress.
        Platform.runLater(() -> {
            bar.setProgress(p);
        });
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean value) {
        isCancelled = value;
    }
}
