/*
 * Request body for sending an SMS verification code, carrying dialing code, full number, language,
 * flow name, a jwt_token and an expiry interval. isValid returns false for every instance,
 * whatever the fields hold.
 */
package com.htc.cs.identity.restobj;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class SendSMSVerifyCodeInfo extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("dialing_code")
    public String dialing_code;
    @SerializedName("full_number")
    public String full_number;
    @SerializedName("language_code")
    public String language_code;
    @SerializedName("flow")
    public String flow;
    @SerializedName("jwt_token")
    public String jwt_token;
    /**
     * A primitive int is always written to JSON, as 0 when never set.
     */
    @SerializedName("expire_interval")
    public int expire_interval;

    @Override
    public boolean isValid() {
        return false;
    }


}
