/*
 * Reports that user data is missing for a given key, which is appended to "Missing user data: ";
 * for example, key "email" yields "Missing user data: email", and a null key yields "Missing user
 * data: null".
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>MissingUserDataException</code> - missing user data for the
 * given key.
 */
public class MissingUserDataException extends ModelException {
	private static final long serialVersionUID = 1L;

	public MissingUserDataException (String key) {
        super("Missing user data: " + key);
    }
    
	public MissingUserDataException (String key, Throwable throwable) {
        super("Missing user data: " + key , throwable);
    }
}
