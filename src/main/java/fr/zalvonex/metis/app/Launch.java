/*
 * Entry point that starts the JavaFX application class App with the command-line arguments.
 */
package fr.zalvonex.metis.app;

import javafx.application.Application;

public class Launch {

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }
}
