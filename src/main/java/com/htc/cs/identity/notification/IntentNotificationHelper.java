/*
 * Builds the intents behind each identity notification and hands them to NotificationHelper, which
 * posts them with the icon fixed at construction. The email-unverified, credentials-changed and
 * update notifications target actions inside this app's own package, carrying extras, and the
 * first two also record a source service name. The auth-failed and data-consent notifications use
 * an intent the caller supplies and post nothing when it is null.
 */
package com.htc.cs.identity.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib1.cs.logging.HtcLogger;

public class IntentNotificationHelper {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private NotificationHelper mHelper;
    private Context mContext;
    private int mIconResId;

    public IntentNotificationHelper(Context context, int iconResId) {
        // Resource ids are positive, so zero or a negative value is rejected before any helper is
        // made.
        if (iconResId <= 0) {
            throw new IllegalArgumentException("Invalid 'iconResId': " + iconResId);
        }
        mHelper = new NotificationHelper(context);
        mContext = context;
        mIconResId = iconResId;
    }

    public IntentNotificationHelper(NotificationHelper helper, int iconResId) {
        if (helper == null) {
            throw new IllegalArgumentException("'helper' is null.");
        }
        if (iconResId <= 0) {
            throw new IllegalArgumentException("Invalid 'iconResId': " + iconResId);
        }
        mHelper = helper;
        // The context comes from the shared helper, so package and service names match the context
        // the notifications are posted with.
        mContext = helper.getContext();
        mIconResId = iconResId;
    }

    /**
     * Raises "Account not verified" notification. The skipDialog flag is passed along
     * to tell the handler whether to skip the unverified dialog.
     */
    public void raiseEmailUnverifiedNotification(boolean skipDialog) {
        mLogger.verbose("skipDialog: ", skipDialog);
        Intent intent = new Intent("com.htc.cs.identity.HANDLE_EMAIL_UNVERIFIED_NOTIFICATION");
        // Restricting the intent to this package keeps it from resolving to another app's
        // component.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.htc.cs.identity.SKIP_EMAIL_UNVERIFIED_DIALOG", skipDialog);
        // Derives a source-service name from this suffix and passes it into the intent through
        // ServiceNameUtils.
        String srcComponentName = ServiceNameUtils.getIdentityServiceName(mContext, ":email-unverified-notification");
        ServiceNameUtils.passSourceService2Intent(intent, srcComponentName);

        mHelper.notify(IdentityNotification.HAS_PENDING_EMAIL_VERIFICATION, mIconResId, intent);
    }

    /**
     * Raises "password changed" notification
     *
     * @param callingPackage Optional caller package, passed along in the add account options.
     */
    public void raiseCredentialsChangedNotification(String callingPackage) {
        mLogger.verbose();
        Intent intent = new Intent("com.htc.cs.identity.RESIGNIN");
        intent.setPackage(mContext.getPackageName());
        // The options bundle is added only for a non-empty package, and both keys receive the same
        // package name.
        if(!TextUtils.isEmpty(callingPackage)){
            final Bundle mAddAccountOptions = new Bundle();
            mAddAccountOptions.putString("androidPackageName",callingPackage);
            mAddAccountOptions.putString("integratedAppId",callingPackage);
            intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", mAddAccountOptions);
        }
        String srcComponentName = ServiceNameUtils.getIdentityServiceName(mContext, ":credentials-changed-notification");
        ServiceNameUtils.passSourceService2Intent(intent, srcComponentName);

        mHelper.notify(IdentityNotification.HAS_CHANGE_EMAIL_PASSWORD, mIconResId, intent);
    }

    /**
     * Raises "account re-signin" notification
     *
     * @param intent The intent to handle auth failed.
     */
    public void raiseAuthFailedNotification(Intent intent) {
        mLogger.verbose();
        // A null intent posts nothing and leaves any existing auth-failed notification in place.
        if(intent != null) {
            mHelper.notify(IdentityNotification.AUTH_FAILED, mIconResId, intent);
        }
    }

    /**
     * Raises "htc account need to update" notification
     */
    public void raisePackageUpdateAvailableNotification() {
        mLogger.verbose();
        Intent intent = new Intent("com.htc.cs.identity.SEARCH_APP_STORE");
        intent.setPackage(mContext.getPackageName());
        // The extra names this app's own package as the one to look up.
        intent.putExtra("com.htc.cs.identity.PACKAGE_NAME", mContext.getPackageName());
        mHelper.notify(IdentityNotification.PACKAGE_UPDATE_AVAILABLE, mIconResId, intent);
    }

    /**
     * Raises "consent update" notification
     *
     * @param intent The intent to launch from the notification.
     */
    public void raiseDataConsentsNotification(Intent intent) {
        mLogger.verbose();
        if (intent != null) {
            mHelper.notify(IdentityNotification.DATA_CONSENTS, mIconResId, intent);
        }
    }
}
