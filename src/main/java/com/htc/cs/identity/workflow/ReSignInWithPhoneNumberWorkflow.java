/*
 * Signs in again with a phone number and hashed password, then either refreshes the current device
 * account's tokens or replaces that account, and returns an auth token for the caller. execute
 * picks a server URI from stored user data, falling back to the configured base URI, and calls
 * login to get an AuthenticationToken, which it wraps in a DeviceToken. It compares the token's
 * account ID with the stored one to choose between an in-place token update and removing and
 * re-adding the account under ACCOUNT_CHANGE_LOCK. It runs GrantAccessTokenWorkflow when a client
 * ID is given, and converts checked library failures into the exceptions execute declares.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.BroadcastUtils;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.HtcPhoneAuthenticatorHelper;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.AccountSuspendedException;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.AuthTicketUtils;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * A {@link Workflow} that resigns-in with phone number. <br>
 */
public class ReSignInWithPhoneNumberWorkflow implements Workflow<String> {

    /**
     * The phone number is the sign-in identifier, and execute also passes it to the account-name
     * lookup and to addAccount.
     */
    private String mPhoneNumber;
    private String mHashedPassword;
    private String mSourceService;
    
    private String mAppClientId;
    private String mAppId;
    private String mAppScopes;
    
    private Context mContext;

    /**
     * Created once in the constructor; execute uses it both to read stored user data and to
     * update, remove or add the account.
     */
    private HtcPhoneAuthenticatorHelper mAccntHelper;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Constructs an instance of {@link ReSignInWithPhoneNumberWorkflow}.
     * 
     * @param context
     *            A {@link Context} object.
     * @param sourceService
     *            The name of the service that starts this process.
     * @param hashedpassword
     *            A hashed password.
     * @param phoneNumber
     *            A phone number for authentication.
     * @param appClientId
     *            The ClientId
     * @param appId
     *            The PackageName of the host application.
     * @param appScope
     *            The request scope.
     * @throws IllegalArgumentException
     *             If <code>context</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *             If <code>hashedpassword</code> is <code>null</code> or empty.
     * @throws IllegalArgumentException
     *             If <code>Phone Number</code> is <code>null</code> or empty.
     */
    public ReSignInWithPhoneNumberWorkflow(Context context, String sourceService, String hashedpassword, String phoneNumber, String appClientId, String appId, String appScope) {
        
        // validation
        if (context == null) {
            // Only context, hashedpassword and phoneNumber are checked. sourceService and the
            // three app arguments may be null, and execute treats a null or empty client ID as a
            // request with no app grant.
            throw new IllegalArgumentException("'context' is null.");
        }
        else if (TextUtils.isEmpty(hashedpassword)) {
            throw new IllegalArgumentException("'hashedpassword' is null or empty.");
        }
        else if (TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("'phoneNumber' is null or empty.");
        }

        // initialization
        mContext = context;
        mAccntHelper = new HtcPhoneAuthenticatorHelper(context);
        mPhoneNumber = phoneNumber;
        mHashedPassword = hashedpassword;
        mSourceService = sourceService;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScope;

    }

