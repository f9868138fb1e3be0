/*
 * Android account authenticator called by the AccountManager framework. It forwards credential and
 * token work to an IdentityAuthenticatorHelper that is loaded with one handler per account kind.
 * Before confirmCredentials, getAuthToken and updateCredentials it fills the caller's OAuth2
 * client ID and scope into options and calls ProviderInstallerUtils.tryInstallIfNeed; addAccount
 * does the same but tolerates a failed fill. addAccount and getAuthToken first check whether this
 * app is below its minimum supported version and, if so, answer with an update intent instead.
 * editProperties and hasFeatures are refused with an error bundle, and the results of addAccount,
 * getAuthToken, editProperties and hasFeatures pass through ensureAuthenticatorResponse.
 */
package com.htc.cs.identity.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.PackageUpdateAvailableHelper;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.facebook.FacebookAccountAuthenticationHandler;
import com.htc.cs.identity.googleplus.GoogleAccountAuthenticationHandler;
import com.htc.cs.identity.qq.QQAccountAuthenticationHandler;
import com.htc.cs.identity.sinaweibo.SinaAccountAuthenticationHandler;
import com.htc.cs.identity.steam.SteamAccountAuthenticationHandler;
import com.htc.lib1.cs.account.OAuth2ConfigHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.security.ProviderInstallerUtils;

import java.util.Arrays;

/**
 * HTC intended Account Authenticator. This implementation supports account
 * types, including HTC & other 3rd party accounts. For all details, pls refer to
 * the official docs {@link AbstractAccountAuthenticator}.
 */
public class IdentityAuthenticator extends AbstractAccountAuthenticator {

    private Context mContext;

