/*
 * Drives the e-mail sign-up page the way a user does and checks the results on the server and in
 * AccountManager. The cases cover the username check, a wrong captcha, an address taken mid-flow
 * and recreation while the captcha dialog shows. The static helpers are also used by
 * ConfirmAccountTest: landingPage opens the add-account flow as Settings would, fillUserInfo and
 * chooseRegion fill the two pager pages, and the captcha helpers read the shown captcha's key so
 * the test server can supply the answer. After each click the main looper is idled so that posted
 * work and dialogs appear before the next step.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.htc.cs.identity.activity.CreateAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Creating an account with an e-mail address: the landing page's "Create account" opens the
 * sign-up page, whose user info, username check, region, consents and captcha lead to a new
 * account on the server and in AccountManager.
 */
public class CreateAccountTest extends ServerTestCase {

    @Test
    public void createAccountWithEmail() throws Exception {
        Activity landing = landingPage();
        CreateAccountActivity activity = openSignUp(landing);
        fillUserInfo(activity, "ann@example.com", "annlee");
        next(activity);
        waitUntil(() -> pager(activity).getCurrentItem() == 1);
        // The region chosen here decides the profile's location and the newsletter defaults
        // checked at the end.
        chooseRegion(activity, "Taiwan");
        next(activity);
        // The server's answer for this captcha key makes the first attempt succeed.
        answerCaptcha(activity, server.captchaAnswer(waitForCaptcha(activity)));

        // The success dialog's OK ends the page with the new account.
        dialogTitled(activity.getString(R.string.dialog_title_sign_up_with_email_success))
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's posted handling run so the page finishes.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The account is named after the profile's names.
        assertEquals("Ann Lee", shadow.getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.htc.cs");
        assertEquals(1, accounts.length);
        // The name comes from the first and last names that fillUserInfo types, not from the
        // e-mail or the username.
        assertEquals("Ann Lee", accounts[0].name);
        JsonObject profile = JsonParser.parseString(
                server.profileOf(am.getUserData(accounts[0], "accountId"))).getAsJsonObject();
        // Taiwan's newsletters are on by default; data collection starts checked.
        assertTrue(profile.get("allowCollectUserData").getAsBoolean());
        assertTrue(profile.get("sendEmailAboutViveProducts").getAsBoolean());
        // location holds the country code of the chosen region.
        assertEquals("TW", profile.get("location").getAsString());
    }

    @Test
    public void emailInUseAndWrongCaptcha() throws Exception {
        CreateAccountActivity activity = openSignUp(landingPage());
        fillUserInfo(activity, "ann@example.com", "annlee");
        next(activity);
        waitUntil(() -> pager(activity).getCurrentItem() == 1);
        chooseRegion(activity, "United States");

        // A wrong answer: the captcha the server sends next is loaded.
        next(activity);
        // The first key is kept to detect when a new captcha replaces it.
        String first = waitForCaptcha(activity);
        answerCaptcha(activity, "wrong");
        // A wrong answer is followed by a new captcha key, so waiting for the key to change shows
        // that the retry happened.
        waitUntil(() -> !first.equals(captchaKey(activity)));
        assertNotNull(server.captchaAnswer(waitForCaptcha(activity)));

        // The e-mail is taken meanwhile: the "e-mail unavailable" dialog, back on the first page.
        server.addEmailAccount("ann@example.com", "secret12", true);
        // The captcha is right this time, so the failure can only come from the address added on
        // the server just before.
        answerCaptcha(activity, server.captchaAnswer(waitForCaptcha(activity)));
        dialogTitled(activity.getString(R.string.dialog_title_email_unavailable))
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The pager goes back to the first page so the address can be changed, and no account is
        // added.
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
    }

    @Test
    public void captchaDialogAfterRecreation() throws Exception {
        Activity landing = landingPage();
        // Unlike openSignUp, the page is built through an ActivityController here so that it can
        // be recreated later.
        landing.findViewById(R.id.btn_sign_up).performClick();
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivity() != null);
        ActivityController<CreateAccountActivity> controller = Robolectric.buildActivity(
                CreateAccountActivity.class, Shadows.shadowOf(landing).getNextStartedActivity()).setup();
        fillUserInfo(controller.get(), "ann@example.com", "annlee");
        next(controller.get());
        waitUntil(() -> pager(controller.get()).getCurrentItem() == 1);
        chooseRegion(controller.get(), "Taiwan");
        next(controller.get());
        waitForCaptcha(controller.get());

        // Turned while the captcha is asked: the dialog is shown again with a new captcha.
        CreateAccountActivity activity = controller.recreate().get();
        // The recreated page shows the captcha dialog again and loads a fresh captcha; idling lets
        // that start.
        ShadowLooper.idleMainLooper();
        answerCaptcha(activity, server.captchaAnswer(waitForCaptcha(activity)));
        // This only waits for the success dialog: the account is already added before OK is
        // pressed.
        dialogTitled(activity.getString(R.string.dialog_title_sign_up_with_email_success));
        assertEquals(1, AccountManager.get(activity).getAccountsByType("com.htc.cs").length);
    }

