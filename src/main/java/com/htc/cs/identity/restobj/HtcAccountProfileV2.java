/*
 * Gson-mapped account profile with identity, name, birth, region, language, contact, picture and
 * email-consent fields. Several Java names differ from their JSON keys: accountId reads "id" and
 * emailAddress reads "contactEmailAddress". Code should use the Java names, while the wire format
 * uses the keys. Phones, second emails and addresses are typed as Object, so Gson fills them with
 * its generic maps, lists, strings and numbers rather than typed objects. isValid only requires a
 * non-empty account id.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.net.URL;
import java.util.List;

public class HtcAccountProfileV2 extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public String accountId;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("dateOfBirth")
    public String dateOfBirth;
    @SerializedName("gender")
    public String gender;
    @SerializedName("countryCode")
    public String countryCode;
    @SerializedName("isVerified")
    public boolean isVerified;
    @SerializedName("accountEmail")
    public String accountEmail;
    @SerializedName("accountProvider")
    public String accountProvider;
    @SerializedName("customProfilePicture")
    public CustomProfilePictureForUpdate customProfilePicture;
    /**
     * The JSON key here is written as "CustomProfilePictureForGet" with a capital C, unlike the
     * camel-case keys of the other fields.
     */
    @SerializedName("CustomProfilePictureForGet")
    public CustomProfilePictureForGet customProfilePictureForGet;
    @SerializedName("profilePicture")
    public ProfilePicture profilePicture;
    @SerializedName("socialProfilePicture")
    public ProfilePicture socialProfilePicture;
    @SerializedName("phones")
    public List<Object> phones;
    @SerializedName("secondEmails")
    public List<Object> secondEmails;
    @SerializedName("addresses")
    public List<Object> addresses;
    /**
     * createTime, yearOfBirth, income, profession and education are primitive ints, so a missing
     * key reads as 0 and cannot be told apart from a 0 the server sent.
     */
    @SerializedName("createTime")
    public int createTime;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("yearOfBirth")
    public int yearOfBirth;
    @SerializedName("birthday")
    public String birthday;
    @SerializedName("location")
    public String location;
    @SerializedName("interests")
    public List<Integer> interests;
    /**
     * Boxed Boolean so an absent value stays null instead of defaulting to false.
     */
    @SerializedName("allowCollectUserData")
    public Boolean allowCollectUserData;
    @SerializedName("languageList")
    public List<Integer> languageList;
    @SerializedName("languageCode")
    public String languageCode;
    @SerializedName("income")
    public int income;
    @SerializedName("profession")
    public int profession;
    @SerializedName("education")
    public int education;
    @SerializedName("currencyCode")
    public String currencyCode;
    @SerializedName("contactEmailAddress")
    public String emailAddress;
    @SerializedName("defaultOptIn")
    public String defaultOptIn;
    @SerializedName("regionId")
    public String regionId;
    @SerializedName("sendEmailAboutViveProducts")
    public boolean sendEmailAboutViveProducts;
    @SerializedName("sendEmailAboutOtherProducts")
    public boolean sendEmailAboutOtherProducts;

    /**
     * Empty classes: Gson skips every JSON property inside these objects, so they only record
     * whether the object was present (non-null) or absent.
     */
    public static class CustomProfilePictureForUpdate{
    }

    public static class CustomProfilePictureForGet{
    }
    /**
     * Gson's built-in URL adapter builds imageHref from the JSON string.
     */
    public static class ProfilePicture {
        @SerializedName("imageHref")
        public URL imageHref;
    }

    @Override
    public boolean isValid() {
        // Only the account id is required; every other profile field may be missing.
        return !TextUtils.isEmpty(accountId);
    }
}
