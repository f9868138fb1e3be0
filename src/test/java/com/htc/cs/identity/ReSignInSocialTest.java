/*
 * Checks that an account signed in through Facebook, Google, QQ, Weibo or Steam can sign in again
 * after the server revokes its tokens. Each test first signs in through the matching workflow and
 * then removes the social-side credential the account would otherwise reuse. Next,
 * refusedAuthToken asks the bound authenticator for a token on behalf of ReSignInTest.APP and
 * checks which re-sign-in activity the returned intent targets. The test then drives that
 * activity, and assertAppGotItsToken checks that the same Response ends up holding a token the
 * server granted to APP. The sign-in must come before refusedAuthToken, because onlyAccount needs
 * an account to exist.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.htc.cs.identity.activity.ReSignInWithFacebookActivity;
import com.htc.cs.identity.activity.ReSignInWithGoogleActivity;
import com.htc.cs.identity.activity.ReSignInWithQQActivity;
import com.htc.cs.identity.activity.ReSignInWithSinaActivity;
import com.htc.cs.identity.activity.ReSignInWithSteamActivity;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.cs.identity.workflow.SignInWithFacebookWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.cs.identity.workflow.SignInWithGoogleWorkflow;
import com.htc.cs.identity.workflow.SignInWithQQWorkflow;
import com.htc.cs.identity.workflow.SignInWithSinaWorkflow;
import com.htc.cs.identity.workflow.SignUpWithSteamWorkflow;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

import localserver.WeiboApi;

/**
 * Re-sign-in of accounts of the social sub-types when the server refuses their tokens.
 */
public class ReSignInSocialTest extends ServerTestCase {

    /**
     * Passed to the Facebook, QQ, Weibo and Steam workflows in the argument slot where the Google
     * sign-in passes null.
     */
    private static final String SECOND_EMAIL = "social@example.com";
    /**
     * Builds the Steam token "steam-token-steam5005" that steamSignIn appends to the sign-in page
     * URL.
     */
    private static final String STEAM_ID = "steam5005";
    /**
     * Base URI of the user-data provider; a key name is appended to it to address one row, as in
     * USER_DATA + "qqToken".
     */
    private static final String USER_DATA = "content://com.htc.cs.identity.provider.userdata/userdata/";

    /**
     * Returns the first "com.htc.cs" account and throws ArrayIndexOutOfBoundsException when there
     * is none, so it is only called after a sign-in workflow has run.
     */
    private Account onlyAccount() {
        return AccountManager.get(context()).getAccountsByType("com.htc.cs")[0];
    }

