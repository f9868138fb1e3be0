/*
 * Serves account-authenticator requests for this app. It builds the intent that starts the
 * add-account flow, resolves auth tokens, and answers the credential operations it does not
 * support with error bundles. getAuthToken first asks the registered social token handlers. It
 * then looks up a cached access token, and on a miss either refreshes the auth key or grants a new
 * access token through workflows, falling back to the registered handlers when the refresh token
 * is rejected. Failures are logged and turned into bundles carrying AccountManager error keys,
 * which ensureAuthenticatorResponse forwards to the response and turns into notifications.
 */
package com.htc.cs.identity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.emailverification.EmailVerifyUtils;
import com.htc.cs.identity.exception.CacheMissException;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.virtualaccount.AbstractVirtualAccountAuthenticationHandler;
import com.htc.cs.identity.workflow.GrantAccessTokenWorkflow;
import com.htc.cs.identity.workflow.RefreshAuthKeyWorkflow;
import com.htc.cs.identity.workflow.ScopeCheckWorkflow;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;

import java.util.ArrayList;
import java.util.List;

public class IdentityAuthenticatorHelper {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	/**
	 * Fallback token providers, asked in the order they were added; the first non-null bundle
	 * wins. getAuthToken uses them when the auth key lacks the identity scopes or when the refresh
	 * token is rejected.
	 */
	private List<AuthenticationHandler> mHandlers = new ArrayList<AuthenticationHandler>();
	/**
	 * Consulted before any other token lookup in getAuthToken; a non-null answer from one of them
	 * is returned as is.
	 */
	private List<AbstractVirtualAccountAuthenticationHandler> mSocialTokenHandlers = new ArrayList<AbstractVirtualAccountAuthenticationHandler>();
	private Context mContext;
	private ToastHandler mToastHandler;
	private HtcAuthenticatorHelper mHtcAuthenticatorHelper;
	private IntentNotificationHelper mNotificationHelper;
	
	/**
	 * Rejects a null context up front, since the helpers created here and the later token lookups
	 * all depend on it.
	 */
	public IdentityAuthenticatorHelper(Context context) {
		if (context == null)
			throw new IllegalArgumentException("'context' is null.");
		
		mContext = context;
		mHtcAuthenticatorHelper = new HtcAuthenticatorHelper(context);
		mToastHandler = new ToastHandler(context);
		mNotificationHelper = new IntentNotificationHelper(context, R.drawable.stat_notify_htc_direct);
	}
	
	public void addHandler(AuthenticationHandler handler) {
		mHandlers.add(handler);
	}
	
	public void addSocialTokenHandler(AbstractVirtualAccountAuthenticationHandler handler) {
		mSocialTokenHandlers.add(handler);
	}
	
