/*
 * Request body for signing in by phone number, given as one plain string rather than split into
 * country code and number, plus an auth ticket, client id and scopes. isValid requires non-empty
 * authTicket, clientId and phoneNumber, and does not check scopes.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.List;

public class SigninWithPhoneNumberPayload extends RestObject {

    private static final long serialVersionUID = 1L;
    @SerializedName("clientId")
    public String clientId;
    @SerializedName("phoneNumber")
    public String phoneNumber;
    @SerializedName("scopes")
    public List<String> scopes;
    @SerializedName("authTicket")
    public String authTicket;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(authTicket) && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(phoneNumber);
    }
}
