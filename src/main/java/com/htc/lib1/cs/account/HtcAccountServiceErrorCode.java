package com.htc.lib1.cs.account;

import android.util.SparseArray;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Error codes of the account server. An error answer of the server is a JSON object whose
 * {@code "code"} holds one of the numbers below and {@code "msg"} a message, e.g.
 * <pre>{"code": 1001, "msg": "Invalid credentials."}</pre>
 * For {@link #WrongDataCenter} the message is the base URI of the data center that holds the
 * account.
 */
public enum HtcAccountServiceErrorCode {
    /** Used for codes this enum does not know. */
    UnknownErrorCode(-1),

    InvalidCredentials(1001),
    NeedVerifyAccount(1002),
    AccountSuspended(1003),
    TokenExpired(1004),
    MissingAuthkey(1005),
    InvalidRefreshToken(1006),
    WrongDataCenter(1007),
    ConfirmRequired(1008),
    NeedChooseAndAssociated(1009),

    EmailInUse(1101),
    PhoneNumberInUse(1102),
    PhoneNumberNotExist(1103),
    AccountIsAlreadyVerified(1104),

    NeedCaptcha(1201),
    BadCaptcha(1202),
    ChooseAndConfirm(1203),
    SendToBackUpEmail(1204),
    PleaseUseTrustDevice(1205),

    BadVerificationCode(1301),
    ExceedMaxRetry(1302),
    ExceedLifeTime(1303),
    ExceedResendTimes(1304),
    ResetTokenIsNotValid(1305),

    InvalidFacebookToken(1401),
    InvalidGoogleToken(1402),
    InvalidSocialToken(1403),

    InfinityTagDuplicateError(1003002),
    InfinityTagFormatError(1003003),
    InfinityTagErrorObjectionable(1003004),
    InfinityTagDuplicateError1(1504);

    private static final HtcLogger sLogger =
            new CommLoggerFactory(HtcAccountServiceErrorCode.class).create();

    /** Maps each numeric code to its constant. */
    private static final SparseArray<HtcAccountServiceErrorCode> sErrorCodeMap =
            new SparseArray<>();

    static {
        for (HtcAccountServiceErrorCode ec : values()) {
            sErrorCodeMap.put(ec.mValue, ec);
        }
    }

    private final int mValue;

    private HtcAccountServiceErrorCode(final int value) {
        mValue = value;
    }

    /**
     * @return The numeric code.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @param code Numeric code sent by the server.
     * @return The constant of the code, or {@link #UnknownErrorCode} if the code is unknown.
     */
    public static HtcAccountServiceErrorCode valueOf(final int code) {
        HtcAccountServiceErrorCode err = sErrorCodeMap.get(code);
        if (err == null) {
            sLogger.warning("Unknown service error code: ", code);
            err = UnknownErrorCode;
        }
        return err;
    }
}
