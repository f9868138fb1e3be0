package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Abstract account-manager API. Subclasses implement every account, password, userdata and token
 * operation. This class only adds final overloads that fill in the fixed account type
 * "com.htc.cs". Because those overloads are final, a subclass cannot change the type they use.
 * They do not consult getType(), so the string they pass stays the same whatever getType()
 * returns. Nothing here checks arguments; null handling, threading and callback dispatch are up to
 * the subclass.
 */
public abstract class HtcAccountManager {

    /**
     * Context for subclasses; this class neither assigns nor reads it, so a subclass has to set it
     * before relying on it.
     */
    protected Context mContext;

    /**
     * The type of the HTC Account.
     */
    public abstract String getType();

    /**
     * Gets the local account on this device.
     *
     * @return HTC account information.
     */
    public final Account[] getAccounts() {
        // Always queries the fixed type "com.htc.cs". The result is exactly what the subclass's
        // getAccountsByType returns for that type, including an empty array if it returns one.
        // Being final, this cannot be redirected to another type by overriding.
        return getAccountsByType("com.htc.cs");
    }

    /**
     * Gets the local accounts by the account type.
     *
     * @param accountType The type of the account we want to find on this device.
     *
     * @return The HTC account information.
     */
    public abstract Account[] getAccountsByType(String accountType);

    /**
     * Adds an account directly to the AccountManager. Normally used by sign up.
     *
     * @param account The HTC Account to add to the device.
     * @param password The plain type password for this account.
     * @param userdata userdata to add for the account
     * @return True if the account was successfully added, False if the account already exists, the accountType
     * is null, or another error occurs.
     */
    public abstract boolean addAccountExplicitly(Account account, String password, Bundle userdata);

    /**
     * Clears the password for this account.  This is used by web based login.
     *
     * @param account The account to remove the password for.
     */
    public abstract void clearPassword(Account account);

    /**
     * Removes the specified account (if it exists) from the AccountManager's set of accounts.
     * @param account The AccountManagers cached info for this account will be removed
     *            as well as the account is removed on the server
     * @param callback the AccountManagerCallback to notify with the response
     *            of whether or not the account was deleted.
     * @param handler the handler on which to invoke the callback, or null
     *            for the main thread
     * @return An AccountManagerFuture which resolves to a Boolean telling whether the account was removed.
     */
    public abstract AccountManagerFuture<Boolean> removeAccount(Account account,
            AccountManagerCallback<Boolean> callback, Handler handler);

    /**
     * Gets the password for the account. The password may be intentionally blanked out if the password is expired,
     * is incorrect, or if someone uses clearPassword(). This method is only meant to be implemented by
     * AbstractAccountAuthenticator-derived-class
     *
     * @param account The account to query for a password.
     * @return The encyrpted password for this account (note: only for HTC Authenticator)
     */
    public abstract String getPassword(Account account);

    /**
     * Lets a user get information from the Account's userdata.
     *
     * @param account The account we want to query the userdata information for
     * @param key The key to get the info for.
     * @return The value of the userdata entry.
     */
    public abstract String getUserData(Account account, String key);

    /**
     * Sets a specific piece of userdata for the account.
     *
     * @param account The account for which we want to change the userdata.
     * @param key The type of userdata.
     * @param value The value of the userdata, which can be null.
     */
    public abstract void setUserData(Account account, String key, String value);

    /**
     * Gets an authentication token. If the token exists in the cache, it will be returned immediately. Otherwise the
     * authenticator with getAuthToken() method runs to fetch the token.
     *
     * @param account The account for which we are getting the auth token.
     * @param authTokenType The type of auth token we want.
     * @param options Any authenticator specific data to pass along with the request.
     * @param notifyAuthFailure Whether to notify the user if the user needs to intervene for this key.
     * @param callback Used to call back to the caller with the authenticator's result Bundle.
     * @param handler The handler where the callback will be dispacthed on.
     * @return A future that will contain the authentication token.
     *
     */
    public abstract AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, final boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
            Handler handler);

    /**
     * Gets an authentication token. If the token exists in the cache, it will be returned immediately. Otherwise the
     * authenticator with getAuthToken() method runs to fetch the token. If there are no casche or need to be
     * reauthenticated, the activity intent is started.
     *
     * @param account The account for which we are getting the auth token.
     * @param authTokenType The type of auth token we want.
     * @param options Any authenticator specific data to pass along with the request.
     * @param activity The Activity context to use if the user wants to intervene for this key.
     * @param callback Used to call back to the caller with the authenticator's result Bundle.
     * @param handler The handler where the callback will be dispacthed on.
     * @return A future that will contain the authentication token.
     */
    public abstract AccountManagerFuture<Bundle> getAuthToken(final Account account,final  String authTokenType,
            final Bundle options, final Activity activity, final AccountManagerCallback<Bundle> callback,
            final Handler handler);

    /**
     * Looks up a previously issued authentication token.
     *
     * @param account The account for which we are getting the auth token.
     * @param authTokenType The type of auth token we want.
     * @return The authentication token associated with the account.
     */
    public abstract String peekAuthToken(final Account account, final String authTokenType);

    /**
     * Sets a previously issued authentication token.
     *
     * @param account The account for which we are setting the auth token.
     * @param authTokenType The type of auth token we want to set.
     * @param authToken The authentication token to set.
     */
    public abstract void setAuthToken(final Account account, final String authTokenType, final String authToken);

    /**
     * Invalidate an outdated authentication token.
     *
     * @param authToken The authentication token to invalidate.
     */
    public final void invalidateAuthToken(String authToken) {
        // Invalidation is keyed by type, not by account, so this drops the token under
        // "com.htc.cs" for whichever account holds it. A token cached under a different type is
        // not touched by this overload; use the two-argument form for that.
        invalidateAuthToken("com.htc.cs", authToken);
    }

    /**
     * Removes an authToken from the AccountManager's cache.
     *
     * @param accountType The account we want to invalidate authentication token for (Not account based).
     * @param authToken The authentication token to invalidate.
     */
    public abstract void invalidateAuthToken(String accountType, final String authToken);

    /**
     * Invalidate an outdated authentication token asynchronously.
     * @param authToken The authToken to be invalidated.
     * @param callback Callback interface to receive async result.
     * @param handler Handler to receive message.
     * @see {@link #invalidateAuthToken(String)}.
     */
    public final DataServiceFuture<Void> asyncInvalidateAuthToken(final String authToken,
            DataServiceFuture.DataServiceCallback<Void> callback, Handler handler) {
        // Asynchronous counterpart of the one-argument invalidate. The fixed type is supplied, and
        // callback and handler are forwarded unchanged, so the subclass decides when and on which
        // thread the callback runs. The returned future is the subclass's own.
        return asyncInvalidateAuthToken("com.htc.cs", authToken, callback, handler);
    }

    /**
     * Asynchronously removes an authToken from the AccountManager's cache.
     *
     * @param accountType The account we want to invalidate authentication token for (Not account based).
     * @param authToken The authToken to be invalidated.
     * @param callback Callback interface to receive async result.
     * @param handler Handler to receive message.
     * @see {@link #invalidateAuthToken(String, String)}.
     */
    public abstract DataServiceFuture<Void> asyncInvalidateAuthToken(String accountType, final String authToken,
            DataServiceFuture.DataServiceCallback<Void> callback, Handler handler);
}
