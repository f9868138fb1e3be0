package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the error answer of the OAuth2 token endpoints, a JSON object
 * <pre>{"error": "invalid_token", "error_description": "The auth key has expired."}</pre>
 * {@code "invalid_token"} (the auth key is not valid) gives an
 * {@link OAuth2RestServiceException.OAuth2InvalidAuthKeyException}, {@code "unverified_user"}
 * (the account's e-mail address is not verified) an
 * {@link OAuth2RestServiceException.OAuth2UnverifiedUserException}, any other error (e.g.
 * {@code "invalid_grant"} for a rejected refresh token, {@code "invalid_client"}) an
 * {@link OAuth2RestServiceException}. A body without {@code "error"} gives a plain
 * {@link HttpException}. The exception is returned, not thrown.
 */
public class OAuth2ErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

    /** Error of an auth key that is not valid. */
    public static final String ERROR_INVALID_TOKEN = "invalid_token";

    /** Error of an account whose e-mail address is not verified. */
    public static final String ERROR_UNVERIFIED_USER = "unverified_user";

    private JSONObjectInputStreamReader mJSONReader = new JSONObjectInputStreamReader();

    @Override
    public HttpException readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream errorStream) {
        try {
            JSONObject jsonObj = mJSONReader.readFrom(statusCode, responseHeader, errorStream);
            String error = jsonObj.getString("error");
            String description = jsonObj.optString("error_description", null);
            if (ERROR_INVALID_TOKEN.equals(error)) {
                return new OAuth2RestServiceException.OAuth2InvalidAuthKeyException(statusCode, description);
            } else if (ERROR_UNVERIFIED_USER.equals(error)) {
                return new OAuth2RestServiceException.OAuth2UnverifiedUserException(statusCode, description);
            }
            return new OAuth2RestServiceException(statusCode, error, description);
        } catch (JSONException e) {
            return new HttpException(statusCode, e.getMessage(), e);
        } catch (IOException e) {
            return new HttpException(statusCode, e.getMessage(), e);
        }
    }
}
