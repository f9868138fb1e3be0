/*
 * Adapts the system AccountManager to the HtcAccountManager API for the authenticator's own
 * account type. The constructor gets one AccountManager from the context, and every account,
 * password, user-data and token method forwards to it with the same arguments and returns its
 * result unchanged. The one addition, asyncInvalidateAuthToken, runs the synchronous
 * invalidateAuthToken inside a DataServiceFutureTask, so callers get a future and an optional
 * callback on the given handler.
 */
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * {@link HtcAccountManager} over the system {@link AccountManager}. Every call is passed on to
 * it unchanged.
 */
class SystemHtcAccountManager extends HtcAccountManager {

    private final AccountManager mAccountManager;

    SystemHtcAccountManager(Context context) {
        // The application context is preferred so the long-lived manager does not keep a caller's
        // Activity alive; the given context is used only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Fetched once here; every forwarding method below uses this same instance.
        mAccountManager = AccountManager.get(mContext);
    }

    @Override
    public String getType() {
        // Fixed type of the authenticator this manager serves, matching the type named by
        // HtcAccountManagerCreator.
        return "com.htc.cs";
    }

    @Override
    public Account[] getAccountsByType(String accountType) {
        return mAccountManager.getAccountsByType(accountType);
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        return mAccountManager.addAccountExplicitly(account, password, userdata);
    }

    @Override
    public void clearPassword(Account account) {
        mAccountManager.clearPassword(account);
    }

    /**
     * The three-argument removeAccount is deprecated on newer Android versions; the suppression
     * keeps the plain forward without warnings.
     */
    @SuppressWarnings("deprecation")
    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account account,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return mAccountManager.removeAccount(account, callback, handler);
    }

    @Override
    public String getPassword(Account account) {
        return mAccountManager.getPassword(account);
    }

    @Override
    public String getUserData(Account account, String key) {
        return mAccountManager.getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        mAccountManager.setUserData(account, key, value);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        // With this overload the system only posts a notification when user interaction is needed,
        // if notifyAuthFailure is true.
        return mAccountManager.getAuthToken(account, authTokenType, options, notifyAuthFailure,
                callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        // With this overload the system can start the authenticator's sign-in activity from the
        // given activity.
        return mAccountManager.getAuthToken(account, authTokenType, options, activity, callback,
                handler);
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        return mAccountManager.peekAuthToken(account, authTokenType);
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        mAccountManager.setAuthToken(account, authTokenType, authToken);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        mAccountManager.invalidateAuthToken(accountType, authToken);
    }

    /**
     * Runs {@link #invalidateAuthToken(String, String)} on a background thread.
     */
    @Override
    public DataServiceFuture<Void> asyncInvalidateAuthToken(final String accountType,
            final String authToken, DataServiceFuture.DataServiceCallback<Void> callback,
            Handler handler) {
        return DataServiceFutureTask.start(new Callable<Void>() {
            @Override
            public Void call() {
                // Goes through this class's own method, so the background work is the same call as
                // the synchronous path.
                invalidateAuthToken(accountType, authToken);
                // A Void callable must return null; failures reach the future as the exception
                // thrown by the invalidate call.
                return null;
            }
        }, callback, handler);
    }
}