    private IdentityAuthenticatorHelper mIdentityAuthenticatorHelper;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public IdentityAuthenticator(Context context) {
        super(context);

        mContext = context;

        mIdentityAuthenticatorHelper = new IdentityAuthenticatorHelper(context);

        // Handlers are registered in this order: the social providers first, then the
        // phone-registered HTC handler ahead of the regular HTC handler. How the helper chooses
        // among them is decided inside IdentityAuthenticatorHelper.
        mIdentityAuthenticatorHelper.addHandler(new FacebookAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new GoogleAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new SinaAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new QQAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new SteamAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new HtcPhoneAccountAuthenticationHandler(context));
        mIdentityAuthenticatorHelper.addHandler(new HtcAccountAuthenticationHandler(context));

        // Setup SocialTokenHandlers
        mIdentityAuthenticatorHelper.addSocialTokenHandler(new SinaAccountAuthenticationHandler(
                context));
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        mLogger.error("Unsupported operation.");
        Bundle resultBundle = new Bundle();
        // Not supported: the method builds an error bundle with code 8 and a fixed message, and
        // hands it to ensureAuthenticatorResponse without asking for failure notification.
        resultBundle.putInt(AccountManager.KEY_ERROR_CODE, 8);
        resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported operation.");
        return mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle, response, false);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {

        // A null response throws before any other work, instead of producing an error bundle like
        // the failures further down.
        if (response == null)
            throw new IllegalArgumentException("'response' is null.");

        ProviderInstallerUtils.tryInstallIfNeed(mContext);

        mLogger.info("Adding account.");

        // The lenient fill lets a caller package without OAuth2 config still start the add-account
        // flow. On failure the options come back unchanged, and null options stay null for the
        // check below.
        options = autoFillAuthConfigOrIgnore(options);
        mLogger.debugS(
                "accountType=", accountType,
                ", authTokenType=", authTokenType,
                ", requiredFeatures=", (requiredFeatures == null ? "[]" : Arrays.toString(requiredFeatures)),
                ", options=", options
        );
        Bundle resultBundle = null;
        try {
            // Both argument checks report ERROR_CODE_BAD_ARGUMENTS through the catch below instead
            // of throwing to the framework.
            if (null == options)
                throw new IdentityAuthenticatorInternalException(
                        AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                        "No options were given when initiating add account flow.");

            if (!options.containsKey(AccountManager.KEY_ANDROID_PACKAGE_NAME))
                throw new IdentityAuthenticatorInternalException(
                        AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                        "No caller package name was given when initiating add account flow.");

            mLogger.info("Initiating regular add account flow.");
            Intent intent = null;
            // The force-update check is skipped on China SKU builds, so those go straight to the
            // add-account flow intent.
            if (!AccConfigHelper.getInstance().isChinaSku()) {
                intent = getForceUpdateIntentOrNull(response,
                        options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
            }
            if (intent == null) {
                intent = mIdentityAuthenticatorHelper.getAddAccountFlowIntent(response, options);
            }

            resultBundle = new Bundle();
            resultBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            resultBundle = mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle,
                    response, false);
        } catch (IdentityAuthenticatorInternalException e) {
            mLogger.error(e);
            resultBundle = new Bundle();
            resultBundle.putInt(AccountManager.KEY_ERROR_CODE, e.getErrorCode());
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
            resultBundle = mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle,
                    response, false);
        } catch (RuntimeException e) {
            mLogger.error(e);
            resultBundle = new Bundle();
            // use internal error code.
            resultBundle.putInt(AccountManager.KEY_ERROR_CODE, 4);
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
            resultBundle = mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle,
                    response, false);
        }

        mLogger.debugS(resultBundle);
        return resultBundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {

        // Unlike addAccount, a failed config lookup here throws IllegalStateException to the
        // framework.
        options = autoFillAuthConfigOrDie(options);
        ProviderInstallerUtils.tryInstallIfNeed(mContext);
        mLogger.debugS("account=", account, ", options=", options);
        return mIdentityAuthenticatorHelper.confirmCredentials(response, account, options);

    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {

        // options must not be null here, because the caller package name is read from it directly
        // below.
        options = autoFillAuthConfigOrDie(options);
        ProviderInstallerUtils.tryInstallIfNeed(mContext);
        mLogger.debugS("account=", account, ", authTokenType=", authTokenType, ", options=", options);

        // Unlike addAccount, this version check applies on every SKU; a non-null intent replaces
        // the handler call entirely.
        Intent forceUpdateIntent = getForceUpdateIntentOrNull(response,
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));

        Bundle resultBundle = null;
        if (forceUpdateIntent != null) {
            resultBundle = new Bundle();
            resultBundle.putParcelable(AccountManager.KEY_INTENT, forceUpdateIntent);
        } else {
            resultBundle = mIdentityAuthenticatorHelper.getAuthToken(response, account,
                    authTokenType, options);
        }

        // The update bundle and the handler bundle both pass through ensureAuthenticatorResponse,
        // which asks for failure notification only when the caller set KEY_NOTIFY_ON_FAILURE.
        resultBundle = mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle,
                response, isNotifyAuthFailure(options));

        return resultBundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        mLogger.verbose("authTokenType: ", authTokenType);
        // The token type doubles as its own label; for example "default" is labelled "default".
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        options = autoFillAuthConfigOrDie(options);
        ProviderInstallerUtils.tryInstallIfNeed(mContext);
        mLogger.debugS("account=", account, ", authTokenType=", authTokenType, ", options=", options);
        // Uses the strict fill like getAuthToken, then leaves the whole update to the helper,
        // whose bundle is returned as is.
        return mIdentityAuthenticatorHelper.updateCredentials(response, account, authTokenType, options);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        mLogger.error("Unsupported operation.");
        Bundle resultBundle = new Bundle();
        // Refused in the same way as editProperties: code 8, a fixed message and no failure
        // notification.
        resultBundle.putInt(AccountManager.KEY_ERROR_CODE, 8);
        resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported operation.");
        return mIdentityAuthenticatorHelper.ensureAuthenticatorResponse(resultBundle, response, false);
    }

    /**
     * Strict variant: a missing package or an illegal state from the config lookup is logged and
     * rethrown as a new IllegalStateException that carries only the message, not the original
     * cause.
     */
    private Bundle autoFillAuthConfigOrDie(Bundle original) {
        try {
            return autoFillAuthConfig(original);
        } catch (PackageManager.NameNotFoundException e) {
            mLogger.error("Name not found when auto-fill config.\n", e.getMessage());
            throw new IllegalStateException(e.getMessage());
        } catch (IllegalStateException e) {
            mLogger.errorS("Illegal state when auto-fill config.\n", e.getMessage());
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Lenient variant: either failure is logged and the options come back as given; the
     * IllegalStateException branch reaches the same final return.
     */
    private Bundle autoFillAuthConfigOrIgnore(Bundle original) {
        try {
            return autoFillAuthConfig(original);
        } catch (PackageManager.NameNotFoundException e) {
            mLogger.warning("Name not found when auto-fill config.\n", e.getMessage());
            return original;
        } catch (IllegalStateException e) {
            mLogger.debugS("Illegal state when auto-fill config.\n", e.getMessage());
        }
        return original;
    }

    private Bundle autoFillAuthConfig(Bundle original) throws PackageManager.NameNotFoundException {
        if (original == null) {
            return null;
        }

        String packageName = original.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME);

        // Nothing to fill without a caller package, or for this package itself.
        if (packageName == null ||
            packageName.equals(mContext.getPackageName())) {
            return original;
        }

        OAuth2ConfigHelper helper = new OAuth2ConfigHelper(mContext);
        // The caller package's default OAuth2 client supplies the id and scopes, and these helper
        // calls are the source of the NameNotFoundException this method declares.
        OAuth2ConfigHelper.AuthClient client = helper.getDefaultAuthClient(packageName);
        mLogger.debugS("Got client Id: ", client.id, ", scope: ", client.scopes);

        // The bundle is changed in place and the same object is returned; these keys are the ones
        // the regular HTC handler reads back.
        original.putString("integratedAppClientId", client.id);
        original.putString("integratedAppScope", client.scopes);
        return original;
    }

    private Intent getForceUpdateIntentOrNull(AccountAuthenticatorResponse response, String packageName) {
        Intent intent = null;
        PackageUpdateAvailableHelper helper = PackageUpdateAvailableHelper.getInstance(mContext);
        // An intent is built only when the installed version is below the minimum supported one;
        // otherwise null tells callers to continue normally.
        if(!helper.isMinSupportedVersion()) {
            mLogger.info("Current version is not supported, it needs to update to latest.");
            intent = PackageUpdateAvailableHelper.getInstance(mContext)
                        .getPackageUpdateAvailableIntent(true, false, packageName);
            // The framework response is put on the intent, so it travels with the update screen
            // this intent opens.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,response);
        }
        return intent;
    }

    private boolean isNotifyAuthFailure(Bundle data) {
        // A missing KEY_NOTIFY_ON_FAILURE counts as false.
        return data.getBoolean(AccountManager.KEY_NOTIFY_ON_FAILURE, false);
    }
}
