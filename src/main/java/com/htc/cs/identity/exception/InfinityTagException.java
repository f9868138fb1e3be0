/*
 * Wraps a tag-related failure as a ModelException whose message is supplied entirely by the
 * caller, optionally with a cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>InfinityTagException</code>.
 */
public class InfinityTagException extends ModelException {

	public InfinityTagException(String message) {
        super(message);
    }
    
    public InfinityTagException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
