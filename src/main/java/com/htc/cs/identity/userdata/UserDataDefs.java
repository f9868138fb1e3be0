package com.htc.cs.identity.userdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user-data keys the app stores on its account. {@link UserDataHelper#rebuildKeySet()} keeps
 * exactly these keys (those that have a value) when it rebuilds the "keySet" entry.
 */
public class UserDataDefs {

    /**
     * Every key written through {@link UserDataHelper#setUserData(String, String)}; "keySet"
     * itself is not one of them.
     */
    public static final List<String> AVAILABLE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "accountId",
            "accountSubType",
            "authTimestamp",
            "authTokenScopes",
            "autoBackup",
            "countryCode",
            "dataUsageConsents",
            "facebookUid",
            "googlePlusUid",
            "htcNativeAccountSubType",
            "isEmailVerified",
            "profileServerUri",
            "qqToken",
            "qqUid",
            "regionId",
            "serverUri",
            "signInTag",
            "sinaName",
            "sinaToken",
            "sinaUid",
            "socialAccountName",
            "virtualAccountSubType",
            "virtualAccountToken",
            "virtualAccountUid"));
}
