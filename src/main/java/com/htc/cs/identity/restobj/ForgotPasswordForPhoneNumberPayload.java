/*
 * Request body for a forgotten-password call identified by phone number, with optional email,
 * captcha answer, language, birthday and confirmation flag. Gson writes each field under the key
 * in its SerializedName annotation. The two nested types hold the phone number and the captcha
 * answer, each with its own isValid check. The outer isValid only requires phoneNumber to be set
 * and calls neither nested check.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class ForgotPasswordForPhoneNumberPayload extends RestObject {

    private static final long serialVersionUID = 1L;
    @SerializedName("phoneNumber")
    public PhoneNumber phoneNumber;
    @SerializedName("email")
    public String email;
    @SerializedName("captcha")
    public CaptchaDetail captcha;
    @SerializedName("languageCode")
    public String languageCode;
    @SerializedName("birthday")
    public String birthday;
    /**
     * Boxed Boolean so it can stay null and, under Gson's default settings, be left out of the
     * body rather than sent as false.
     */
    @SerializedName("confirm")
    public Boolean confirm;
    @SerializedName("captchaNonce")
    public String captchaNonce;

    /**
     * Captcha answer pair; valid only when both the image key and the user's response are
     * non-empty.
     */
    public static class CaptchaDetail extends RestObject{
        private static final long serialVersionUID = -6948856048424785155L;
        @SerializedName("captchaImageKey")
        public String captchaImageKey;
        @SerializedName("captchaResponse")
        public String captchaResponse;
        @Override
        public boolean isValid() {
            return !TextUtils.isEmpty(captchaImageKey) && !TextUtils.isEmpty(captchaResponse);
        }
    }

    public static class PhoneNumber extends RestObject {

        private static final long serialVersionUID = 6361059328197177968L;
        /**
         * The phone number
         */
        @SerializedName("number")
        public String number;
        /**
         * The CountryCode of Phone Number
         */
        @SerializedName("countryCode")
        public String countryCode;

        @Override
        public boolean isValid() {
            return !TextUtils.isEmpty(number) && !TextUtils.isEmpty(countryCode);
        }
    }

    @Override
    public boolean isValid() {
        // Only a null phoneNumber fails; a PhoneNumber with empty number and countryCode still
        // passes here.
        return phoneNumber != null;
    }
}
