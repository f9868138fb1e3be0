package com.htc.cs.identity.restservice;

import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.lib1.cs.httpclient.HttpException;

/**
 * The request matches existing accounts; the user has to confirm which one to use before the
 * request is sent again with confirmation.
 */
public class ConfirmRequiredException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final ConfirmAccountInfo mConfirmAccount;

    /**
     * @param statusCode HTTP status code.
     * @param confirmAccount The matching accounts, as sent by the server.
     * @param message Message of the server.
     */
    public ConfirmRequiredException(int statusCode, ConfirmAccountInfo confirmAccount,
            String message) {
        super(statusCode, message);
        mConfirmAccount = confirmAccount;
    }

    public ConfirmAccountInfo getConfirmAccount() {
        return mConfirmAccount;
    }
}
