/*
 * Ensures the signed-in account's data-usage consent is known locally, returning true when it is.
 * If user data already holds "dataUsageConsents", the answer is immediate. Otherwise it obtains an
 * auth key, either cached or refreshed with the refresh token, reads the account profile from the
 * profile server and stores its allowCollectUserData flag under the same key. A missing account
 * becomes UnexpectedAccountException and an invalid refresh token is rethrown; other failures are
 * logged and give false.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class CheckDataConsentWorkflow  implements Workflow<Boolean> {
    private Context mContext;
    private String mSourceService;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public CheckDataConsentWorkflow(Context context) {
        this(context, null);
    }

    public CheckDataConsentWorkflow(Context context, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        // Without a source service, the calling package name is passed to the services in its
        // place.
        mSourceService = sourceService == null ? mContext.getPackageName() : sourceService;
    }

    @Override
    public Boolean execute() throws UnexpectedAccountException, InvalidRefreshTokenException{
        HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(mContext);
        boolean result = false;
        UserDataHelper userData;
        try {
            // No account on the device is reported as UnexpectedAccountException rather than as
            // false.
            userData = accountHelper.getUserDataHelper();
        } catch (HtcAccountNotExistsException e) {
            throw new UnexpectedAccountException(e.getMessage());
        }

        try {
            // Only the presence of the stored value matters here, since the parsed result is not
            // used; a MissingUserDataException sends control to the server lookup.
            Boolean.parseBoolean(userData.getUserData("dataUsageConsents"));
            result = true;
        }  catch (MissingUserDataException e) {
            try {
			    String authKey = accountHelper.peekAuthKeyCache();
                // An empty cached key is replaced by a fresh one from RefreshAuthKeyWorkflow
                // before any request is made.
                if (TextUtils.isEmpty(authKey)){
                    authKey = new RefreshAuthKeyWorkflow(mContext, accountHelper.getRefreshToken(), mSourceService).execute();
                }
                String profileServerUri = ProfileResource.getProfileServerUri(mContext);
                Boolean isAllowCollect = null;
                try {
                    ProfileResource resource = new ProfileResource(mContext, profileServerUri, authKey, mSourceService);
                    HtcAccountProfileV2 myProfile = resource.getAccountProfile();
                    isAllowCollect = myProfile.allowCollectUserData;
                } catch (HtcAccountRestServiceException.TokenExpiredException e2) {
                    authKey = new RefreshAuthKeyWorkflow(mContext, accountHelper.getRefreshToken(), mSourceService).execute();
                    ProfileResource resource = new ProfileResource(mContext, profileServerUri, authKey, mSourceService);
                    HtcAccountProfileV2 myProfile = resource.getAccountProfile();
                    isAllowCollect = myProfile.allowCollectUserData;
                }
                mLogger.infoS("allowCollectUserData = " + isAllowCollect);
                // A profile without the flag leaves result false and stores nothing, so the next
                // run asks the server again.
                if (isAllowCollect != null){
                    result = true;
                    userData.setUserData("dataUsageConsents", String.valueOf(isAllowCollect));
                }
			} catch (HtcAccountNotExistsException e1) {
				throw new UnexpectedAccountException(e1.getMessage());
			} catch (InvalidRefreshTokenException e1){
			    mLogger.debugS("RefreshToken invalid", e1.getMessage());
			    throw e1;
            } catch (Exception e1) {
				mLogger.error(e1);
			}
        }
		return result;
    }
}
