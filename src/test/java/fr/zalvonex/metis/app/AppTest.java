/*
 * Starts the JavaFX toolkit, builds App's window on the FX Application Thread and checks that it
 * is showing, has its title and contains a Clear button.
 */
package fr.zalvonex.metis.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void startShowsWindowWithItsControls() throws Exception {
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        // Platform.startup runs the runnable on the FX Application Thread and may be called only
        // once per JVM.
        Platform.startup(() -> {
            try {
                Stage stage = new Stage();
                new App().start(stage);
                shown.complete(stage);
            } catch (Throwable e) {
                // Errors are handed to the future, so get rethrows them instead of losing them on
                // the FX thread.
                shown.completeExceptionally(e);
            }
        });
        // Waits at most 30 seconds; otherwise get throws TimeoutException.
        Stage stage = shown.get(30, TimeUnit.SECONDS);

        assertTrue(stage.isShowing());
        assertEquals("Uncertainty Propagation Tool for Seismic PRA", stage.getTitle());
        // Every node matched by the .button style class is cast to Button.
        assertTrue(stage.getScene().getRoot().lookupAll(".button").stream()
                .anyMatch(node -> "Clear".equals(((Button) node).getText())));
    }
}
