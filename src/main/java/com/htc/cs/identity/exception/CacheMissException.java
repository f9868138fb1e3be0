/*
 * Marks a cache lookup that found nothing, as a ModelException with the fixed message "Cache
 * misses.", optionally wrapping the underlying cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>CacheMissException</code>.
 */
public class CacheMissException extends ModelException {
	private static final long serialVersionUID = 1L;

	public CacheMissException() {
        super("Cache misses.");
    }
    
    public CacheMissException(Throwable throwable) {
        super("Cache misses." , throwable);
    }
}