    /**
     * The result can be null. If mAppClientId is empty, result is an empty Bundle, and if mAppId
     * is also not this package's name, no token is put in it, so getString returns null.
     */
    @Override
    public String execute() throws UnexpectedHttpException, UnexpectedIOException, UnexpectedNetworkException, AccountSuspendedException, InvalidCredentialsException,
            UnexpectedAccountException, UnexpectedExecutionException, NeedVerifyEmailException {

        mLogger.verbose();

        try {
            String serverUri, authKey, newRefreshToken;
            UUID oldAccntId;
            
            UserDataHelper helper = mAccntHelper.getUserDataHelper();
            
            // try get userdata
            try {
                
                // This URI is used only for the login call. After login it is replaced by the URI
                // that the DeviceToken returns.
                serverUri = helper.getServerUri();
                
            }
            catch (MissingUserDataException ex) {
                
                mLogger.warning(ex);
                // This fallback applies when no server URI is stored, so a login can still be sent
                // to the configured base URI.
                serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
                
            }
            
            // call signinwithphonenumber API
            DeviceToken dt = new DeviceToken(login(mPhoneNumber, mHashedPassword, serverUri));
          
            // check if we are updating an existing account
            // or replacing it completely
            oldAccntId = null;
            try {
              // If no ID is stored, oldAccntId stays null. Under the usual equals contract the
              // comparison below is then false, so execute takes the replace branch.
              oldAccntId = helper.getAccountId();
            }
            catch (MissingUserDataException ex) {
                mLogger.warning(ex);
            }

            // get new tokens
            authKey = dt.getAuthToken();
            newRefreshToken = dt.getRefreshToken();
            // This overwrites the pre-login URI, so the values stored below come from the server's
            // answer and not from the stored data.
            serverUri = dt.getServerUri();
            String profileServerUri = dt.getProfileServerUri();
            Set<String> scopes = dt.getTokenScopes();
            
            // if the old and new accountIds match
            // just update the token fields without
            // modifying anything else
            if (dt.getAccountId().equals(oldAccntId)) {
          
                // The account ID is unchanged, so only the tokens and a few user-data fields are
                // refreshed. The account name and the account itself are kept.
                mAccntHelper.updateRefreshToken(newRefreshToken);
                mAccntHelper.updateAuthKey(authKey, scopes);
                helper.setEmailVerificationStatus(dt.isEmailVerified());
                helper.setServerUri(serverUri);
                helper.setProfileServerUri(profileServerUri);
                helper.setCountryCode(dt.getCountryCode());
                
            }
            else {
        
                // re-lookup account name
                String name = AccountNameHelper.getInstance(mContext).getAccountName(profileServerUri, dt.getAuthToken(), mPhoneNumber, mPhoneNumber, mSourceService);
        
                // multi-threaded access to AbstractAccountAuthenticator must be synchronized
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
            
                    // Removal and re-adding happen under one lock so no other holder of
                    // ACCOUNT_CHANGE_LOCK can act between them.
                    mAccntHelper.removeAccount();
                    // The new account is built only from DeviceToken values and the phone number,
                    // so nothing stored on the removed account carries over.
                    mAccntHelper.addAccount(name,
                                            authKey,
                                            newRefreshToken,
                                            dt.getAccountId(),
                                            dt.isEmailVerified(),
                                            dt.getCountryCode(),
                                            serverUri,
                                            mPhoneNumber,
                                            false,
                                            scopes,
                                            profileServerUri);
                    
                    // notify application an account has changed
                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
            
                }
                
            }
            
            Bundle result;
            if (TextUtils.isEmpty(mAppClientId)) {
                result = new Bundle();
            } else {
                // The grant uses the new device auth token, so it must run after the account
                // update above.
                result = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScopes, dt.getAuthToken(), false, mSourceService).execute();
            }
            
            // When the requesting app is this package itself, the device auth token is put into
            // the bundle and replaces any token the grant returned.
            if(!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())) {
                result.putString(AccountManager.KEY_AUTHTOKEN, dt.getAuthToken());
            }
            
            return result.getString(AccountManager.KEY_AUTHTOKEN);
            
        }
        catch (HtcAccountRestServiceException ex) {
            
            // NeedVerifyAccount is reported as invalid credentials, the same as a wrong password.
            // Any error code not handled here becomes a generic HTTP failure.
            if (ex.getErrorCode() == HtcAccountServiceErrorCode.InvalidCredentials || ex.getErrorCode() == HtcAccountServiceErrorCode.NeedVerifyAccount) {
                throw new InvalidCredentialsException(ex);
            }
            else if (ex.getErrorCode() == HtcAccountServiceErrorCode.AccountSuspended) {
                throw new AccountSuspendedException(ex);
            }
            else {
                throw new UnexpectedHttpException(ex.toString(), ex);
            }
            
        }
        catch (HttpException ex) {
            throw new UnexpectedHttpException(ex.toString(), ex);
        }
        catch (IOException ex) {
            throw new UnexpectedIOException(ex.getMessage(), ex);
        }
        catch (ConnectionException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        }
        catch (ConnectivityException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        }
        catch (InterruptedException ex) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        }
        catch (HtcAccountNotExistsException ex) {
            throw new UnexpectedAccountException(ex.getMessage(), ex);
        }
        catch (InvalidRefreshTokenException ex) {
            // A rejected refresh token is reported to callers as invalid credentials.
            throw new InvalidCredentialsException(ex);
        }
        
    }

    /**
     * The auth ticket is derived from the hashed password and the current time in milliseconds. It
     * is built on every call, so each login sends a ticket for that moment.
     */
    private AuthenticationToken login(String phoneNumber, String wpHashedPassword, String serverUri) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException {
        
        long timestamp = System.currentTimeMillis();
        String authTicket = AuthTicketUtils.getAuthTicket(wpHashedPassword, timestamp);

        // The resource is bound to the URI chosen by execute, either the stored URI or the config
        // fallback, and to the calling service's name.
        AccountsV2Resource res = new AccountsV2Resource(mContext, serverUri, mSourceService);
        
        return res.signInWithPhoneNumber(phoneNumber,authTicket);
        
    }

}
