package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * An OAuth2 error answer of the account server (see {@link OAuth2ErrorStreamReader}).
 */
public class OAuth2RestServiceException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final String mError;

    /**
     * @param statusCode HTTP status code.
     * @param error The {@code "error"} value of the answer.
     * @param description The {@code "error_description"} value of the answer, may be {@code null}.
     */
    public OAuth2RestServiceException(int statusCode, String error, String description) {
        super(statusCode, description != null ? error + ": " + description : error);
        mError = error;
    }

    /**
     * @return The {@code "error"} value of the answer.
     */
    public String getError() {
        return mError;
    }

    /**
     * The auth key sent with the request is not valid (any more); error {@code "invalid_token"}.
     */
    public static class OAuth2InvalidAuthKeyException extends OAuth2RestServiceException {
        private static final long serialVersionUID = 1L;

        public OAuth2InvalidAuthKeyException(int statusCode, String description) {
            super(statusCode, OAuth2ErrorStreamReader.ERROR_INVALID_TOKEN, description);
        }
    }

    /**
     * The account has not verified its e-mail address yet; error {@code "unverified_user"}.
     */
    public static class OAuth2UnverifiedUserException extends OAuth2RestServiceException {
        private static final long serialVersionUID = 1L;

        public OAuth2UnverifiedUserException(int statusCode, String description) {
            super(statusCode, OAuth2ErrorStreamReader.ERROR_UNVERIFIED_USER, description);
        }
    }
}
