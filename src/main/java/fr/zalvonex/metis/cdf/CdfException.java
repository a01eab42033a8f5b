/*
 * Signals a failed top event calculation, wrapping either a cause or a message.
 */
package fr.zalvonex.metis.cdf;

import fr.zalvonex.metis.exception.MetisException;

public class CdfException extends MetisException {

    public CdfException(Throwable e) {
        super(e);
    }

    public CdfException(String msg) {
        super(msg);
    }
}
