/*
 * Interrupts signup with a ModelException that carries the ConfirmAccountInfo needing
 * confirmation, retrievable through getConfirmAccount. Both constructors store the given object
 * without checking it and set the message to "Need verify captcha."
 */
package com.htc.cs.identity.exception;

import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>NeedSignupConfirmException</code>. Carries the account info to be confirmed during signup.
 */
public class NeedSignupConfirmException extends ModelException {
	private static final long serialVersionUID = 1L;
	
	private ConfirmAccountInfo mConfirmAccount;

	public NeedSignupConfirmException(ConfirmAccountInfo confirmAccount) {
        super("Need verify captcha.");
        mConfirmAccount = confirmAccount;
    }
    
    public NeedSignupConfirmException(ConfirmAccountInfo confirmAccount, Throwable throwable) {
        super("Need verify captcha." , throwable);
        mConfirmAccount = confirmAccount;
    }
    
    public ConfirmAccountInfo getConfirmAccount() {
    	return mConfirmAccount;
    }
}
