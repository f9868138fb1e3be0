package com.htc.cs.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.cs.logging.HtcLogger;

import org.apache.commons.validator.routines.EmailValidator;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers around the user's email: the mail app, the device's email accounts, and the
 * verification mail the server sent.
 */
public class EmailAccountUtils {

    private static HtcLogger sLogger = new IdentityLoggerFactory(EmailAccountUtils.class).create();

    /**
     * Messages and bodies of the device's mail app, readable by apps that hold its provider
     * permission.
     */
    private static final Uri MAIL_MESSAGES = Uri.parse("content://com.android.email.provider/message");
    private static final Uri MAIL_BODIES = Uri.parse("content://com.android.email.provider/body");

    /**
     * The verification link in the mail carries the id as its "verificationId" query parameter.
     */
    private static final Pattern VERIFICATION_ID = Pattern.compile(
            "[?&]verificationId=([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");

    /**
     * Looks through the mails received at {@code emailAddress}, newest first, for the verification
     * link and returns its id. Returns null when no mail holds one or the mail app's messages
     * cannot be read.
     */
    public static UUID findEmailVerificationId(Context context, String emailAddress) {
        try (Cursor messages = context.getContentResolver().query(MAIL_MESSAGES,
                new String[] { "_id" }, "toList LIKE ?", new String[] { "%" + emailAddress + "%" },
                "timeStamp DESC")) {
            while (messages != null && messages.moveToNext()) {
                try (Cursor body = context.getContentResolver().query(MAIL_BODIES,
                        new String[] { "textContent" }, "messageKey = ?",
                        new String[] { messages.getString(0) }, null)) {
                    if (body != null && body.moveToFirst() && body.getString(0) != null) {
                        Matcher matcher = VERIFICATION_ID.matcher(body.getString(0));
                        if (matcher.find()) {
                            return UUID.fromString(matcher.group(1));
                        }
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            sLogger.debug("Mail messages not readable: ", e);
        }
        return null;
    }

    /**
     * Intent that opens the mail app on its inbox, where the verification mail sent to
     * {@code emailAddress} waits. Starting it fails when no mail app is installed.
     */
    public static Intent getEmailActivityIntent(Activity activity, String emailAddress) {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The device account whose name is the user's most likely email address: the first Google
     * account named by an email address, else the first account of any type so named. Null when
     * there is none or the accounts cannot be read.
     */
    public static Account getPreferredAccount(Activity activity) {
        Account preferred = null;
        for (Account account : AccountManager.get(activity).getAccounts()) {
            if (!EmailValidator.getInstance().isValid(account.name)) {
                continue;
            }
            if ("com.google".equals(account.type)) {
                return account;
            }
            if (preferred == null) {
                preferred = account;
            }
        }
        return preferred;
    }
}
