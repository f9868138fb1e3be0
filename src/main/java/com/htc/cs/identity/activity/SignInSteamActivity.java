/*
 * Signs in with a social account inside a WebView and returns the callback's parameters as result
 * extras. onCreate shows a progress dialog, loads the identity config if it is not yet available,
 * then clears cookies and loads the server's social sign-in page. The request carries a fresh
 * random state and a callback URL built from the config's base URI. SteamWebViewClient intercepts
 * navigation to that callback, parses its query and fragment, and finishes with RESULT_OK only
 * when the returned state matches, otherwise with RESULT_CANCELED.
 */
package com.htc.cs.identity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.workflow.InitializeConfigWorkflow;
import com.htc.lib1.cs.Hex;
import com.htc.lib1.cs.httpclient.URLEncodedUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class SignInSteamActivity extends WizardActivity {

    private WebView mWebView;
    private String mServerBaseUri;
    private Dialog mProgressDialog;
    private String mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIsWebActivity(true);
        super.onCreate(savedInstanceState);

        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        mWebView = new WebView(this);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Password saving is turned off for the sign-in page.
        ws.setSavePassword(false);

        mWebView.setWebViewClient(new SteamWebViewClient());
        setContentView(mWebView);

        IdentityConfigModel model = IdentityConfigModel.get(this);
        // startSignIn reads baseUri from the config, so when the config is not available
        // InitializeConfigWorkflow must run first.
        if (model.isAvailable()) {
            startSignIn();
        } else {
            new AsyncWorkflowTask.Builder<Void>(this, new InitializeConfigWorkflow(this))
                    .addResultHandler(new Workflow.ResultHandler<Void>() {
                        @Override
                        public boolean onResult(Activity activity, Void result) {
                            startSignIn();
                            return true;
                        }
                    }).build().executeOnThreadPool();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown again on every resume until the first page finishes and clears it;
        // onPause only dismisses it.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        setIsWebActivity(false);
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * 24 random bytes become a 48-character hex string.
     */
    private String randomStateString() {
        byte[] ran = new byte[24];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ran);
        return Hex.encodeHexString(ran);
    }

    /**
     * Read once from the config and cached, so the config must already be available on the first
     * call.
     */
    private String getServerBaseUri() {
        if (mServerBaseUri == null) {
            IdentityConfigModel model = IdentityConfigModel.get(this);
            mServerBaseUri = model.getConfig().baseUri;
        }
        return mServerBaseUri;
    }

    private String getRedirectURL() {
        String baseUri = getServerBaseUri();
        String ret = null;
        try {
            URL url = new URL(baseUri);
            StringBuilder sb = new StringBuilder(url.getProtocol());
            sb.append("://").append(url.getHost()).append("/auth/htcidsteam/callback");
            ret = sb.toString();
        } catch (MalformedURLException e) {
            mLogger.error("Error occur when parsing base url.");
            ret = "";
        }
        return ret;
    }

    private void startSignIn() {
        // clear all cookie before starting new signing-in process of steam.
        CookieManager.getInstance().removeAllCookie();

        // start loading steam sign-in page
        List<URLEncodedUtils.NameValuePair> params = new ArrayList<URLEncodedUtils.NameValuePair>();
        params.add(new URLEncodedUtils.NameValuePair("clientId", "YOUR_CLIENT_ID"));
        params.add(new URLEncodedUtils.NameValuePair("scope", "issuetoken email birthday profile.write"));
        params.add(new URLEncodedUtils.NameValuePair("callback", getRedirectURL()));
        // A new state is generated for each sign-in and kept so that the callback can be matched
        // against it.
        mState = randomStateString();
        params.add(new URLEncodedUtils.NameValuePair("state", mState));
        params.add(new URLEncodedUtils.NameValuePair("property", "5"));
        params.add(new URLEncodedUtils.NameValuePair("isFromWeb", "false"));

        // The service path is appended directly, so the base URI must already end with its
        // separator.
        StringBuilder sb = new StringBuilder(getServerBaseUri());
        sb.append("Services/Accounts/v2/signin_with_social_account_from_web?");
        sb.append(URLEncodedUtils.format(params));
        String url = sb.toString();
        mLogger.debugS("Load url: ", url);
        mWebView.loadUrl(url);
    }

    /**
     * Collects the query parameters and fragment pairs of the callback url.
     */
    @SuppressLint("HTCAddInfoWhenCatch")
    private Bundle parseResponse(String url) {
        Uri uri = Uri.parse(url);

        Bundle ret = new Bundle();

        // Only "code" is stored as an int, and a non-numeric value drops it;
        // "?code=200&state=ab#t=x" gives code 200, state "ab" and t "x".
        for (String qName : uri.getQueryParameterNames()) {
            if ("code".equals(qName)) {
                try {
                    int value = Integer.parseInt(uri.getQueryParameter(qName));
                    ret.putInt(qName, value);
                } catch (NumberFormatException e) {
                    // A non-numeric code is skipped.
                }
            } else {
                ret.putString(qName, uri.getQueryParameter(qName));
            }
        }

        // Fragment pairs are written after the query values, so a fragment name that repeats a
        // query name replaces it.
        for (URLEncodedUtils.NameValuePair pair : URLEncodedUtils.parse(uri.getEncodedFragment())) {
            ret.putString(pair.getName(), pair.getValue());
        }

        return ret;
    }

    /**
     * Every parsed value, state included, is returned as an extra.
     */
    private void finishActivity(Bundle option) {
        Intent data = new Intent();
        data.putExtras(option);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private class SteamWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Nulling the dialog once the first page finishes keeps onResume from showing it
            // again.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mLogger.verboseS(url);
            boolean ret = true;
            String redirectURL = getRedirectURL();
            // Matching is by prefix. Returning true stops the WebView from loading the callback
            // itself; every other URL returns false and loads normally.
            if (!TextUtils.isEmpty(redirectURL) && url.startsWith(redirectURL)) {
                Bundle response = parseResponse(url);
                // The callback is accepted only if its state equals the one sent with the request.
                if (mState != null && mState.equals(response.getString("state"))) {
                    finishActivity(response);
                } else {
                    mLogger.error("State of the callback does not match the sign-in request.");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }

}
