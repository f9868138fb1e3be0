/*
 * Signals that a code should be sent to a backup email address; the single constructor stores that
 * address, and getBackUpEmailAddress returns it to the catcher unchanged.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

public class NeedSendToBackUpEmailException extends ModelException {
	private static final long serialVersionUID = 3743155519353592199L;
	
	private String mBackUpEmailAddress = null;
	
	public NeedSendToBackUpEmailException(String emailAddress) {
        super("Send code to backup email address.");
        mBackUpEmailAddress = emailAddress;
    }
    
    public String getBackUpEmailAddress() {
    	return mBackUpEmailAddress;
    }

}
