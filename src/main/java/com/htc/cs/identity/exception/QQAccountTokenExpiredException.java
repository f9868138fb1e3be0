/*
 * Reports an expired QQ account token as a ModelException whose message is entirely supplied by
 * the thrower, optionally together with the causing throwable.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>QQAccountTokenExpiredException</code>.
 */
public class QQAccountTokenExpiredException extends ModelException {
    private static final long serialVersionUID = 1L;

    public QQAccountTokenExpiredException (String message) {
        super(message);
    }

    public QQAccountTokenExpiredException (String message , Throwable throwable) {
        super(message, throwable);
    }
}
