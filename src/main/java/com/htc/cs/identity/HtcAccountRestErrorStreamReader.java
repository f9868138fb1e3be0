/*
 * Converts an HTTP error response body into a typed exception for HttpConnection. The body is read
 * as a JSON object whose integer "code" and string "msg" pick the exception: wrong data center,
 * expired token and a confirm-required case get their own types, and other codes get a generic
 * service exception carrying the code. Read or parse failures become a plain HttpException with
 * the status code.
 */
package com.htc.cs.identity;

import com.google.gson.Gson;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HtcAccountRestErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

    /**
     * One reader per instance, reused for every error response.
     */
    private JSONObjectInputStreamReader mJSONReader = new JSONObjectInputStreamReader();

    @Override
    public HttpException readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream errorStream) {
        HttpException e;

        try {
            JSONObject jsonObj = mJSONReader.readFrom(statusCode, responseHeader, errorStream);
            // A missing or non-integer "code", or a missing "msg", throws JSONException and ends
            // in the generic HttpException below.
            HtcAccountServiceErrorCode errCode = HtcAccountServiceErrorCode.valueOf(jsonObj.getInt("code"));
            String errString = jsonObj.getString("msg");
            
            if (errCode == HtcAccountServiceErrorCode.WrongDataCenter) {
                e = new HtcAccountRestServiceException.WrongDataCenterException(statusCode, errString);
            } else if (errCode == HtcAccountServiceErrorCode.TokenExpired) {
                e = new HtcAccountRestServiceException.TokenExpiredException(statusCode, errString);
            } else if (errCode == HtcAccountServiceErrorCode.NeedChooseAndAssociated) {
                //deserialize jsonObj to ConfirmAccountInfo object
                Gson gson = new Gson();

                // The parsed object is turned back into text so Gson can bind it to
                // ConfirmAccountInfo.
                ConfirmAccountInfo multipleAccountsInfo = gson.fromJson(jsonObj.toString(), ConfirmAccountInfo.class);
                
                // associatedAccount falls back to associatedAccounts when the first is null.
                if (multipleAccountsInfo.associatedAccount == null) {
                    multipleAccountsInfo.associatedAccount = multipleAccountsInfo.associatedAccounts;
                }
                
                // When no account is given, the first associated account is chosen. Example: with
                // account null and associated accounts [A, B], account becomes A, and if A.email
                // is null it is set from A.emailAddress.
                if (multipleAccountsInfo.account == null) {
                    if (!multipleAccountsInfo.associatedAccount.isEmpty()) {
                        ConfirmAccountInfo.AccountInfo accountInfo = multipleAccountsInfo.associatedAccount.get(0);
                        multipleAccountsInfo.account = accountInfo;
                        if (multipleAccountsInfo.account.email == null) {
                            multipleAccountsInfo.account.email = accountInfo.emailAddress;
                        }
                    }
                }
                e = new ConfirmRequiredException(statusCode, multipleAccountsInfo, errString);
            } else {
                // Codes without a dedicated type keep the code in the exception, so callers can
                // still tell them apart.
                e = new HtcAccountRestServiceException(statusCode, errCode, errString);
            }
        } catch (JSONException jsonException) {
            // Both catch blocks keep the status code and the cause, and the method returns the
            // exception rather than throwing it.
            e = new HttpException(statusCode, jsonException.getMessage(), jsonException);
        } catch (IOException ioException) {
            e = new HttpException(statusCode, ioException.getMessage(), ioException);
        }

        return e;
    }
}
