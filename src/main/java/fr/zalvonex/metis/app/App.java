/*
 * Builds the JavaFX window for a run: three pickers for the sampling file, the SCRAM MCS file and
 * the output folder, Run and Clear buttons, a log area and a progress bar with Cancel. Run
 * validates the picks and starts ActionPerform on a background thread, giving it a
 * GuiProgressHandler bound to the progress bar. Log events reach the text area through
 * GuiLogAppender, whose target is appendLog; UI changes requested from the worker thread go
 * through Platform.runLater. currentThread and currentProgressHandler last for one run and let the
 * UI refuse a second run and forward Cancel.
 */
package fr.zalvonex.metis.app;

import java.io.File;
import java.io.IOException;

import fr.zalvonex.metis.Common;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
    private static final Logger logger=LoggerFactory.getLogger(App.class);

    /**
     * Set only by the Browse handlers; null until the user picks something, which validate checks.
     */
    private File samplingFile;
    private File mcsFile;
    private File resultDir;

    /**
     * Non-null while a run is active, so runThreaded refuses to start another; the worker clears
     * it in its finally block.
     */
    private Thread currentThread;
    /**
     * Null when idle, in which case Cancel has no effect.
     */
    private GuiProgressHandler currentProgressHandler;

	private TextArea logArea;
	private GridPane gridPane;
	/**
	 * Next free row of gridPane; addField uses it and then advances it.
	 */
	private int rowIndex=0;
	private ProgressBar progressBar;
    
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
    	logger.info("Start Application");
        primaryStage.setTitle("Uncertainty Propagation Tool for Seismic PRA");

        // Menu Bar
        MenuBar appMenu=createApplicationMenu(primaryStage);

        // Top Level
        BorderPane root = new BorderPane();
        root.setTop(appMenu);
        
        FileChooser samplingFileChooser = createFileChooser("Select Sampling File", "*.txt");
        TextField samplingFileLabel = new TextField("");
        samplingFileLabel.setEditable(false);

        FileChooser mcsFileChooser = createFileChooser("Select SCRAM MCS File", "*.xml");
        TextField mcsFileLabel = new TextField("");
        mcsFileLabel.setEditable(false);

        DirectoryChooser outputFolderChooser = createFolderChooser("Select Output Folder");
        TextField outputDirLabel = new TextField("");
        outputDirLabel.setEditable(false);

        Button samplingFileChooserButton = new Button("Browse ...");
        // A dismissed dialog returns null and the previous selection stays.
        samplingFileChooserButton.setOnAction(e -> {
            File file = samplingFileChooser.showOpenDialog(primaryStage);
            if (file != null) {
                samplingFile = file;
                samplingFileLabel.setText(samplingFile.getAbsolutePath());
            }
        });
        
        Button mcsFileChooserButton = new Button("Browse ...");
        mcsFileChooserButton.setOnAction(e -> {
            File file = mcsFileChooser.showOpenDialog(primaryStage);
            if (file != null) {
                mcsFile = file;
                mcsFileLabel.setText(mcsFile.getAbsolutePath());
            }
        });

        Button outputFolderChooserButton = new Button("Browse ...");
        outputFolderChooserButton.setOnAction(e -> {
            File folder = outputFolderChooser.showDialog(primaryStage);
            if (folder != null) {
                resultDir = folder;
                outputDirLabel.setText(resultDir.getAbsolutePath());
            }
        });
        
        // Must run before the addField calls, which add their nodes to the gridPane created here.
        initFields();
        addField("Sampling File", samplingFileLabel, samplingFileChooserButton);
        addField("SCRAM MCS File", mcsFileLabel, mcsFileChooserButton);
        addField("Output Folder", outputDirLabel, outputFolderChooserButton);

        // The log area must exist before the target is set, since appendLog writes to it.
        createLogArea();
        // The target is static, so log events from any thread, including the worker, reach
        // appendLog.
        GuiLogAppender.setTarget((msg) -> appendLog(msg));
 
        Node controlBar = createControlBar();
        // createProgressBar also stores the bar itself in the progressBar field, which run passes
        // to GuiProgressHandler.
        Node progressRow = createProgressBar();

        // Area in the center
        VBox center = new VBox(0);
        center.getChildren().addAll(gridPane,controlBar, logArea, progressRow);
        VBox.setMargin(gridPane,new Insets(10, 10, 10, 10));
        VBox.setMargin(controlBar,new Insets(10, 10, 3, 10));
        VBox.setMargin(logArea,new Insets(3, 10, 3, 10));
        VBox.setMargin(progressRow,new Insets(3, 10, 10, 10));
        root.setCenter(center);
        
        Scene scene = new Scene(root, 800, 500);
        scene.getStylesheets().add(this.getClass().getResource("/styles.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    // Builds the application menu bar
    private MenuBar createApplicationMenu(Stage primaryStage) {

    	// Create the "File" menu
        MenuItem exitItem = new MenuItem("Exit");
        exitItem.setOnAction(event -> {
            // Exit the application when "Exit" is clicked
            primaryStage.close();
        });
        Menu fileMenu = new Menu("File");
        fileMenu.getItems().addAll(exitItem);

        // Create the "Help" menu
        MenuItem showInfoItem = new MenuItem("About");
        showInfoItem.setOnAction(event -> {
            showApplicationInfo();
        });
        Menu helpMenu = new Menu("Help");
        helpMenu.getItems().addAll(showInfoItem);

        // Create the MenuBar and add the "File" and "Help" menus to it
        MenuBar menuBar = new MenuBar();
        menuBar.getMenus().addAll(fileMenu,helpMenu);

        return menuBar;
    }

    private void showApplicationInfo() {
    	StringBuffer buf=new StringBuffer();
    	buf.append(String.format("Application: %s\n",Common.APPLICATION_NAME));
    	buf.append(String.format("Version: %s",Common.APPLICATION_VERSION));
    	showInfo(Common.APPLICATION_NAME, buf.toString());
	}

	private Node createControlBar() {
        Button runButton=new Button("Run");
        runButton.getStyleClass().add("run-button");
        // Validation and the single-run check happen in runThreaded before any thread starts.
        runButton.setOnAction(e -> runThreaded());
        setButtonImage(runButton, "/icons/run.png");
        
        
        Button clearButton=new Button("Clear");
        clearButton.setOnAction(e -> clearLog());

		HBox controlBar=new HBox(10,runButton,clearButton);

		return controlBar;
	}
    
    private void setButtonImage(Button button, String imgPath) {
    	// Loads the icon from the classpath by absolute resource path.
    	Image image = new Image(getClass().getResourceAsStream(imgPath));
    	ImageView imageView = new ImageView(image);
    	button.setGraphic(imageView);
    	
    }
    
	/**
	 * Only sets the cancelled flag on the handler given to the running ActionPerform; the thread
	 * is not stopped directly, and ActionPerform checks for cancellation once per assignment.
	 */
	private void cancelExecution() {
		if(currentProgressHandler!=null) {
			currentProgressHandler.setCancelled(true);
		}		
	}


	private void initFields() {
        gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        // Create columns and add them to the GridPane
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.NEVER); // Make column 1 not resizable
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS); // Make column 2 fill the available space
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setHgrow(Priority.NEVER); // Make column 3 not resizable

        // Set the ColumnConstraints for the GridPane
        gridPane.getColumnConstraints().addAll(col1, col2, col3);
	}


	/**
	 * Places label, value and button in columns 0, 1 and 2 of row rowIndex; three calls therefore
	 * fill rows 0, 1 and 2.
	 */
	private void addField(String title,
			Node left,
			Node right) {
        Label label=new Label(title+":");
        GridPane.setConstraints(label, 0, rowIndex);
        GridPane.setConstraints(left, 1, rowIndex);
        GridPane.setConstraints(right, 2, rowIndex);
        GridPane.setFillWidth(left, true);
        GridPane.setFillHeight(left, true);
        
        gridPane.getChildren().addAll(label, left, right);
        
        rowIndex++;

	}

	private void createLogArea() {
		logArea = new TextArea();
		logArea.setPrefRowCount(10); // Set the initial number of rows
		logArea.setEditable(false);
		logArea.getStyleClass().add("text-area");
		// Lets the log area take any extra height of the window.
		VBox.setVgrow(logArea, Priority.ALWAYS);
	}

    /**
     * Also stores the bar in the progressBar field, and builds its own local GridPane, separate
     * from the gridPane field, with the same three-column layout.
     */
    private Node createProgressBar() {
        Label label=new Label("Progress:");

		progressBar = new ProgressBar();
		progressBar.setMaxWidth(Double.MAX_VALUE);
		progressBar.setProgress(0);
		progressBar.getStyleClass().add("progress");
        
		Button cancelButton=new Button("Cancel");
        cancelButton.setOnAction(e -> cancelExecution());
        setButtonImage(cancelButton, "/icons/cancel.png");

        // Create GridPane and add columns with constraints
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        // Create columns and add them to the GridPane
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.NEVER); // Make column 1 not resizable
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS); // Make column 2 fill the available space
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setHgrow(Priority.NEVER); // Make column 3 not resizable

        // Set the ColumnConstraints for the GridPane
        gridPane.getColumnConstraints().addAll(col1, col2, col3);

        // Add the UI elements to the GridPane at column-row position
        gridPane.add(label, 0, 0);
        gridPane.add(progressBar, 1, 0);
        gridPane.add(cancelButton, 2, 0);
        
        // Set HBox.setHgrow(UI_element, Priority.NEVER) for the left and right elements to make them not resizable
        HBox.setHgrow(label, Priority.NEVER);
        HBox.setHgrow(progressBar, Priority.ALWAYS);
        HBox.setHgrow(cancelButton, Priority.NEVER);

		return gridPane;
	}

	/**
	 * Called from the worker thread at the start of run, hence the hand-off to the JavaFX thread.
	 */
	private void clearLog() {
		// Run UI update in the JavaFX Application Thread
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
		        App.this.logArea.clear();
			}
			});
	}

	/**
	 * Log events may arrive on any thread, so the append is queued on the JavaFX thread.
	 */
	private void appendLog(String msg) {
		// Run UI update in the JavaFX Application Thread
		Platform.runLater(()->{
	        logArea.appendText(msg); // Append the message to the TextArea
		});
	}
	

    /**
     * Runs on the JavaFX thread; any Throwable from the run, including a cancellation, is shown as
     * an error alert with its message and logged with its stack trace.
     */
    public void runThreaded() {
        String validationMsg=validate();
        if(validationMsg!=null) {
        	showError("Error",validationMsg);
            return;        	
        }
        if(currentThread!=null) {
        	showError("Error", "Previous execution is still in progress ...");
        	return;
        }
    	
        currentThread=new Thread(() -> {
            try {
				run();
			} catch (Throwable e) {
	        	showError("Error", e.getMessage());
	        	logger.error(e.getMessage(),e);
			} finally {
				// Resetting both fields lets the next Run start and turns Cancel into a no-op.
				currentThread=null;
				currentProgressHandler=null;
			}
			});
        currentThread.start();
	}
    
    /**
     * Returns the message for the first missing input, checked in the order sampling file, MCS
     * file, output folder, or null when all are set.
     */
    private String validate() {
        if(samplingFile==null) {
        	return "Sampling File must not be empty";
        }
        if(mcsFile==null) {
        	return "MCS File must not be empty";
        }
        if(resultDir==null) {
        	return "Result Directory must not be empty";
        }
        return null;
    }
    
    /**
     * Runs on the worker thread; each run gets a fresh ActionPerform and a fresh progress handler
     * bound to the shared progress bar.
     */
    private void run() throws IOException {
    	clearLog();
    	ActionPerform action=new ActionPerform();
    	action.setMcsFile(mcsFile);
    	action.setSamplingFile(samplingFile);
    	action.setOutputDir(resultDir);
    	currentProgressHandler=new GuiProgressHandler(progressBar);
    	action.setProgressHandler(currentProgressHandler);
		action.execute();
		
	}

	private FileChooser createFileChooser(String title, String extensionFilter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters()
			.add(new FileChooser.ExtensionFilter("File", extensionFilter));
        return fileChooser;
    }

    private DirectoryChooser createFolderChooser(String title) {
        DirectoryChooser folderChooser = new DirectoryChooser();
        folderChooser.setTitle(title);
        // Starts in the user's home directory.
        folderChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        return folderChooser;
    }

    private void showInfo(String title, String msg) {
    	showMessage(title,msg,Alert.AlertType.INFORMATION);
    }
    
    private void showError(String title, String msg) {
    	showMessage(title,msg,Alert.AlertType.ERROR);
    }
    
    /**
     * Queued with Platform.runLater so it can be called from the worker thread; showAndWait then
     * blocks only inside that queued task.
     */
    private void showMessage(String title, String msg, Alert.AlertType alertType) {
        Platform.runLater(()->{
            Alert alert = new Alert(alertType);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(msg);
            alert.showAndWait();
        		
        });   	
        
    }
}
