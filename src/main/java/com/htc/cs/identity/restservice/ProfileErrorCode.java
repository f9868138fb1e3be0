package com.htc.cs.identity.restservice;

import android.util.SparseArray;

import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

public enum ProfileErrorCode {
    /** This should be used for unrecognized error codes. */
    UnknownErrorCode(-1),

    AccountNotFound(1001001),
    AccountIsUnverified(1001002),
    AccountIdNotMatchAuthKey(1001005),
    FieldsForbidden(1002001),
    BirthDayMonthNotUpdateSameTime(1003021),
    InvalidRequest(1140000),
    ServerError(1150000);

    /** Only created for {@link #valueOf(int) valueOf(int)} to use */
    private static final HtcLogger sLogger =
            new CommLoggerFactory(HtcAccountServiceErrorCode.class).create();

    /**
     * Maps each numeric code to its constant and is filled once in the static block. The constants
     * are declared in ascending code order, which suits SparseArray.append.
     */
    private static final SparseArray<ProfileErrorCode> sErrorCodeMap =
            new SparseArray<>();

    static {
        for (ProfileErrorCode ec : values()) {
            sErrorCodeMap.append(ec.mValue, ec);
        }
    }

    private int mValue;

    private ProfileErrorCode(final int value) {
        mValue = value;
    }

    /**
     * This changes the value on a shared enum constant, visible to every holder of that constant.
     */
    public void setValue(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @param code
     * @return A {@code ProfileErrorCode} instance representing the error code. If
     *      {@link #UnknownErrorCode UnknownErrorCode} is returned, the error code can be retrieved
     *      by calling {@link #getValue() getValue()}.
     */
    public static ProfileErrorCode valueOf(final int code) {
        ProfileErrorCode err = sErrorCodeMap.get(code);
        if (err == null) {
            sLogger.warning("Unknown service error code: ", code);
            err = UnknownErrorCode;
            // The code is stored on the single shared UnknownErrorCode constant, so getValue()
            // reports the most recent unknown code looked up. The map still holds that constant
            // under -1.
            err.setValue(code);
        }
        return err;
    }
}