	/**
	 * Moves the recognised add-account options out of the caller's bundle into a separate options
	 * bundle, then builds an explicit intent for this package's add-account screen. After a toast,
	 * it throws error code 4 when an account already exists, unless the caller asks for a one-time
	 * account. The options bundle is modified in place.
	 */
	public Intent getAddAccountFlowIntent(AccountAuthenticatorResponse response, Bundle options) throws IdentityAuthenticatorInternalException {
		Bundle addAccountOptions = new Bundle();
		String callerPackageName = options.getString("androidPackageName");
		
		// Extracted first because the lifetime decides whether the call may go on. An absent or
		// empty value becomes "persistent", so with an account already present the call fails.
		String accountLifeTime = extractNPassString(options, addAccountOptions, "accountLifeTime", "persistent");
		mLogger.debug("lifetime: ", accountLifeTime);
		if (mHtcAuthenticatorHelper.accountExists() && !"oneTime".equals(accountLifeTime)) {
			mToastHandler.showToast(R.string.toast_txt_error_account_already_signed_in);
			throw new IdentityAuthenticatorInternalException(4, "An HTC account already exists in the system.");
		}
		
		// Each extract call removes its key from options, so the later putExtras(options) does not
		// repeat it. Keys whose value and default are both empty are left out of
		// addAccountOptions.
		extractNPassString(options, addAccountOptions, "emailAddress", null);
		// The package name is copied rather than removed, so it also reaches the intent through
		// putExtras.
		addAccountOptions.putString("integratedAppId", callerPackageName);
		extractNPassString(options, addAccountOptions, "integratedAppClientId", null);
		extractNPassString(options, addAccountOptions, "integratedAppScope", null);
		extractNPassString(options, addAccountOptions, "integratedAppSecret", null);
		extractNPassString(options, addAccountOptions, "requestType", "signInSignUp");
		// Unlike the string keys, tosAccepted is always written, as false when absent.
		extractNPassBoolean(options, addAccountOptions, "tosAccepted", false);
		
		Intent intent = new Intent("com.htc.cs.identity.AUTHENTICATOR_ADD_ACCOUNT");
		intent.setPackage(mContext.getPackageName());
		// Pass the caller's GET_ACCOUNTS permission on to the add-account flow.
		if (mContext.getPackageManager().checkPermission(Manifest.permission.GET_ACCOUNTS, callerPackageName) == PackageManager.PERMISSION_GRANTED) {
			mLogger.info("Caller has 'GET_ACCOUNTS' permission.");
			intent.putExtra("com.htc.cs.identity.GRANTED_PERMISSIONS", new String[] {Manifest.permission.GET_ACCOUNTS});
		}else {
			mLogger.info("Caller doesn't have 'GET_ACCOUNTS' permission.");
		}
		
		
		// A one-time account request is tagged by appending a subname to the caller's package name
		// before it is stored on the intent as the source service.
		String source_service = callerPackageName;
		if ("oneTime".equals(accountLifeTime)) {
			source_service = ServiceNameUtils.appendSubname(source_service, ":one-time-account");
		}
		ServiceNameUtils.passSourceService2Intent(intent, source_service);
		
		intent.putExtra("com.htc.cs.identity.DISABLE_SKIP", true);
		intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", addAccountOptions);
		// These keys are dropped because putExtras replaces same-named extras. Without the
		// removal, caller-supplied keys could replace the values set above, or add the permission
		// extra when the check did not grant it.
		options.remove("com.htc.cs.identity.GRANTED_PERMISSIONS");
		options.remove("com.htc.cs.identity.DISABLE_SKIP");
		intent.putExtras(options);
		// Put last so that no key from options can replace the response the add-account screen
		// reports back through.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		
		return intent;
	}
	
	/**
	 * A null bundle gives null rather than an exception.
	 */
	public static String getStringFromBundle(Bundle options, String key) {
		return options != null ? options.getString(key) : null;
	}
	
	/**
	 * Reads key from in, always removes it, and substitutes defaultValue when the value is null or
	 * empty. The result is copied to out only when it is non-empty and out is not null. Example:
	 * with the key absent and default "signInSignUp", that default is written and returned; with
	 * the key absent and default null, nothing is written and null is returned.
	 */
	private String extractNPassString(Bundle in, Bundle out, String key, String defaultValue) {
		String get = in.getString(key);
		in.remove(key);
		
		if (TextUtils.isEmpty(get)) {
			get = defaultValue;
		}
		
		if (!TextUtils.isEmpty(get) && out != null) {
			out.putString(key, get);
		}
		
		return get;
	}
	
	/**
	 * Boolean counterpart of extractNPassString. The key is removed from in, and the value, or
	 * defaultValue when the key is absent, is always written to a non-null out.
	 */
	private boolean extractNPassBoolean(Bundle in, Bundle out, String key, boolean defaultValue) {
		boolean get = in.getBoolean(key, defaultValue);
		in.remove(key);
		
		if (out != null) {
			out.putBoolean(key, get);
		}
		
		return get;
	}
		
