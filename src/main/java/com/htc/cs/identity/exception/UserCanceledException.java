/*
 * Reports that the user canceled an operation; the operation name is appended to the fixed prefix,
 * so "signin" yields "User canceled operation: signin".
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>UserCanceledException</code>.
 */
public class UserCanceledException extends ModelException {

    public UserCanceledException (String operation) {
        super("User canceled operation: " + operation);
    }

    public UserCanceledException (String operation , Throwable throwable) {
        super("User canceled operation: " + operation, throwable);
    }
}
