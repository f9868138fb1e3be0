/*
 * Gson-mapped result of sending a password-reset SMS code, holding the code id, identity id,
 * expiry, send flag and a reset token; isValid needs non-empty id and identityId and a positive
 * expiresIn.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class ForgotPasswordSMSVerificationInfo extends RestObject {

    private static final long serialVersionUID = 6686909158957593836L;
    @SerializedName("isReallySend")
    public boolean isReallySend;
    @SerializedName("id")
    public String id;
    @SerializedName("expiresIn")
    public long expiresIn;
    @SerializedName("identityId")
    public String identityId;
    @SerializedName("forgotPasswordToken")
    public String forgotPasswordToken;

    @Override
    public boolean isValid() {
        // forgotPasswordToken is not checked, so a response without it still passes; expiresIn of
        // 0, also the value when the key is missing, fails.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(identityId) && expiresIn > 0;
    }
}