	/**
	 * Resolves a token in this order: social handlers, then the access-token cache, then a network
	 * refresh or grant, then the registered handlers. Returns null when the handlers are needed
	 * and none of them answers.
	 */
	public Bundle getAuthToken(
			AccountAuthenticatorResponse  response,
            Account                       account,
            String                        authTokenType,
            Bundle                        options
            ) throws NetworkErrorException {
		
		mLogger.info("Getting authToken.");
		mLogger.debugS(
                "authTokenType: ",
                authTokenType,
                ", options: ",
                options
                );
		
		Bundle result = getSocialAuthToken(response, account, authTokenType, options);
        if (result == null)
        {
			try {
				// A missing package name throws IllegalStateException, which the RuntimeException
				// catch below turns into an error bundle with code 4. A null options bundle ends
				// up there too.
				String callerPackageName = options.getString("androidPackageName");
				if (TextUtils.isEmpty(callerPackageName))
					throw new IllegalStateException("'androidPackageName' is null or empty.");
				
				// Calls from this app's own package use authTokenType directly and need no client
				// id; any other caller must supply integratedAppClientId.
				boolean calledInApp = callerPackageName.equals(mContext.getPackageName());
				
				String integratedAppClientId = options.getString("integratedAppClientId");
				if (!calledInApp && TextUtils.isEmpty(integratedAppClientId))
					throw new IllegalArgumentException("'integratedAppClientId' is null or empty.");
				String scope = options.getString("integratedAppScope");
				
				// This is the cache key for the access token. For an outside caller it joins
				// package and scope, e.g. "com.example.app" with scope "email" gives
				// "com.example.app:email".
				String accessTokenType = calledInApp ? authTokenType : callerPackageName + ":" + scope;
				
				// When called from this app and the auth key lacks the identity scopes,
				// let the other handlers provide the token.
				if (calledInApp && !checkAuthTokenScope(account))
				{
					// The first handler returning a non-null bundle supplies the result. If none
					// does, null is returned, skipping the error-bundle handling.
					for (AuthenticationHandler handler : mHandlers)
					{
						Bundle r = handler.getAuthToken(response, account, authTokenType, options);
						if (r != null)
						{
							mLogger.debugS("Result: ", r);
							result = r;
							break;
						}
					}
					if (result == null)
						return null;
				}
				else try
				{
					// An outside caller, or an in-app call whose auth key covers the identity
					// scopes, is served from the cache when possible.
					result = getAccessTokenFromCache(account, accessTokenType);
				}
				catch (CacheMissException ex)
				{
					try
					{
						// On a cache miss, the in-app path returns a freshly refreshed auth key as
						// the token. An outside caller instead gets an access token granted for
						// its client id and scope.
						if (calledInApp)
							result = refreshAuthKey(account, callerPackageName);
						else
							result = getAccessTokenByXAuthorize(account, callerPackageName, integratedAppClientId, scope);
					}
					catch (NeedVerifyEmailException verifyException)
					{
						// The unverified-email case is answered with the bundle EmailVerifyUtils
						// builds from the response and options, not with an error code.
						result = EmailVerifyUtils.getUserEmailUnverifiedActivity(mContext, response, options);
					}
					catch (InvalidRefreshTokenException ex2)
					{
						// A rejected or missing refresh token hands the request to the registered
						// handlers in order. As above, the result is null when none of them
						// answers.
						for (AuthenticationHandler handler : mHandlers)
						{
							Bundle r = handler.getAuthToken(response, account, authTokenType, options);
							if (r != null)
							{
								mLogger.debugS("Result: ", r);
								result = r;
								break;
							}
						}
						if (result == null)
							return null;
					}
				}
			} catch (RuntimeException ex) {
				// Runtime failures, including the argument checks above, are reported as error
				// code 4 with the exception message.
				mLogger.error(ex);
				
				result = new Bundle();
				result.putInt(AccountManager.KEY_ERROR_CODE, 4);
				result.putString(AccountManager.KEY_ERROR_MESSAGE, ex.getMessage());
			} catch (IdentityAuthenticatorInternalException ex) {
				// Internal failures keep their own error code.
				mLogger.error(ex);
				
				result = new Bundle();
				result.putInt(AccountManager.KEY_ERROR_CODE, ex.getErrorCode());
				result.putString(AccountManager.KEY_ERROR_MESSAGE, ex.getMessage());
			}
			
			mLogger.debugS(result);
        }
        
        return result;
	}
	
