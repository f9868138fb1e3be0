package com.htc.cs.identity.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Base class for activities started by the account authenticator. It takes the
 * {@link AccountAuthenticatorResponse} from the intent extra
 * {@link AccountManager#KEY_ACCOUNT_AUTHENTICATOR_RESPONSE} and, when the activity finishes,
 * answers it once: with the result set by {@link #setAccountAuthenticatorResult(Bundle)}, with
 * the error set by {@link #setAccountAuthenticatorException(int, String)}, or, when neither was
 * set, with {@link AccountManager#ERROR_CODE_CANCELED}.
 */
public class AccountAuthenticatorActivity extends Activity {
    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;
    private boolean mHasError;
    private int mErrorCode;
    private String mErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
        mLogger.debug("onCreate: response = ", mAccountAuthenticatorResponse);
    }

    /**
     * Sets the result handed to the authenticator response when the activity finishes. It
     * replaces an error set before.
     *
     * @param result The result bundle, e.g. with the account name and type.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
        mHasError = false;
    }

    /**
     * Sets the error handed to the authenticator response when the activity finishes. It
     * replaces a result set before.
     *
     * @param code    Error code, e.g. {@link AccountManager#ERROR_CODE_CANCELED}.
     * @param message Error message.
     */
    public final void setAccountAuthenticatorException(int code, String message) {
        mResultBundle = null;
        mHasError = true;
        mErrorCode = code;
        mErrorMessage = message;
    }

    /**
     * @return The response passed in the intent, or {@code null} if the activity was not started
     *         through the account authenticator or has already answered it.
     */
    public AccountAuthenticatorResponse getAuthenticatorResponse() {
        return mAccountAuthenticatorResponse;
    }

    /**
     * Answers the authenticator response, if there is one, then finishes.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mLogger.debug("Answer the authenticator response with the result.");
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else if (mHasError) {
                mLogger.debug("Answer the authenticator response with error ", mErrorCode, ": ",
                        mErrorMessage);
                mAccountAuthenticatorResponse.onError(mErrorCode, mErrorMessage);
            } else {
                mLogger.debug("Answer the authenticator response with canceled.");
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
