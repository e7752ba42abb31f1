package com.mellevel.yafa.util.inAppBilling;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 */
final class IabException extends Exception {
    final IabResult result;

    /**
     * Wraps the result with no cause; the message comes from the result.
     */
    private IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    private IabException(IabResult r, Exception cause) {
        // Exception message is the result's message, so both always agree.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

}
