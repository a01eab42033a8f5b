package fr.zalvonex.metis.exception;

/**
 * Thrown when the user cancelled the running operation; App shows its message.
 */
public class MetisCancelException extends MetisException {

    public MetisCancelException() {
        super("Execution cancelled by user");
    }
}
