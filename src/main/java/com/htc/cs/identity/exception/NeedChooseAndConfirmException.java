package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>NeedChooseAndConfirmException</code>: the user has to choose where the code goes (the
 * phone number or the backup email address) and confirm the request again with the captcha nonce.
 */
public class NeedChooseAndConfirmException extends ModelException {
    private static final long serialVersionUID = 1L;

    /**
     * Stored as passed, possibly null. The phone number parts are not kept: the caller that
     * handles this exception still has the number it asked for.
     */
    private String mBackUpEmailAddress;
    private String mCaptchaNonce;

    public NeedChooseAndConfirmException(String countryCode, String nationalNumber,
            String backUpEmailAddress, String captchaNonce) {
        super("Choose where to send the code and confirm.");
        mBackUpEmailAddress = backUpEmailAddress;
        mCaptchaNonce = captchaNonce;
    }

    public String getBackUpEmailAddress() {
        return mBackUpEmailAddress;
    }

    public String getCaptchaNonce() {
        return mCaptchaNonce;
    }
}
