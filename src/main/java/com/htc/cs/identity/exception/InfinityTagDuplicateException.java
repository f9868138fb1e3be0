/*
 * Extends the account REST service exception to report a duplicate tag, keeping the HTTP status
 * code and service error code in the parent. Only the four-argument constructor with errString and
 * suggestion stores a suggestion string; the other three leave the field null, so getSuggestion
 * returns null unless that constructor was used.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;

public class InfinityTagDuplicateException extends HtcAccountRestServiceException {
    private String suggestion;

    public InfinityTagDuplicateException(int statusCode, HtcAccountServiceErrorCode errorCode) {
        super(statusCode, errorCode);
    }

    public InfinityTagDuplicateException(int statusCode, HtcAccountServiceErrorCode errorCode, String message) {
        super(statusCode, errorCode, message);
    }

    public InfinityTagDuplicateException(int statusCode, HtcAccountServiceErrorCode errorCode, String message,
            Throwable cause) {
        super(statusCode, errorCode, message, cause);
    }

    public InfinityTagDuplicateException(int statusCode, HtcAccountServiceErrorCode errCode,
            String errString, String suggestion) {
        super(statusCode, errCode, errString);
        this.suggestion = suggestion;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
