/*
 * Request body for creating an account by phone number, laid out like the email sign-up body. Here
 * the account is identified by a nested PhoneNumber, with an optional backupEmail. Validation
 * chains from the outer isValid into AccountDetail.isValid, which requires a non-null phoneNumber,
 * a non-empty newPassword and a regionId. PhoneNumber.isValid is not called on that path.
 * PrivateSetting, Request and Profile are this class's own types, distinct from the email
 * payload's, and report valid only when empty.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.List;
import java.util.UUID;

public class SignupWithPhoneNumberPayload extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("clientId")
    public String clientId;
    @SerializedName("account")
    public AccountDetail account;
    @SerializedName("scopes")
    public List<String> scopes;
    @SerializedName("docIds")
    public List<Integer> docIds;
    @SerializedName("captchaImageKey")
    public String captchaImageKey;
    @SerializedName("captchaNonce")
    public String captchaNonce;
    @SerializedName("captchaResponse")
    public String captchaResponse;
    @SerializedName("captchaChallenge")
    public String captchaChallenge;
    /**
     * Boxed so they can stay null and, under Gson's default settings, be omitted from the request.
     */
    @SerializedName("confirm")
    public Boolean confirm;
    @SerializedName("dryRun")
    public Boolean dryRun;

    public static class AccountDetail extends RestObject {

        private static final long serialVersionUID = 1L;

        @SerializedName("phoneNumber")
        public PhoneNumber phoneNumber;
        /**
         * backupEmail and secondEmail are separate JSON keys, and isValid requires neither.
         */
        @SerializedName("backupEmail")
        public String backupEmail;
        /**
         * The Java name infinityTag is written under the JSON key "username".
         */
        @SerializedName("username")
        public String infinityTag;
        @SerializedName("displayName")
        public String displayName;
        @SerializedName("firstName")
        public String firstName;
        @SerializedName("lastName")
        public String lastName;
        @SerializedName("newPassword")
        public String newPassword;
        @SerializedName("gender")
        public String gender;
        @SerializedName("languageCode")
        public String languageCode;
        @SerializedName("birthday")
        public String birthday;
        /**
         * dayOfBirth and monthOfBirth are primitives, so they are always written, as 0 when unset.
         */
        @SerializedName("dayOfBirth")
        public int dayOfBirth;
        @SerializedName("monthOfBirth")
        public int monthOfBirth;
        /**
         * Gson writes a UUID as its standard hyphenated string; a null regionId makes
         * AccountDetail invalid.
         */
        @SerializedName("regionId")
        public UUID regionId;
        @SerializedName("secondEmail")
        public String secondEmail;
        @SerializedName("privacySettings")
        public PrivateSetting privacySettings;

        @Override
        public boolean isValid() {
            // phoneNumber is only null-checked, so newPassword "p", a set regionId and new
            // PhoneNumber() with both parts null together return true.
            return phoneNumber != null && !TextUtils.isEmpty(newPassword) && regionId != null;
        }

        /**
         * Nested inside AccountDetail, so it is referenced as AccountDetail.PhoneNumber and is a
         * different type from ForgotPasswordForPhoneNumberPayload.PhoneNumber despite matching
         * fields; its own isValid needs both parts non-empty.
         */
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
    }

    public static class PrivateSetting extends RestObject {
        private static final long serialVersionUID = 1L;

        /**
         * Qualified with the outer class name, so these resolve to this file's Request and
         * Profile, not the email payload's.
         */
        @SerializedName("request")
        public SignupWithPhoneNumberPayload.Request request;

        @SerializedName("profile")
        public SignupWithPhoneNumberPayload.Profile profile;

        @Override
        public boolean isValid() {
            // True only when both request and profile are null, so a PrivateSetting carrying any
            // choice reports invalid.
            return profile == null && request == null;
        }
    }

    public static class Request extends RestObject {
        private static final long serialVersionUID = 12L;

        @SerializedName("friend")
        public String friend;

        @SerializedName("watchParty")
        public String watchParty;

        /**
         * Request has only this two-argument constructor, unlike Profile, which also offers a
         * no-argument one.
         */
        public Request(String friend, String watchParty) {
            this.friend = friend;
            this.watchParty = watchParty;
        }

        @Override
        public boolean isValid() {
            // Both fields must be null or empty for true; for example new Request(null, "x") gives
            // false.
            return TextUtils.isEmpty(friend) && TextUtils.isEmpty(watchParty);
        }
    }

    public static class Profile extends RestObject {
        private static final long serialVersionUID = 1L;

        @SerializedName("firstName")
        public String firstName;

        @SerializedName("image")
        public String image;

        public Profile(String firstName, String image) {
            this.firstName = firstName;
            this.image = image;
        }

        /**
         * The no-argument constructor lets Gson build a Profile through its normal constructor
         * path when reading JSON.
         */
        public Profile() {
        }

        @Override
        public boolean isValid() {
            // True only when firstName and image are both null or empty.
            return TextUtils.isEmpty(firstName) && TextUtils.isEmpty(image);
        }
    }


    @Override
    public boolean isValid() {
        // The null check runs before account.isValid() is called, so a missing account returns
        // false instead of throwing NullPointerException; an empty scopes list still passes.
        return account != null && account.isValid() && !TextUtils.isEmpty(clientId) && scopes != null;
    }
}
