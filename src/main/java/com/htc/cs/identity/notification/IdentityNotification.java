/*
 * Enumerates the notifications the identity code can post, each pairing a numeric id with title
 * and text string resources, an auto-cancel flag and a channel. NotificationHelper reads these
 * values to build, post and cancel notifications, using the id as the NotificationManager id, so
 * posting one constant again replaces its earlier notification.
 */
package com.htc.cs.identity.notification;

import com.htc.cs.identity.R;
import com.htc.cs.identity.notification.NotificationHelper.IdentityNotificationChannel;

public enum IdentityNotification {

    HAS_PENDING_EMAIL_VERIFICATION(1, R.string.notification_title_email_unverified, R.string.notification_des_email_unverified,
            true, IdentityNotificationChannel.LOGIN_STATUS),
    HAS_CHANGE_EMAIL_PASSWORD(2, R.string.notification_title_account_require_credentials, R.string.notification_des_require_credentials,
            true, IdentityNotificationChannel.LOGIN_STATUS),
    PACKAGE_UPDATE_AVAILABLE(3, R.string.notification_title_update_htc_account, R.string.notification_des_update_htc_account, true,
            IdentityNotificationChannel.GP_UPDATABLE),
    EMAIL_VERIFIED(4, R.string.notification_title_email_verified, R.string.notification_des_email_verified,
            true, IdentityNotificationChannel.LOGIN_STATUS),
    AUTH_FAILED(5, R.string.notification_title_account_require_credentials, R.string.notification_des_auth_fail,
            true, IdentityNotificationChannel.LOGIN_STATUS),
    DATA_CONSENTS(6, R.string.notification_title_data_consents, R.string.notification_des_data_consents,
            true, IdentityNotificationChannel.TERMS_UPDATED),
    HAS_PENDING_PHONE_VERIFICATION(7, R.string.notification_title_phone_unverified, R.string.notification_des_email_unverified,
        true, IdentityNotificationChannel.LOGIN_STATUS);

    /**
     * Marker for a missing string resource; NotificationHelper leaves the title or text empty when
     * it sees it.
     */
    public static final int RES_ID_NO_CONTENT = -1;

    /**
     * Passed to NotificationManager as the notification id; the constants use distinct values 1 to
     * 7, so cancel and replace each hit one entry.
     */
    private int mId;
    private int mTitleId;
    private int mTextId;

    /**
     * Passed to the builder's setAutoCancel; every constant here sets it true.
     */
    private boolean mAutoCancel;
    private IdentityNotificationChannel mChannel;

    IdentityNotification(int id, int titleId, int textId, boolean autoCancel, IdentityNotificationChannel channel) {
        this.mId = id;
        this.mTitleId = titleId;
        this.mTextId = textId;
        this.mAutoCancel = autoCancel;
        this.mChannel = channel;
    }

    /**
     * Leaves both resources at RES_ID_NO_CONTENT, so title and text come out empty; auto-cancel
     * stays false and the channel null.
     */
    IdentityNotification(int notId) {
        this.mId = notId;
        this.mTitleId = RES_ID_NO_CONTENT;
        this.mTextId = RES_ID_NO_CONTENT;
    }

    public int getId() {
        return mId;
    }

    public int getContentTitleId() {
        return mTitleId;
    }

    public int getContentTextId() {
        return mTextId;
    }

    public boolean autoCancel() {
        return mAutoCancel;
    }

    public IdentityNotificationChannel channel() {
        return mChannel;
    }
}