	/**
	 * Asks each social handler in the order added and returns the first non-null bundle. An
	 * internal exception from a handler stops the loop and is returned as an error bundle with its
	 * code and message. With no handlers, or no answer from any of them, it returns null, which
	 * lets getAuthToken continue with its own lookup.
	 */
	public Bundle getSocialAuthToken(AccountAuthenticatorResponse  response, Account   account, String authTokenType, Bundle options)
	{
    	try
    	{
    		for (AbstractVirtualAccountAuthenticationHandler handler : mSocialTokenHandlers)
    		{
    			Bundle r = handler.getChinaSocialAuthToken(response, account, authTokenType, options);
    			
    			if (r != null)
    			{
    				mLogger.debugS("Result: ", r);
    				return r;
    			}
    		}
    	}
		catch (IdentityAuthenticatorInternalException ex)
		{
			mLogger.error(ex);
			
			Bundle r = new Bundle();
			r.putInt(AccountManager.KEY_ERROR_CODE, ex.getErrorCode());
			r.putString(AccountManager.KEY_ERROR_MESSAGE, ex.getMessage());
			return r;
		}
    	
		return null;
	}
	
	/**
	 * Reads the stored social account name. When user data has none, it falls back to the account
	 * name and stores that, so later reads find it.
	 */
	private String getSocialAccountName(Account account) {
		String result = null;
		
		try {
			result = UserDataHelper.get(mContext, account).getSocialAccountName();
		} catch (MissingUserDataException ex) {
			result = account.name;
			UserDataHelper.get(mContext, account).setSocialAccountName(result);
		}
		
		return result;
	}
	
	/**
	 * Returns a token bundle only when the cache holds a non-empty token for accessTokenType. An
	 * empty or absent entry throws CacheMissException for getAuthToken to handle. A missing
	 * account or missing user data, including the account id, becomes error code 4.
	 */
	private Bundle getAccessTokenFromCache(
        Account     account,
        String      accessTokenType
        ) throws CacheMissException, IdentityAuthenticatorInternalException {
		try {
			String cachedAccessToken = mHtcAuthenticatorHelper.peekAuthTokenCache(accessTokenType);
			
			if (TextUtils.isEmpty(cachedAccessToken)) {
				mLogger.debug("No cache found.");
				throw new CacheMissException();
			} else {
				mLogger.debug("Cache hit. Return immediately.");
				
				Bundle result = new Bundle();
				
				result.putString(AccountManager.KEY_AUTHTOKEN, cachedAccessToken);
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString("accountId", UserDataHelper.get(mContext, account).getAccountId().toString());
				result.putString("socialAccountName", getSocialAccountName(account));
				
				return result;
			}
		} catch (HtcAccountNotExistsException ex0) {
			mLogger.error(ex0);
			throw new IdentityAuthenticatorInternalException(4, ex0.getMessage());
		} catch (MissingUserDataException ex1) {
			mLogger.error(ex1);
			throw new IdentityAuthenticatorInternalException(4, ex1.getMessage());
		}
	}
	
