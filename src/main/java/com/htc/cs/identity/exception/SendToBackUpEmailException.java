package com.htc.cs.identity.exception;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * Forgot password by phone: the server sent the reset mail to the backup e-mail address instead
 * of a code to the phone.
 */
public class SendToBackUpEmailException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final String mBackUpEmailAddress;

    /**
     * @param statusCode HTTP status code.
     * @param backUpEmailAddress The address the mail went to.
     * @param message Message of the server.
     */
    public SendToBackUpEmailException(int statusCode, String backUpEmailAddress, String message) {
        super(statusCode, message);
        mBackUpEmailAddress = backUpEmailAddress;
    }

    public String getBackUpEmailAddress() {
        return mBackUpEmailAddress;
    }
}
