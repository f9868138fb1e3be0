/*
 * HttpException subtype that ProfileErrorStreamReader returns for error codes listed in
 * ProfileErrorCode; it only forwards to the parent constructors.
 */
package com.htc.cs.identity.restservice;

import com.htc.lib1.cs.httpclient.HttpException;

public class ProfileException extends HttpException {

    public ProfileException(int statusCode) {
        super(statusCode);
    }

    public ProfileException(int statusCode, String message) {
        super(statusCode, message);
    }

    public ProfileException(int statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

}
