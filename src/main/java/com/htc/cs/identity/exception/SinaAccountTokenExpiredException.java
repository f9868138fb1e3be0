/*
 * Reports an expired Sina account token as a ModelException whose message is supplied by the
 * thrower, with an optional cause chained through the second constructor.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>SinaAccountTokenExpiredException</code>.
 */
public class SinaAccountTokenExpiredException extends ModelException {
	private static final long serialVersionUID = 1L;

	public SinaAccountTokenExpiredException (String message) {
        super(message);
    }

    public SinaAccountTokenExpiredException (String message , Throwable throwable) {
        super(message, throwable);
    }
}
