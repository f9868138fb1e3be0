package com.htc.cs.dm.config;

/**
 * Thrown when the configuration service reports that the caller is not authorized to read the configuration.
 */
public class UnauthorizedException extends DMException {
    private static final long serialVersionUID = 1L;

    /**
     * @param reasonCode The service's reason code.
     * @param reasonJson The service's reason details as JSON, may be {@code null}.
     * @param message The service's error message, may be {@code null}.
     */
    public UnauthorizedException(int reasonCode, String reasonJson, String message) {
        super(message + " (reasonCode=" + reasonCode + ", reason=" + reasonJson + ")");
    }
}