	/**
	 * Grants an access token for an outside caller. It uses the cached auth key, refreshing it
	 * from the refresh token first when the cache is empty, then runs the grant workflow and adds
	 * the account name, type, id and social account name to its bundle.
	 * InvalidRefreshTokenException and NeedVerifyEmailException are not caught here and reach
	 * getAuthToken. A missing account, missing user data and unexpected workflow errors become
	 * error code 4.
	 */
	private Bundle getAccessTokenByXAuthorize(Account account, String caller, String clientId, String scope)
		throws InvalidRefreshTokenException, IdentityAuthenticatorInternalException, NeedVerifyEmailException
	{
		String authKey = null;
		
		try {
			authKey = mHtcAuthenticatorHelper.peekAuthKeyCache();
			
			if (TextUtils.isEmpty(authKey)) {
				RefreshAuthKeyWorkflow refreshAuthKeyWorkflow = new RefreshAuthKeyWorkflow(
						mContext,
						mHtcAuthenticatorHelper.getRefreshToken(),
						caller
				);
				authKey = refreshAuthKeyWorkflow.execute();
			}
			
			GrantAccessTokenWorkflow grantAccessTokenWorkflow = new GrantAccessTokenWorkflow(
					mContext,
					clientId,
					caller,
					scope,
					authKey);
			Bundle r = grantAccessTokenWorkflow.execute();
			r.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			r.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			r.putString("accountId", UserDataHelper.get(mContext, account).getAccountId().toString());
			r.putString("socialAccountName", getSocialAccountName(account));
			
			return r;
			
		} catch (HtcAccountNotExistsException ex) {
			mLogger.error(ex);
			throw new IdentityAuthenticatorInternalException(4, ex.getMessage());			
		} catch (UnexpectedException ex) {
			mLogger.error(ex);
			throw new IdentityAuthenticatorInternalException(4, ex.getMessage());
		} catch (MissingUserDataException ex0) {
			mLogger.error(ex0);
			throw new IdentityAuthenticatorInternalException(4, ex0.getMessage());
		}
    }
	
	/**
     * Acquire new authentication key by refresh token.
     */
    private Bundle refreshAuthKey(Account account, String caller)
    	throws InvalidRefreshTokenException, IdentityAuthenticatorInternalException
    {
        try {
            mLogger.debug("Request from authenticator.");
            
            Bundle result = new Bundle();
            // Unlike getAccessTokenByXAuthorize, this does not consult the auth key cache. An
            // empty refresh token throws InvalidRefreshTokenException, which getAuthToken answers
            // through the registered handlers; otherwise the new auth key is returned as the
            // token.
            String refreshToken = mHtcAuthenticatorHelper.getRefreshToken();
            
            if (!TextUtils.isEmpty(refreshToken)) {
                RefreshAuthKeyWorkflow refreshAuthKeyWorkflow = new RefreshAuthKeyWorkflow(
                		mContext,
                        refreshToken,
                        caller
                        );
                
                String auth_key = refreshAuthKeyWorkflow.execute();
                result.putString(AccountManager.KEY_AUTHTOKEN, auth_key);
            } else {
                throw new InvalidRefreshTokenException();
            }
            
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			// Account id and social account name are added as on the cache and grant paths, so
			// this path returns the same keys.
			result.putString("accountId", UserDataHelper.get(mContext, account).getAccountId().toString());
			result.putString("socialAccountName", getSocialAccountName(account));
			
			return result;
        } 
        catch (HtcAccountNotExistsException ex) 
        {
        	mLogger.error(ex);
        	throw new IdentityAuthenticatorInternalException(4, ex.getMessage());
        }
        catch (UnexpectedException ex1) {
        	mLogger.error(ex1);
            throw new IdentityAuthenticatorInternalException(4, ex1.getMessage());
        } catch (MissingUserDataException ex2) {
        	mLogger.error(ex2);
            throw new IdentityAuthenticatorInternalException(4, ex2.getMessage());
        }
    }
    