    /** getAuthToken for the app once the server has revoked the account's tokens. */
    private Intent refusedAuthToken(Response response, Class<? extends Activity> expected) throws Exception {
        ReSignInTest.installApp(ReSignInTest.APP);
        // Social accounts are revoked by their stored accountId user data, whereas ReSignInTest
        // revokes by email.
        server.revokeTokensOfId(AccountManager.get(context()).getUserData(onlyAccount(), "accountId"));
        // The outcome is read from response.result as soon as this call returns, so the
        // authenticator is expected to have answered by then.
        bindAuthenticator().getAuthToken(response, onlyAccount(), "default",
                callerOptions(ReSignInTest.APP));
        // Because the tokens are refused, the result holds KEY_INTENT instead of a token, and the
        // target class shows which re-sign-in screen was picked for the account's sub-type.
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertAppGotItsToken(Activity activity, Response response) throws Exception {
        // The activity finishing marks the end of re-sign-in, and only then is the token read from
        // the same Response that first carried the intent.
        waitUntil(activity::isFinishing);
        String token = response.result.getString(AccountManager.KEY_AUTHTOKEN);
        // The server's grant for the token must name APP, which shows the token was issued for the
        // calling app.
        assertTrue(server.appTokenGrant(token).contains(ReSignInTest.APP));
    }

    @Test
    public void facebook() throws Exception {
        // Signs in with the Facebook test user, whose token is TOKEN_PREFIX followed by the user
        // id.
        new SignInWithFacebookWorkflow(context(), false,
                new FacebookCredentials(LoginManager.TEST_USER_NAME, LoginManager.TEST_USER_ID,
                        LoginManager.TOKEN_PREFIX + LoginManager.TEST_USER_ID),
                null, null, "US", null, true, SECOND_EMAIL, false, context().getPackageName()).execute();
        // Signed out of Facebook on the device: the app has no Facebook token to sign in again.
        LoginManager.getInstance().logOut();
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, ReSignInWithFacebookActivity.class));
        assertAppGotItsToken(activity, response);
        // Re-sign-in must keep the Facebook sub-type on the stored account.
        assertEquals("com.facebook.auth.login", AccountManager.get(context())
                .getUserData(onlyAccount(), "accountSubType"));
    }

    @Test
    public void google() throws Exception {
        // The Google account is put on the device and GET_ACCOUNTS is granted before the sign-in,
        // so the workflow can find that account.
        Account google = new Account(GoogleSignIn.TEST_USER_EMAIL, "com.google");
        ShadowAccountManager accounts = Shadows.shadowOf(AccountManager.get(context()));
        accounts.addAccount(google);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.GET_ACCOUNTS);
        new SignInWithGoogleWorkflow(context(), false, GoogleSignIn.TEST_USER_EMAIL,
                GoogleSignIn.TEST_USER_ID, null, null, "US", null, true, null, false,
                context().getPackageName()).execute();
        // The Google account is gone from the device: the user has to pick it again.
        AccountManager.get(context()).removeAccountExplicitly(google);
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, ReSignInWithGoogleActivity.class));

        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The Google re-sign-in activity starts a picker for result; the account is added back
        // before the picker runs so that it can be chosen.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        accounts.addAccount(google);
        Activity signInScreen = startActivity(picker.intent);
        // Passes the picker's result code and intent back to the waiting activity, standing in for
        // onActivityResult.
        shadow.receiveResult(picker.intent, Shadows.shadowOf(signInScreen).getResultCode(),
                Shadows.shadowOf(signInScreen).getResultIntent());
        assertAppGotItsToken(activity, response);
    }

    @Test
    public void qq() throws Exception {
        String qqToken = Tencent.TOKEN_PREFIX + Tencent.TEST_USER_OPEN_ID;
        // A virtual-account token is obtained from the QQ token first, and its uid and access
        // token are then fed into the QQ sign-in.
        VirtualAccountToken vToken = new SignInVirtualAccountWorkflow(context(), qqToken,
                VirtualAccountResource.RequestType.ADD_ACCOUNT, VirtualAccountResource.AccountType.QQ,
                context().getPackageName()).execute();
        new SignInWithQQWorkflow(context(), false, vToken.getUid(), "QQ Test User",
                vToken.getAccessToken(), Tencent.TEST_USER_OPEN_ID, qqToken, null, null, null, true,
                SECOND_EMAIL, false, context().getPackageName()).execute();
        // Another app has cleared the cached virtual-account and QQ tokens.
        ContentResolver resolver = context().getContentResolver();
        // Both cached rows go, so the authenticator has neither the virtual-account token nor the
        // QQ token to fall back on.
        resolver.delete(Uri.parse(USER_DATA + "virtualAccountToken"), null, null);
        resolver.delete(Uri.parse(USER_DATA + "qqToken"), null, null);
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, ReSignInWithQQActivity.class));
        assertAppGotItsToken(activity, response);
        // Re-sign-in must keep the "qq" virtual-account sub-type.
        assertEquals("qq", AccountManager.get(context()).getUserData(onlyAccount(), "virtualAccountSubType"));
    }

    @Test
    public void sina() throws Exception {
        String sinaToken = SsoHandler.TOKEN_PREFIX + SsoHandler.TEST_USER_UID;
        VirtualAccountToken vToken = new SignInVirtualAccountWorkflow(context(), sinaToken,
                VirtualAccountResource.RequestType.ADD_ACCOUNT, VirtualAccountResource.AccountType.SINA,
                context().getPackageName()).execute();
        // Signs in with the name "Old Weibo Name" so that the later sinaName check can show the
        // name was replaced by the one the local Weibo API returns.
        new SignInWithSinaWorkflow(context(), false, vToken.getUid(), "Old Weibo Name",
                vToken.getAccessToken(), SsoHandler.TEST_USER_UID, sinaToken, null, null, null, true,
                SECOND_EMAIL, false, context().getPackageName()).execute();
        // Another app has cleared the cached virtual-account and Weibo tokens.
        ContentResolver resolver = context().getContentResolver();
        resolver.delete(Uri.parse(USER_DATA + "virtualAccountToken"), null, null);
        resolver.delete(Uri.parse(USER_DATA + "sinaToken"), null, null);
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, ReSignInWithSinaActivity.class));
        // After re-sign-in, sinaName must equal WeiboApi.SCREEN_NAME and the sub-type must read
        // "weibo".
        assertAppGotItsToken(activity, response);
        AccountManager accounts = AccountManager.get(context());
        assertEquals("weibo", accounts.getUserData(onlyAccount(), "virtualAccountSubType"));
        assertEquals(WeiboApi.SCREEN_NAME, accounts.getUserData(onlyAccount(), "sinaName"));
    }

    /** What the browser does on the Steam page: signs in with the Steam token, returns the redirect. */
    private static String steamSignIn(String pageUrl) throws Exception {
        // Appends the Steam token to the page URL; redirects are not followed, so the 302 response
        // and its Location header stay readable.
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl + "&steamToken=steam-token-"
                + STEAM_ID).openConnection();
        page.setInstanceFollowRedirects(false);
        // Anything other than a 302 fails the test here, because without the redirect there is no
        // callback URL to return.
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    @Test
    public void steam() throws Exception {
        // A first Steam sign-in needs a sign-up, as the app does after "confirm required".
        String callback = steamSignIn(server.baseUrl()
                + "Services/Accounts/v2/signin_with_social_account_from_web?callback="
                + "http://127.0.0.1/auth/htcidsteam/callback&state=first");
        // The redirect carries a signupToken query parameter, and the Steam sign-up takes it to
        // create the account.
        new SignUpWithSteamWorkflow(context(), false, Uri.parse(callback).getQueryParameter("signupToken"),
                SECOND_EMAIL, false, null, null, "US", null, context().getPackageName()).execute();
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, ReSignInWithSteamActivity.class));

        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The Steam re-sign-in activity opens a web screen for result, and the test finds its
        // WebView as the first child of the content view.
        Intent web = shadow.getNextStartedActivityForResult().intent;
        Activity webActivity = startActivity(web);
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);
        // Performs the Steam sign-in against the page the WebView last loaded and hands the
        // redirect to the WebViewClient, as a navigation in the WebView would.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                steamSignIn(shadowWebView.getLastLoadedUrl()));
        // Passes the web screen's result back to the re-sign-in activity, which then answers the
        // app's token request.
        shadow.receiveResult(web, Shadows.shadowOf(webActivity).getResultCode(),
                Shadows.shadowOf(webActivity).getResultIntent());
        assertAppGotItsToken(activity, response);
    }
}
