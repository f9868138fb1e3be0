package com.htc.cs.identity.nativeaccount;

import android.text.TextUtils;

public class NativeAccountSubTypeGuesser {

    /**
     * Given a username, guess whether it is a phone number or an email.
     */
    public static NativeAccountSubType getGuessedTypeByUserName(final String userName) {
        return mightBeValidPhoneNumber(userName) ? NativeAccountSubType.SUB_TYPE_PHONE : NativeAccountSubType.SUB_TYPE_EMAIL;
    }

    public static boolean mightBeValidPhoneNumber(final String userName) {
        return !TextUtils.isEmpty(userName) && userName.trim().matches("^\\+?\\d+$");
    }
}
