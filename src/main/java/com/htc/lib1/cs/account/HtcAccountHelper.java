package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;

/**
 * Helper for the single HTC account (type "com.htc.cs") of the device: lookup, name, auth tokens
 * and removal, all through an {@link HtcAccountManager}.
 */
public class HtcAccountHelper {

    protected HtcLogger mLogger = new CommLoggerFactory(this).create();
    protected Context mContext;
    protected HtcAccountManager mAccntManager;

    /**
     * Creates a helper over the authenticator's account manager.
     *
     * @param context Must not be {@code null}.
     */
    public HtcAccountHelper(Context context) {
        this(context, HtcAccountManagerCreator.get().createAsAuthenticator(context));
    }

    /**
     * @param context Must not be {@code null}.
     * @param accountManager Must not be {@code null}.
     */
    public HtcAccountHelper(Context context, HtcAccountManager accountManager) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (accountManager == null) {
            throw new IllegalArgumentException("'accountManager' is null.");
        }
        mContext = context;
        mAccntManager = accountManager;
    }

    /**
     * @return The HTC account, or {@code null} if there is none.
     */
    public Account getAccount() {
        Account[] accounts = mAccntManager.getAccounts();
        return (accounts != null && accounts.length > 0) ? accounts[0] : null;
    }

    /**
     * @return True if the HTC account exists.
     */
    public boolean accountExists() {
        return getAccount() != null;
    }

    /**
     * @return The name of the HTC account.
     * @throws HtcAccountNotExistsException If there is no HTC account.
     */
    public String getName() throws HtcAccountNotExistsException {
        return requireAccount().name;
    }

    /**
     * Gets an auth token of the HTC account: the cached one if present, else the one the
     * authenticator issues. Blocks; do not call on the main thread.
     *
     * @param authTokenType Type of the token.
     * @return The token.
     * @throws RecoverableAuthenticationFailureException If the user must sign in again; the
     *             exception holds the intent of the sign-in activity.
     * @throws HtcAccountNotExistsException If there is no HTC account.
     */
    public String getAuthToken(String authTokenType) throws IOException, OperationCanceledException,
            AuthenticatorException, HtcAccountNotExistsException,
            RecoverableAuthenticationFailureException {
        mLogger.verbose("authTokenType=", authTokenType);
        Account account = requireAccount();
        Bundle result = mAccntManager.getAuthToken(account, authTokenType, null, false, null, null)
                .getResult();
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new RecoverableAuthenticationFailureException(intent);
        }
        throw new AuthenticatorException("No auth token of type '" + authTokenType + "': "
                + result.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    /**
     * Stores an auth token in the HTC account.
     *
     * @param authTokenType Type of the token.
     * @param authToken The token.
     * @throws HtcAccountNotExistsException If there is no HTC account.
     */
    public void setAuthToken(String authTokenType, String authToken)
            throws HtcAccountNotExistsException {
        mLogger.verbose("authTokenType=", authTokenType);
        mAccntManager.setAuthToken(requireAccount(), authTokenType, authToken);
    }

    /**
     * Drops an auth token of type "com.htc.cs" from the cache, so the next
     * {@link #getAuthToken(String)} asks the authenticator for a new one.
     *
     * @param authToken The token to drop.
     */
    public void invalidateAuthToken(String authToken) {
        mLogger.verbose();
        mAccntManager.invalidateAuthToken(authToken);
    }

    /**
     * Removes the HTC account, if any, and waits until it is gone. Blocks; do not call on the main
     * thread.
     *
     * @throws IOException If the removal fails or is canceled.
     */
    public void removeAccount() throws IOException {
        mLogger.verbose();
        Account account = getAccount();
        if (account == null) {
            mLogger.debug("No account to remove.");
            return;
        }
        try {
            if (!mAccntManager.removeAccount(account, null, null).getResult()) {
                throw new IOException("The account was not removed.");
            }
        } catch (OperationCanceledException e) {
            throw new IOException(e.getMessage(), e);
        } catch (AuthenticatorException e) {
            throw new IOException(e.getMessage(), e);
        }
        mLogger.debug("Account removed.");
    }

    private Account requireAccount() throws HtcAccountNotExistsException {
        Account account = getAccount();
        if (account == null) {
            throw new HtcAccountNotExistsException();
        }
        return account;
    }
}
