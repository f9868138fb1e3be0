package com.htc.cs.identity.restservice;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.htc.cs.identity.exception.ChooseAndConfirmException;
import com.htc.cs.identity.exception.InfinityTagDuplicateException;
import com.htc.cs.identity.exception.SendToBackUpEmailException;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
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

/**
 * Turns an error answer of the identity servers into a typed HttpException, which it returns. The
 * body is a JSON object with the numeric {@code "code"} of {@link HtcAccountServiceErrorCode}, a
 * message {@code "msg"} and, for some codes, more keys:
 * <table>
 * <tr><th>code</th><th>more keys</th><th>exception</th></tr>
 * <tr><td>WrongDataCenter</td><td>— ({@code "msg"} is the base URI of the account's data
 * center)</td><td>{@link HtcAccountRestServiceException.WrongDataCenterException}</td></tr>
 * <tr><td>TokenExpired</td><td>—</td>
 * <td>{@link HtcAccountRestServiceException.TokenExpiredException}</td></tr>
 * <tr><td>BadCaptcha</td><td>{@code "captchaImageKey"}, {@code "captchaImageUrl"} (the new
 * captcha)</td><td>{@link BadCaptchaException}</td></tr>
 * <tr><td>ConfirmRequired, NeedChooseAndAssociated</td><td>{@code "account"},
 * {@code "associatedAccount"} or {@code "associatedAccounts"} (objects with {@code "email"} or
 * {@code "emailAddress"} and {@code "provider"}), {@code "captchaNonce"}: the whole body is read
 * as {@link ConfirmAccountInfo}</td><td>{@link ConfirmRequiredException}</td></tr>
 * <tr><td>ChooseAndConfirm</td><td>{@code "countryCode"}, {@code "nationalNumber"},
 * {@code "backUpEmailAddress"}, {@code "captchaNonce"}</td>
 * <td>{@link ChooseAndConfirmException}</td></tr>
 * <tr><td>SendToBackUpEmail</td><td>{@code "backUpEmailAddress"}</td>
 * <td>{@link SendToBackUpEmailException}</td></tr>
 * <tr><td>InfinityTagDuplicateError</td><td>{@code "suggestion"} (a free username)</td>
 * <td>{@link InfinityTagDuplicateException}</td></tr>
 * <tr><td>any other</td><td>—</td><td>{@link HtcAccountRestServiceException}</td></tr>
 * </table>
 * Example: <pre>{"code": 1202, "msg": "Bad captcha.", "captchaImageKey": "k2",
 * "captchaImageUrl": "https://captcha.example/k2.png"}</pre>
 * A body that is not such an object gives a plain {@link HttpException} with the status code.
 */
public class IdentityErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

    private JSONObjectInputStreamReader mJSONReader = new JSONObjectInputStreamReader();

    @Override
    public HttpException readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream errorStream) {
        try {
            JSONObject jsonObj = mJSONReader.readFrom(statusCode, responseHeader, errorStream);
            HtcAccountServiceErrorCode errCode = HtcAccountServiceErrorCode.valueOf(jsonObj.getInt("code"));
            String errString = jsonObj.optString("msg", null);

            switch (errCode) {
            case WrongDataCenter:
                return new HtcAccountRestServiceException.WrongDataCenterException(statusCode, errString);
            case TokenExpired:
                return new HtcAccountRestServiceException.TokenExpiredException(statusCode, errString);
            case BadCaptcha:
                return new BadCaptchaException(statusCode, jsonObj.optString("captchaImageKey", null),
                        jsonObj.optString("captchaImageUrl", null), errString);
            case ConfirmRequired:
            case NeedChooseAndAssociated:
                return new ConfirmRequiredException(statusCode, readConfirmAccountInfo(jsonObj), errString);
            case ChooseAndConfirm:
                return new ChooseAndConfirmException(statusCode, jsonObj.optString("countryCode", null),
                        jsonObj.optString("nationalNumber", null),
                        jsonObj.optString("backUpEmailAddress", null),
                        jsonObj.optString("captchaNonce", null), errString);
            case SendToBackUpEmail:
                return new SendToBackUpEmailException(statusCode,
                        jsonObj.optString("backUpEmailAddress", null), errString);
            case InfinityTagDuplicateError:
                return new InfinityTagDuplicateException(statusCode, errCode, errString,
                        jsonObj.optString("suggestion", null));
            default:
                return new HtcAccountRestServiceException(statusCode, errCode, errString);
            }
        } catch (JSONException | JsonParseException | IOException e) {
            return new HttpException(statusCode, e.getMessage(), e);
        }
    }

    /**
     * Reads the whole body as ConfirmAccountInfo. "associatedAccounts" is copied to
     * associatedAccount when that is absent, and the first associated account becomes the
     * account when none is given, with its "emailAddress" as email if it has no "email".
     */
    private static ConfirmAccountInfo readConfirmAccountInfo(JSONObject jsonObj) {
        ConfirmAccountInfo info = new Gson().fromJson(jsonObj.toString(), ConfirmAccountInfo.class);
        if (info.associatedAccount == null) {
            info.associatedAccount = info.associatedAccounts;
        }
        if (info.account == null && info.associatedAccount != null
                && !info.associatedAccount.isEmpty()) {
            info.account = info.associatedAccount.get(0);
            if (info.account.email == null) {
                info.account.email = info.account.emailAddress;
            }
        }
        return info;
    }
}
