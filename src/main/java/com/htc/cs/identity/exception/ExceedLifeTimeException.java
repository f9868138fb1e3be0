/*
 * Signals that something has outlived its allowed life time, as a ModelException carrying one
 * fixed message, with an optional chained cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>ExceedLifeTimeException</code>.
 */
public class ExceedLifeTimeException extends ModelException {
	private static final long serialVersionUID = 1L;

	public ExceedLifeTimeException() {
        super("Exceed the life time.");
    }
    
    public ExceedLifeTimeException(Throwable throwable) {
        super("Exceed the life time." , throwable);
    }
}