	/**
     * Check the auth_key in token scope.
     * 
     * @param account
     * @return Whether the auth_key can be used.
     */
    private boolean checkAuthTokenScope(Account account) {
    	mLogger.verbose();
    	
        // True means the auth key's scopes satisfy the identity scope list; the value stays false
        // when a step below fails.
        boolean doNothing = false;
        UserDataHelper userData = UserDataHelper.get(mContext, account);
        
        try {
            // The scopes stored in user data are copied into a new list and checked locally, with
            // no network call.
            List<String> validScopes = new ArrayList<String>(userData.getTokenScopes());
            doNothing = ScopeCheckWorkflow.checkScope(validScopes, IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST);
        } catch (MissingUserDataException ex) {
            // When no scopes are stored, the check runs online against an auth key that is either
            // cached or freshly refreshed using this app's own package name.
            String callerPackageName = mContext.getPackageName();
            
            try {
                String authKey = mHtcAuthenticatorHelper.peekAuthKeyCache();
                
                if (TextUtils.isEmpty(authKey)) {
                    RefreshAuthKeyWorkflow refreshAuthKeyWorkflow = new RefreshAuthKeyWorkflow(
                            mContext,
                            mHtcAuthenticatorHelper.getRefreshToken(),
                            callerPackageName
                            );
                    authKey = refreshAuthKeyWorkflow.execute();
                }
                
                ScopeCheckWorkflow workflow = new ScopeCheckWorkflow(
                        mContext,
                        authKey,
                        IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST
                        );
                doNothing = workflow.execute();
            } catch (Exception ex0) {
                // Any failure here, including a rejected refresh token, is only logged and leaves
                // the result false, which makes getAuthToken delegate to the handlers.
                mLogger.error(ex0);
            }
        }
        
        return doNothing;
    }
	
	/**
	 * Not supported: each call gets an error bundle with code 8, and no account or network work is
	 * done.
	 */
	public Bundle confirmCredentials (AccountAuthenticatorResponse   response,
            Account                        account,
            Bundle                         options) throws NetworkErrorException {
		mLogger.error("Unsupported operation.");
		
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, 8);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported operation.");
		
		mLogger.debugS(result);
		
		return result;
	}
	
	/**
	 * Gives the same unsupported answer as confirmCredentials, but also echoes the caller's
	 * androidPackageName.
	 */
	public Bundle updateCredentials(AccountAuthenticatorResponse   response,
            Account                        account,
            String                         authTokenType,
            Bundle                         options) throws NetworkErrorException {
		mLogger.error("Unsupported operation.");
		
		Bundle result = new Bundle();
		result.putInt(AccountManager.KEY_ERROR_CODE, 8);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported operation.");
		result.putString("androidPackageName", options.getString("androidPackageName"));
		
		mLogger.debugS(result);
		
		return result;
	}
	
	/**
	 * Send error or data consents notification based on result and parameter.
	 * 
	 * @return Original bundle.
	 */
	public Bundle ensureAuthenticatorResponse(Bundle result, AccountAuthenticatorResponse response, boolean notify) {
		mLogger.verbose();
		
		// Errors are forwarded through onError. This check is independent of the notification step
		// below, so a bundle holding both an error and an intent triggers both.
		if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
			response.onError(
					result.getInt(AccountManager.KEY_ERROR_CODE),
					result.getString(AccountManager.KEY_ERROR_MESSAGE)
			);
		}
		
		if (notify && result.containsKey(AccountManager.KEY_INTENT)) {
			Intent notifyIntent = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
			
			// A data-consents failure raises the consents notification with bypass_info_dialog set
			// on its intent; any other intent result raises the auth-failed notification.
			if (result.getBoolean("data_consents_fail", false)) {
				notifyIntent.putExtra("bypass_info_dialog", true);
				mNotificationHelper.raiseDataConsentsNotification(notifyIntent);
				
			} else {
				mNotificationHelper.raiseAuthFailedNotification(notifyIntent);
			}
		}
		
		return result;
	}
}