    @Test
    public void usernameRefused() throws Exception {
        CreateAccountActivity activity = openSignUp(landingPage());
        // A username containing a space is refused.
        fillUserInfo(activity, "ann@example.com", "ann lee");
        next(activity);
        TextInputLayout layout = activity.findViewById(R.id.input_username_layout);
        waitUntil(() -> layout.getError() != null);
        assertEquals(activity.getString(R.string.hint_error_infinity_tag_1), layout.getError().toString());
        // The pager stays on the first page while the username error shows.
        assertEquals(0, pager(activity).getCurrentItem());
    }

    // ------------------------------------------------------------------ steps of the user

    /** The landing page, reached as when a user adds this account in Settings. */
    static Activity landingPage() throws Exception {
        installSystemApp("com.android.settings");
        Response response = new Response();
        // addAccount returns an intent for the authenticator's activity; that activity starts the
        // landing page, and the landing page is what gets returned.
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        Activity authenticatorActivity = startActivity(intent);
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity).peekNextStartedActivity() != null);
        return startActivity(Shadows.shadowOf(authenticatorActivity).getNextStartedActivity());
    }

    /** The landing page's "Create account". */
    static CreateAccountActivity openSignUp(Activity landing) throws Exception {
        landing.findViewById(R.id.btn_sign_up).performClick();
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivity() != null);
        return (CreateAccountActivity) startActivity(Shadows.shadowOf(landing).getNextStartedActivity());
    }

    /** Names, username, password and a birthday of 10 May. */
    static void fillUserInfo(Activity activity, String email, String username) {
        if (email != null) {
            setText(activity, R.id.input_email, email);
        }
        setText(activity, R.id.input_first_name, "Ann");
        setText(activity, R.id.input_last_name, "Lee");
        setText(activity, R.id.input_username, username);
        setText(activity, R.id.input_password, "secret12");
        setText(activity, R.id.input_confirm_password, "secret12");
        // The birthday comes from a date picker dialog; updateDate takes a zero-based month, so 4
        // is May and the date becomes 2000/05/10.
        activity.findViewById(R.id.birthday_picker_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        ((DatePicker) dialog.findViewById(R.id.picker_birthday)).updateDate(2000, 4, 10);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void chooseRegion(Activity activity, String name) {
        // The region is picked from a list dialog that opens when the consents text is tapped.
        activity.findViewById(R.id.text_consents).performClick();
        ShadowLooper.idleMainLooper();
        chooseItem(name);
    }

    /** Picks the item of the latest list dialog that reads {@code text}. */
    static void chooseItem(String text) {
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The position doubles as the item id, and no item view is needed for the click.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No item " + text);
    }

    /** The page's next button (its pages hold hidden copies of the bar). */
    static void next(Activity activity) {
        // Asserting that the button is enabled makes a page that blocks next fail here instead of
        // silently staying put.
        View next = shownView(activity.getWindow().getDecorView(), R.id.suw_navbar_next);
        assertTrue(next.isEnabled());
        next.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the captcha dialog's image. */
    static String waitForCaptcha(CreateAccountActivity activity) throws Exception {
        // The key can be set before the image has loaded, so the wait also requires loadingCaptcha
        // to be false.
        waitUntil(() -> captchaKey(activity) != null && !loadingCaptcha(activity));
        return captchaKey(activity);
    }

    /** Types the answer into the captcha dialog and presses OK. */
    static void answerCaptcha(CreateAccountActivity activity, String answer) throws Exception {
        AlertDialog dialog = dialogTitled(activity.getString(R.string.dialog_title_captcha));
        ((TextView) dialog.findViewById(R.id.input_captcha)).setText(answer);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The key of the captcha shown; the test reads the answer from the server by it. */
    static String captchaKey(CreateAccountActivity activity) {
        // Read by reflection from the private field mCaptchaKey; waitForCaptcha treats null as no
        // captcha yet.
        return ReflectionHelpers.getField(activity, "mCaptchaKey");
    }

    static boolean loadingCaptcha(CreateAccountActivity activity) {
        // True while the activity helper still has request 2 in progress; waitForCaptcha uses this
        // to wait for the image.
        return activity.getActivityHelper().hasWorkingRequest(2);
    }

    static ViewPager pager(Activity activity) {
        // The pager holding the sign-up pages: page 0 is the user info and page 1 the region and
        // consents.
        return activity.findViewById(R.id.layout_fragment_container);
    }

    /** Waits for the shown dialog with this title. */
    static AlertDialog dialogTitled(String title) throws Exception {
        // A one-element array lets the lambda pass the found dialog out, since locals captured by
        // a lambda must be effectively final.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView view = dialog.findViewById(R.id.alertTitle);
                // isShowing filters out dialogs that were shown and later dismissed.
                if (dialog.isShowing() && view != null && title.contentEquals(view.getText())) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static AlertDialog latestDialog() {
        // The most recently shown dialog, cast to the support AlertDialog that the pages use.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the visible copy of the field; if no copy is shown, shownView returns null and
     * the call throws NullPointerException.
     */
    static void setText(Activity activity, int id, String text) {
        ((TextView) shownView(activity.getWindow().getDecorView(), id)).setText(text);
    }

    /** The shown view of an id. */
    static View shownView(View view, int id) {
        // Depth-first, unlike ConsentsTest.shownView, and it returns null instead of throwing when
        // nothing matches; isShown checks the ancestors too, so a view inside a hidden copy is
        // skipped.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
