/*
 * Tells the caller that the user must sign in again, as a ModelException with a fixed message that
 * carries an Android Intent. The Intent is either passed in directly or, in the third constructor,
 * taken from the RecoverableAuthenticationFailureException, which also becomes the cause; a null
 * argument there throws NullPointerException.
 */
package com.htc.cs.identity.exception;

import android.content.Intent;

import com.htc.lib1.cs.account.RecoverableAuthenticationFailureException;
import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>ReSignInRequiredException</code>.
 */
public class ReSignInRequiredException extends ModelException {
	private static final long serialVersionUID = 1L;
	
	private Intent mIntent;

    public ReSignInRequiredException (Intent intent) {
        super("Re-signin required.");
        mIntent = intent;
    }
    
    public ReSignInRequiredException (Intent intent, Throwable throwable) {
        super("Re-signin required." , throwable);
        mIntent = intent;
    }
    
    public ReSignInRequiredException (RecoverableAuthenticationFailureException throwable) {
        super("Re-signin required." , throwable);
        mIntent = throwable.getIntent();
    }
    
    public Intent getIntent() {
    	return mIntent;
    }
}
