/*
 * Converts an error response from the profile service into an exception that is returned, never
 * thrown. The body is parsed as JSON and its "code" and "message" are read. A code known to
 * ProfileErrorCode becomes a ProfileException. Otherwise, MissingAuthkey and TokenExpired become
 * TokenExpiredException, and anything else is handed to HtcAccountRestErrorStreamReader.
 */
package com.htc.cs.identity.restservice;

import com.htc.cs.identity.HtcAccountRestErrorStreamReader;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileErrorStreamReader implements HttpConnection.HttpErrorStreamReader {
    private JSONObjectInputStreamReader mJSONReader = new JSONObjectInputStreamReader();
    
    @Override
    public HttpException readFrom(int statusCode,
            Map<String, List<String>> responseHeader,
            BufferedInputStream estream) {
        HttpException e;
        try {
            JSONObject jsonObj = mJSONReader.readFrom(statusCode, responseHeader, estream);
            // ProfileErrorCode.valueOf returns UnknownErrorCode for codes missing from its table;
            // for example, 1001001 maps to AccountNotFound and gives a ProfileException.
            ProfileErrorCode profileErrCode = ProfileErrorCode.valueOf(jsonObj.getInt("code"));
            String errString = jsonObj.getString("message");
            HtcAccountServiceErrorCode errCode = HtcAccountServiceErrorCode.valueOf(jsonObj.getInt("code"));
            if(profileErrCode.equals(ProfileErrorCode.UnknownErrorCode)){
                switch (errCode) {
                case MissingAuthkey:
                case TokenExpired:
                    e = new HtcAccountRestServiceException.TokenExpiredException(statusCode, errString);
                    break;
                default:
                    // The error stream has already been read, so the parsed JSON is serialized
                    // again and wrapped as UTF-8 bytes for the delegate reader.
                    e = new HtcAccountRestErrorStreamReader().readFrom(statusCode, responseHeader,
                            new BufferedInputStream(new ByteArrayInputStream(jsonObj.toString().getBytes("UTF-8"))));
                    break;
                }
            }else
                e = new ProfileException(statusCode, errString);

        } catch (JSONException | IOException ex) {
            // A body that is not JSON, or lacks "code" or "message", still gives an HttpException
            // that carries the status code.
            e = new HttpException(statusCode, ex.getMessage(), ex);
        }
        return e;   
    }

}
