package com.htc.cs.identity.exception;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * Forgot password by phone: the user has to choose where the code goes (the phone number or the
 * backup e-mail address) and send the request again with the captcha nonce.
 */
public class ChooseAndConfirmException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final String mCountryCode;
    private final String mNationalNumber;
    private final String mBackUpEmailAddress;
    private final String mCaptchaNonce;

    /**
     * @param statusCode HTTP status code.
     * @param countryCode Country calling code of the phone number.
     * @param nationalNumber National part of the phone number.
     * @param backUpEmailAddress Backup e-mail address of the account.
     * @param captchaNonce Nonce to send with the confirmed request.
     * @param message Message of the server.
     */
    public ChooseAndConfirmException(int statusCode, String countryCode, String nationalNumber,
            String backUpEmailAddress, String captchaNonce, String message) {
        super(statusCode, message);
        mCountryCode = countryCode;
        mNationalNumber = nationalNumber;
        mBackUpEmailAddress = backUpEmailAddress;
        mCaptchaNonce = captchaNonce;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getNationalNumber() {
        return mNationalNumber;
    }

    public String getBackUpEmailAddress() {
        return mBackUpEmailAddress;
    }

    public String getCaptchaNonce() {
        return mCaptchaNonce;
    }
}
