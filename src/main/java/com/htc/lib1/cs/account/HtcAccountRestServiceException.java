package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * An error answer of the account server, carrying its {@link HtcAccountServiceErrorCode}.
 */
public class HtcAccountRestServiceException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final HtcAccountServiceErrorCode mErrorCode;

    public HtcAccountRestServiceException(int statusCode, HtcAccountServiceErrorCode errorCode) {
        super(statusCode);
        mErrorCode = errorCode;
    }

    public HtcAccountRestServiceException(int statusCode, HtcAccountServiceErrorCode errorCode,
            String message) {
        super(statusCode, message);
        mErrorCode = errorCode;
    }

    public HtcAccountRestServiceException(int statusCode, HtcAccountServiceErrorCode errorCode,
            String message, Throwable cause) {
        super(statusCode, message, cause);
        mErrorCode = errorCode;
    }

    /**
     * @return The error code sent by the server.
     */
    public HtcAccountServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * The auth key sent with the request has expired.
     */
    public static class TokenExpiredException extends HtcAccountRestServiceException {
        private static final long serialVersionUID = 1L;

        public TokenExpiredException(int statusCode, String message) {
            super(statusCode, HtcAccountServiceErrorCode.TokenExpired, message);
        }
    }

    /**
     * The account lives in another data center; its base URI is the message of the answer.
     */
    public static class WrongDataCenterException extends HtcAccountRestServiceException {
        private static final long serialVersionUID = 1L;

        private final String mDataCenterAddress;

        /**
         * @param statusCode HTTP status code.
         * @param dataCenterAddress Base URI of the data center that holds the account.
         */
        public WrongDataCenterException(int statusCode, String dataCenterAddress) {
            super(statusCode, HtcAccountServiceErrorCode.WrongDataCenter, dataCenterAddress);
            mDataCenterAddress = dataCenterAddress;
        }

        /**
         * @return Base URI of the data center to send the request to instead.
         */
        public String getDataCenterAddress() {
            return mDataCenterAddress;
        }
    }
}
