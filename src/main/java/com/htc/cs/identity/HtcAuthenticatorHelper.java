/*
 * Adds authenticator-side operations for the single stored account: creating it with its user data
 * and tokens, reading and renewing the "default" auth token and the "refreshToken" token, and
 * reading the stored password once. Every operation except creation looks up the account through
 * getAccount first and throws HtcAccountNotExistsException when none exists, while addAccount
 * requires that none exists yet. Tokens go through mAccntManager, and the other account details go
 * through UserDataHelper.
 */
package com.htc.cs.identity;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;
import com.htc.lib1.cs.account.HtcAccountHelper;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.RecoverableAuthenticationFailureException;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class HtcAuthenticatorHelper extends HtcAccountHelper {

    public HtcAuthenticatorHelper(Context context) {
        // The manager passed up is created in authenticator mode by HtcAccountManagerCreator.
        super(context, HtcAccountManagerCreator.get().createAsAuthenticator(context));
    }

    public UserDataHelper getUserDataHelper() throws HtcAccountNotExistsException {
        mLogger.verbose();
        // The returned helper is bound to the account found at call time.
        Account account = getAccount();
        if (account == null) throw new HtcAccountNotExistsException();
        return UserDataHelper.get(mContext, account);
    }

    /**
     * Add an HTC account into the AccountManager and setup auth token, refresh token etc. 
     */
    public Account addAccount(String accountName, String authToken, String refreshToken, 
            UUID accountId, boolean isEmailVerified, String countryCode, String serverUri, 
            String emailAddress, boolean autoBackup, Set<String> tokenScopes, String profileServerUri) throws IOException {
        mLogger.verbose();
        // Checked before anything is written, so a second call fails without touching the existing
        // account. refreshToken, countryCode and tokenScopes are not validated here.
        if (getAccount() != null) throw new IllegalStateException("Only one HTC Account is allowed to store.");

        if (TextUtils.isEmpty(accountName)) throw new IllegalArgumentException("'accountName' is null or empty.");
        if (TextUtils.isEmpty(authToken)) throw new IllegalArgumentException("'authKey' is null or empty.");
        if (TextUtils.isEmpty(serverUri)) throw new IllegalArgumentException("'serverUri' is null or empty.");
        if (TextUtils.isEmpty(emailAddress)) throw new IllegalArgumentException("'emailAddress' is null or empty.");
        if (accountId == null) throw new IllegalArgumentException("'accountId' is null.");

        Account account = new Account(accountName, "com.htc.cs");
        // The account is added with no password and no extras; all details are written afterwards
        // through UserDataHelper.
        mAccntManager.addAccountExplicitly(account, null, null);

        UserDataHelper.reset();
        UserDataHelper userData = UserDataHelper.get(mContext, account);
        userData.setUserData("accountId", accountId.toString());
        userData.setUserData("serverUri", serverUri);
        userData.setUserData("isEmailVerified", String.valueOf(isEmailVerified));
        // Use the current time as both the auth token timestamp and the sign-in timestamp.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The same string is stored as authTimestamp and as the sign-in timestamp, so both start
        // equal; updateAuthKey later moves only authTimestamp.
        userData.setUserData("authTimestamp", timeStamp);
        userData.setSignInTimestamp(timeStamp);
        userData.setUserData("accountSubType", 
                "com.htc.cs");
        userData.setUserData("autoBackup", String.valueOf(autoBackup));
        // Marks the sub-type as "email"; the phone subclass writes "phone" instead.
        userData.setHtcNativeAccountSubType("email");
        userData.setSocialAccountName(emailAddress);
        userData.setTokenScopes(tokenScopes);
        userData.setProfileServerUri(profileServerUri);
        
        mLogger.debugS("Adding account: ", account, ", userData: ", userData.getBundle());
        // "default" holds the auth token and "refreshToken" holds the refresh token;
        // getDefaultAuthToken and getRefreshToken read these same types.
        mAccntManager.setAuthToken(account, "default", authToken);
        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);
        AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);

        // Remember the added account name for AccountAddRemoveHandler.
        new SharedPrefsHelper(mContext, "account_prefs",
                "com.htc.cs.identity.receivers.handlers.AccountAddRemoveHandler")
                .putString("accountName", accountName);
        
        mLogger.debug("Account added.");
        
        return account;
    }
    
    public String getDefaultAuthToken() throws IOException, ReSignInRequiredException, 
                 OperationCanceledException, AuthenticatorException, HtcAccountNotExistsException {
        try {
            // A RecoverableAuthenticationFailureException becomes ReSignInRequiredException, while
            // other failures pass through unchanged.
            return getAuthToken("default");
        } catch (RecoverableAuthenticationFailureException ex) {
            throw new ReSignInRequiredException(ex);
        }
    }
    
    /**
        @return Null if not found.
        @throws HtcAccountNotExistsException */
    public String peekAuthKeyCache() throws HtcAccountNotExistsException {
        mLogger.verbose();
        // Only reads the cached "default" token.
        return peekAuthTokenCache("default");
    }
    
    /**
       @return Null if not found
       @throws HtcAccountNotExistsException */
    public String peekAuthTokenCache(String authTokenType) throws HtcAccountNotExistsException {
        mLogger.verbose();
        Account account = getAccount();
        if (account == null) throw new HtcAccountNotExistsException();

        // Reads only the cached value, so this returns null when no token of that type is stored.
        String token = mAccntManager.peekAuthToken(account, authTokenType);
        mLogger.verboseS("authTokenType=", authTokenType);

        return token;
    }
    
    /**
        @return Null if not found.
        @throws HtcAccountNotExistsException */
    public String getPasswordAndClear() throws HtcAccountNotExistsException {
        Account account = getAccount();
        if (account == null) throw new HtcAccountNotExistsException();

        // The password is cleared after it is read, so a second call finds none. Example: a first
        // call returns the stored value, and a later call returns whatever the manager gives for a
        // cleared password.
        String hashedPassword = mAccntManager.getPassword(account);

        if (!TextUtils.isEmpty(hashedPassword)) {
            mLogger.verboseS("Clearing stored password.");
            mAccntManager.clearPassword(account);
        }

        return hashedPassword;
    }

    public String getRefreshToken() throws InvalidRefreshTokenException, HtcAccountNotExistsException {
        String refreshToken = peekAuthTokenCache("refreshToken");
        // A null or empty cached token is reported as InvalidRefreshTokenException.
        if (TextUtils.isEmpty(refreshToken)) throw new InvalidRefreshTokenException();
        return refreshToken;
    }
    
    public void updateRefreshToken(String refreshToken) throws HtcAccountNotExistsException {
        mLogger.verbose();
        Account account = getAccount();
        if (account == null) throw new HtcAccountNotExistsException();
        
        mLogger.debugS("Updating refreshToken.");
        // The new value is stored without checking it.
        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);
    }
    
    public void updateAuthKey(String authKey, Set<String> tokenScopes) throws HtcAccountNotExistsException {
        mLogger.verbose();
        Account account = getAccount();
        if (account == null) throw new HtcAccountNotExistsException();

        // An empty key throws IllegalStateException here, not IllegalArgumentException as in
        // addAccount.
        if (TextUtils.isEmpty(authKey))
            throw new IllegalStateException("'authKey' is null or empty.");

        UserDataHelper userData = UserDataHelper.get(mContext, account);

        mLogger.debugS("Updating authToken of account: ", account);
        mAccntManager.setAuthToken(account, "default", authKey);
        // authTimestamp is refreshed on every update, while the sign-in timestamp keeps its value
        // from addAccount.
        userData.setUserData("authTimestamp", String.valueOf(System.currentTimeMillis()));
        userData.setTokenScopes(tokenScopes);

        // Sent last, after the token, timestamp and scopes are stored.
        BroadcastUtils.authTokenRenewed(mContext, "default");
    }
}
