package fr.zalvonex.metis.exception;

/**
 * Unchecked base of the application's own failures.
 */
public class MetisException extends RuntimeException {

    public MetisException(Throwable e) {
        super(e);
    }

    public MetisException(String msg) {
        super(msg);
    }
}
