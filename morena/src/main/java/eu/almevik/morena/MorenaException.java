/*
 * Carries a device failure's message together with its numeric code, which callers read back
 * through getErrorCode.
 */
package eu.almevik.morena;

/**
 * A device failure with its error code.
 */
public class MorenaException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public MorenaException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
