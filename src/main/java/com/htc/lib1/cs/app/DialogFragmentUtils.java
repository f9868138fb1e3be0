package com.htc.lib1.cs.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Help applications to dismiss {@link DialogFragment}s correctly.
 */
public class DialogFragmentUtils {

    private static HtcLogger sLogger = new CommLoggerFactory(DialogFragmentUtils.class).create();

    /**
     * Show {@link DialogFragment} with our help to make the UI deterministic.
     * @param activity
     * @param dialog A {@link DialogFragment} to be shown, <b>MUST be newly created instance</b>.
     * @param singleInstance {@code true} to remove previous dialog by tag; {@code false} to remove dialog by instance.
     * @return Contains the tag of the {@link DialogFragment} that this method has shown.
     */
    public static String showDialog(Activity activity, DialogFragment dialog, boolean singleInstance) {
        // An instance that already carries a tag (for example one shown before) keeps that tag;
        // singleInstance only shapes the tag of an untagged instance.
        String tag = getNameTag(dialog, singleInstance);
        FragmentManager fragmentManager = activity.getFragmentManager();
        sLogger.verbose("showDialog: activity = ", activity, ", dialog = ", dialog
                , ", singleInstance = ", singleInstance, ", tag = ", tag
                , ", fragmentManager = ", fragmentManager);
        // With singleInstance the tag is the class name, so this finds any earlier dialog of the
        // same class; otherwise it only finds this very instance.
        DialogFragment df = (DialogFragment)fragmentManager.findFragmentByTag(tag);
        if (df != null) {
            sLogger.verbose("Removing existing dialog.");
            // Dismissing first keeps at most one dialog per tag in the manager. Dismiss and show
            // are both fragment transactions, so when df is the same object as dialog, both are
            // queued on one instance.
            df.dismiss();
            // remove it before adding a new one
            if (df == dialog) {
                sLogger.warning("Duplicate show request to an existing DialogFragment instance. "
                        , "It might cause unexpected behavior due to the fact that "
                        , "FragmentManager doesn't make transactions immediately and "
                        , "might cause concurrency issue when multiple operations are applied "
                        , "to the same instance.");
            }
        }
        sLogger.verbose("Showing ", tag);
        // Adding under this tag makes later getTag() on this instance return it, so dismissDialog
        // derives the same tag from the same instance.
        dialog.show(fragmentManager, tag);
        return tag;
    }

    /**
     * Show {@link DialogFragment} with our help to make the UI deterministic.
     * <p><b>Note:</b></br>
     * The tag of {@code DialogFragment} will be derived from {@link DialogFragment#toString()} by default.
     * Therefore, the dialog won't be added duplicately.
     * <p/>
     * @param activity
     * @param dialog A {@link DialogFragment} to be shown
     * @return Contains the tag of the {@link DialogFragment} that this method has shown.
     */
    public static String showDialog(Activity activity, DialogFragment dialog) {
        // False makes the tag per instance, so two instances of one class can be shown together.
        return showDialog(activity, dialog, false);
    }

    /**
     * Dismiss {@link DialogFragment} with our help to make the UI deterministic.
     * @param activity
     * @param dialog {@link DialogFragment} to be dismissed, <b>should be the instance returned from {@link #showDialog(Activity, DialogFragment)}</b>
     *               or the tag will not be correct.
     * @param singleInstance {@code true} to remove previous dialog by tag; {@code false} to remove dialog by instance.
     */
    public static void dismissDialog(Activity activity, DialogFragment dialog, boolean singleInstance) {
        // For an instance already shown, getTag() returns the tag set at show time, so
        // singleInstance only matters for an instance never added.
        String tag = getNameTag(dialog, singleInstance);
        sLogger.verbose("dismissDialog: activity = ", activity, ", dialog = ", dialog
                , ", singleInstance = ", singleInstance, ", tag = ", tag);
        // Nothing is dismissed when no fragment holds the tag, for example when the dialog was
        // never shown or is already gone.
        if (activity.getFragmentManager().findFragmentByTag(tag) != null) {
            sLogger.verbose("Dismissing ", dialog);
            dialog.dismiss();
        }
    }

    /**
     * Dismiss {@link DialogFragment} with our help to make the UI deterministic.
     * <p><b>Note:</b></br>
     * The tag of {@code DialogFragment} will be derived from {@link DialogFragment#toString()} by default.
     * Therefore, you should use {@link #showDialog(Activity, DialogFragment)} to add with its tag.
     * <p/>
     * @param activity
     * @param dialog {@link DialogFragment} to be dismissed, <b>should be the instance returned from {@link #showDialog(Activity, DialogFragment)}</b>
     *               or the tag will not be correct.
     */
    public static void dismissDialog(Activity activity, DialogFragment dialog) {
        dismissDialog(activity, dialog, false);
    }

    /**
     * @param dialog {@link DialogFragment} to get tag
     * @param singleInstance {@code true} if a single instance in the stack is needed
     * @return The tag
     * @see #showDialog(Activity, DialogFragment, boolean)
     */
    public static String getNameTag(DialogFragment dialog, boolean singleInstance) {
        // A non-empty tag always wins over both derived forms; null or empty means derive one.
        String tag = dialog.getTag();
        // if no tag specified...
        if (TextUtils.isEmpty(tag)) {
            // if only a single instance of the dialog should be in the stack...
            if (singleInstance) {
                // specify tag as DIALOG_TAG:<DIALOG_TYPE>
                tag = "DIALOG_TAG:" + dialog.getClass().getName();
            } else { // else multiple instances might in the stack...
                // specify tag as DIALOG_TAG:<DIALOG_INSTANCE_HASH>
                tag = "DIALOG_TAG:" + dialog.toString();
            }
        }
        // With singleInstance, a dialog of class com.example.MyDialog gets
        // "DIALOG_TAG:com.example.MyDialog"; without it, the toString() form differs per instance.
        return tag;
    }

}
