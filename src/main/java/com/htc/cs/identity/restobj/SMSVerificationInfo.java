/*
 * Gson-mapped result of requesting an SMS verification code, holding the code id, identity id,
 * expiry, send flag, a jwt_token and expire_interval; isValid requires non-empty id and identityId
 * and expiresIn above 0.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class SMSVerificationInfo extends RestObject {

    private static final long serialVersionUID = 6686909158957593836L;
    @SerializedName("isReallySend")
    public boolean isReallySend;
    @SerializedName("id")
    public String id;
    @SerializedName("expiresIn")
    public long expiresIn;
    @SerializedName("identityId")
    public String identityId;
    @SerializedName("jwt_token")
    public String jwt_token;
    @SerializedName("expire_interval")
    public long expire_interval;

    @Override
    public boolean isValid() {
        // jwt_token and expire_interval are not checked, and a missing "expiresIn" key leaves 0,
        // which fails even when expire_interval is set.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(identityId) && expiresIn > 0;
    }
}
