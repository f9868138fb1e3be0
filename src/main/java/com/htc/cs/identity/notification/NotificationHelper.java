/*
 * Turns an IdentityNotification constant into a posted Android notification and cancels it by the
 * same id. The main notify resolves title and text resources, optionally formatting one argument
 * into each, and wraps the intent in an activity PendingIntent. On Android O and later it creates
 * the constant's channel before posting. The shorter overloads pass null for the missing
 * arguments, so a call without an intent wraps an empty Intent.
 */
package com.htc.cs.identity.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.htc.cs.identity.R;

public class NotificationHelper {

    private Context mContext;
    private NotificationManager mManager;

    public NotificationHelper(Context context) {
        // The manager, resources and PendingIntent all come from this context.
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Context getContext() {
        return mContext;
    }

    public IdentityNotification notify(IdentityNotification type, int iconResId) {
        return notify(type, iconResId, null);
    }


    public IdentityNotification notify(IdentityNotification aNotification, int iconResId, Intent intent) {
        return notify(aNotification, iconResId, null, null ,intent);
    }

    /**
     * Optional variables are formatted into the title and the text when given.
     */
    public IdentityNotification notify(IdentityNotification aNotification, int iconResId,
                                       String ticketType, String emails, Intent intent) {
        int titleId = aNotification.getContentTitleId();
        int textId = aNotification.getContentTextId();
        String title = "";
        String text = "";
        // A RES_ID_NO_CONTENT id leaves the string empty instead of looking it up.
        if (titleId != IdentityNotification.RES_ID_NO_CONTENT) {
            // The argument fills the resource's format placeholder; without it the resource text
            // is used unformatted, so any placeholder stays literal.
            if (ticketType != null) {
                title = String.format(
                        mContext.getResources().getString(aNotification.getContentTitleId()),
                        ticketType);
            } else {
                title = mContext.getResources().getString(aNotification.getContentTitleId());
            }
        }
        if (textId != IdentityNotification.RES_ID_NO_CONTENT) {
            if (emails != null) {
                text = String.format(
                        mContext.getResources().getString(aNotification.getContentTextId()),
                        emails);
            } else {
                text = mContext.getResources().getString(aNotification.getContentTextId());
            }
        }


        // The flag is added to the caller's own Intent object, which keeps it after this call
        // returns.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT: a PendingIntent from an earlier post whose
        // intent matches by action, data and component is reused, with its extras replaced by this
        // intent's.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setTicker(mContext.getText(R.string.label_htc_account))
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(aNotification.autoCancel())
                .setContentIntent(PendingIntent
                        .getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Channels exist only from API 26; creating an existing channel id adds no duplicate, so
        // this repeats on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getChannel(aNotification.channel());
            mManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }

        Notification notification = builder.build();
        // Posting with the constant's id replaces any notification already shown under that id.
        mManager.notify(aNotification.getId(), notification);

        return aNotification;
    }

    public void cancel(IdentityNotification aNotification) {
        mManager.cancel(aNotification.getId());
    }

    public void cancelAll() {
        mManager.cancelAll();
    }

    /**
     * The channel id is the enum constant's name, so each constant maps to one fixed channel; only
     * the visible name differs, all at default importance.
     */
    private NotificationChannel getChannel(IdentityNotificationChannel aChannel) {
        NotificationChannel channel;
        switch (aChannel) {
            case GP_UPDATABLE:
                channel = new NotificationChannel(aChannel.toString(),
                        mContext.getText(R.string.notification_channel_name_package_update_gp),
                        NotificationManager.IMPORTANCE_DEFAULT);
                break;
            case TERMS_UPDATED:
                channel = new NotificationChannel(aChannel.toString(),
                        mContext.getText(R.string.notification_channel_name_terms_update),
                        NotificationManager.IMPORTANCE_DEFAULT);
                break;
            // LOGIN_STATUS lands in the default branch.
            default: //LOGIN_STATUS
                channel = new NotificationChannel(aChannel.toString(),
                        mContext.getText(R.string.notification_channel_name_login_status),
                        NotificationManager.IMPORTANCE_DEFAULT);
        }

        return channel;
    }

    /**
     * Its constant names double as the channel ids.
     */
    enum IdentityNotificationChannel {
        LOGIN_STATUS,
        GP_UPDATABLE,
        TERMS_UPDATED
    }
}
