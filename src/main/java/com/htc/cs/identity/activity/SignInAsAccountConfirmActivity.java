/*
 * Shows a confirmation screen for the account already on the device, so the user can either
 * continue as that account or remove it and sign in with another. onCreate checks that the caller
 * may launch the screen, then fills in the name, email and sign-in tip from the account's user
 * data. Each resume starts a background profile fetch, or waits behind a network dialog first; the
 * fetch records the data-consent flag and refreshes the avatar. Continue either uses that flag or
 * cancels the pending fetch and runs a token check plus consent workflow, and a false answer opens
 * the consent screen. Every exit goes through setResultAndFinish, which on success returns the
 * sign-in timestamp as "accountTag".
 */
package com.htc.cs.identity.activity;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.cs.identity.dialog.SingleMessageCallbackDialog;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UserCanceledException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.cs.identity.workflow.CheckDataConsentWorkflow;
import com.htc.cs.identity.workflow.DownloadAvatarWrapper;
import com.htc.lib1.cs.ConnectivityHelper;
import com.htc.lib1.cs.account.HtcAccountHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;
import com.htc.lib1.theme.NavBarColorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SignInAsAccountConfirmActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {

    private ImageView mAccountIcon;
    private Button mContinueBtn;
    /**
     * Null until a profile result arrives, and set back to null when the consent screen returns
     * without RESULT_OK; asyncCheckDataConsentsAndFinish only tests it for null, not its value.
     */
    private Boolean mUserConsents;
    /**
     * Non-null from when asyncGetProfile builds the fetch until its result handler runs or
     * Continue cancels it; while it is set, asyncGetProfile does not build a second task.
     */
    private AsyncWorkflowTask mGetProfileTask;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Names the cached avatar file; stays null when user data is missing, and loadCacheAvatarIcon
     * then does nothing.
     */
    private String mAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = null;
        // The calling package is known only when the caller used startActivityForResult; an empty
        // value is passed on as null.
        if (!TextUtils.isEmpty(getCallingPackage())) {
            packageName = getCallingPackage();
        }

        // A refused caller gets RESULT_CANCELED before any layout is set.
        if (!PermissionCheckUtils.allowToLaunchIntent(this, packageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            setResultAndFinish(false);
            return;
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.sign_in_as_bkg));
        NavBarColorUtil.setNavBarBkg(getWindow());

        setContentView(R.layout.common_activity_sign_in_as_account_confirm);

        mAccountIcon = (ImageView) findViewById(R.id.user_icon);
        TextView signInTips = (TextView) findViewById(R.id.sign_in_tips);
        TextView accountName = (TextView) findViewById(R.id.account_name);
        TextView accountEmail = (TextView) findViewById(R.id.account_email);
        mContinueBtn = (Button) findViewById(R.id.continue_btn);
        mContinueBtn.setOnClickListener(this);

        // Sign in with another account
        LinkableTextView signInAnotherText = (LinkableTextView) findViewById(R.id.signin_another_account_txt);
        // The "%s" template holds a single link; clicking it shows a confirmation dialog with this
        // activity as its listener, so the answer arrives in onClick(DialogInterface, int).
        signInAnotherText.setLinkableText(
                "%s",
                new LinkableTextView.LinkText[] {
                        new LinkableTextView.LinkText(
                                getString(R.string.txt_sign_in_with_another_account),
                                new ClickableSpan() {

                                    @Override
                                    public void onClick(View widget) {
                                        DialogFragmentUtils.showDialog(
                                                SignInAsAccountConfirmActivity.this,
                                                SingleMessageCallbackDialog.newInstance(
                                                        R.string.dialog_title_sign_in_with_another_account,
                                                        R.string.dialog_msg_sign_in_with_another_account,
                                                        SignInAsAccountConfirmActivity.this, null));

                                    }
                                }) });
        // A transparent highlight keeps a tap on the link from leaving a coloured background
        // behind.
        signInAnotherText.setHighlightColor(Color.TRANSPARENT);

        HtcAuthenticatorHelper authHelper = new HtcAuthenticatorHelper(this);
        Account account = authHelper.getAccount();
        accountName.setText(account.name);

        try {
            UserDataHelper userDataHelper = authHelper.getUserDataHelper();
            String subType = userDataHelper.getSubType();
            // Read before the subtype branch so that the avatar lookup works for every account
            // type.
            mAccountId = userDataHelper.getAccountId().toString();
            // Subtype "com.htc.cs" shows the "continue as" tip with the social account name as the
            // email line; every other subtype hides that line (INVISIBLE keeps its space) and
            // names the provider in the tip instead.
            if ("com.htc.cs".equals(subType)) {
                signInTips.setText(R.string.txt_continue_as);
                accountEmail.setText(userDataHelper.getSocialAccountName());
            } else {
                accountEmail.setVisibility(View.INVISIBLE);

                String socialName = null;
                // An unlisted subtype, or a virtual subtype other than "qq" or "weibo", leaves
                // socialName null when it is formatted into the tip.
                switch (subType) {
                    case "com.facebook.auth.login":
                        socialName = getString(R.string.facebook_label);
                        break;
                    case "com.google":
                        socialName = getString(R.string.google_label);
                        break;
                    case "com.valvesoftware.android.steam":
                        socialName = getString(R.string.steam_label);
                        break;
                    case "com.htc.cn.virtual":
                        String legacySubtype = userDataHelper.getVirtualAccountSubType();
                        if ("qq".equals(legacySubtype)) {
                            socialName = getString(R.string.qq_label);
                        } else if ("weibo".equals(legacySubtype)) {
                            socialName = getString(R.string.sina_label);
                        }
                        break;
                }
                signInTips.setText(getString(R.string.txt_social_signed_in_tip, socialName));
            }
        } catch (HtcAccountNotExistsException e) {
            mLogger.error(e.getMessage());
            setResultAndFinish(false);
        } catch (MissingUserDataException e) {
            mLogger.warning(e.getMessage());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including the return from the consent or add-account screens. The
        // mGetProfileTask guard stops a second fetch while one is pending.
        if (ConnectivityHelper.get(this).isConnected()) {
            asyncGetProfile();
        } else {
            NetworkUnavailableDialog dialog = NetworkUnavailableDialog.newInstance();
            dialog.setOnClickListener(new NetworkUnavailableDialog.OnClickListener() {

                @Override
                public void onClick(NetworkUnavailableDialog dialog, int which) {
                    // Only the negative button cancels; once the network comes back, onAvailable
                    // starts the fetch instead.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        mLogger.debug("User cancel network setting");
                        setResultAndFinish(false);
                    }
                }
            });
            dialog.setOnNetworkAvailableListener(new NetworkUnavailableDialog.OnNetworkAvailableListener() {

                @Override
                public void onAvailable() {
                    asyncGetProfile();
                }
            });
            DialogFragmentUtils.showDialog(this, dialog, true);
        }
    }

    @Override
    public void onClick(View v) {
        // The Continue button is the only view registered with this listener.
        if (mContinueBtn == v) {
            asyncCheckDataConsentsAndFinish();
        }
    }

    /**
     * There are three cases. If a profile result has arrived, Continue succeeds at once. If no
     * fetch is pending and no result is known, for example after the consent screen was left, the
     * consent screen opens. If a fetch is still pending, it is cancelled and replaced by a
     * blocking token and consent check behind a progress dialog.
     */
    private void asyncCheckDataConsentsAndFinish() {
        if (mUserConsents != null) {
            handleResult(true);
        } else if (mGetProfileTask == null) {
            handleResult(false);
        } else {
            mGetProfileTask.cancel(true);
            mGetProfileTask = null;
            new AsyncWorkflowTask.Builder<Boolean>(this, new Workflow<Boolean>() {

                @Override
                public Boolean execute() throws ModelException, UnexpectedException {

                    SignInAsAccountConfirmActivity activity = SignInAsAccountConfirmActivity.this;
                    HtcAuthenticatorHelper helper = new HtcAuthenticatorHelper(activity);
                    try {
                        // The token is fetched first so that expired credentials or a cancelled
                        // re-sign-in surface before consent is checked. Each failure is wrapped in
                        // an exception that the handlers below sort by type.
                        helper.getDefaultAuthToken();
                    } catch (ReSignInRequiredException e) {
                        throw new InvalidCredentialsException(e);
                    } catch (OperationCanceledException e) {
                        throw new UserCanceledException("get profile.", e);
                    } catch (Exception e) {
                        throw new UnexpectedAccountException(e.getMessage(), e);
                    }
                    // A false consent result sends the user to UserConsentsActivity through
                    // handleResult.
                    return new CheckDataConsentWorkflow(activity).execute();
                }
            })
                    .setProgressDialog(
                            HtcProgressDialog.newInstance(this,
                                    getString(R.string.dialog_msg_please_wait)))
                    .addResultHandler(
                            new Workflow.ResultHandler<Boolean>() {
                                @Override
                                public boolean onResult(Activity activity, Boolean result) {
                                    handleResult(result);
                                    return true;
                                }
                            })
                    .addModelExpHandler(new Workflow.ModelExceptionHandler() {

                        @Override
                        public boolean onException(Activity activity, ModelException exp) {
                            // A cancelled re-sign-in leaves the screen open so the user can try
                            // again; any other model error cancels the whole screen.
                            if (exp instanceof UserCanceledException) {
                                mLogger.info("User cancel resign-in.");
                            } else {
                                mLogger.error(exp);
                                setResultAndFinish(false);
                            }
                            return true;
                        }
                    })
                    .addUnexpectedExpHandler(
                            new Workflow.UnexpectedExceptionHandler() {

                                @Override
                                public boolean onException(Activity activity,
                                        UnexpectedException exp) {
                                    mLogger.error(exp);
                                    setResultAndFinish(false);
                                    return true;
                                }
                            })
                    .build().executeOnThreadPool();
        }
    }

    /**
     * False opens the consent screen with request code 1, which onActivityResult handles; true
     * finishes with success.
     */
    private void handleResult(boolean result) {
        if (!result) {
            Intent intent = new Intent(this, UserConsentsActivity.class);
            startActivityForResult(intent, 1);
        } else {
            setResultAndFinish(true);
        }
    }

    /**
     * Looks for the avatar at cacheDir/avatar_icon/<accountId>.png. A missing file raises
     * FileNotFoundException, an IOException that is only logged, and a file that does not decode
     * leaves the current icon unchanged.
     */
    private void loadCacheAvatarIcon() {
        if (mAccountId != null && mAccountIcon != null) {
            try {
                File avatarFile = new File(getCacheDir() + "/avatar_icon", mAccountId + ".png");
                FileInputStream fis = new FileInputStream(avatarFile);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                fis.close();
                if (bmp != null) {
                    mAccountIcon.setImageBitmap(bmp);
                }
            } catch (IOException e) {
                mLogger.warning(e.getMessage());
            }
        }
    }

    private void asyncGetProfile() {
        // The cached avatar is shown straight away, before any network result.
        loadCacheAvatarIcon();

        if (mGetProfileTask == null) {
            // DownloadAvatarWrapper yields the account profile; its result stores the consent flag
            // and reloads the cached avatar only when the profile carries a picture.
            mGetProfileTask = new AsyncWorkflowTask.Builder<HtcAccountProfileV2>(
                    this, new DownloadAvatarWrapper(this))
                    .addResultHandler(new Workflow.ResultHandler<HtcAccountProfileV2>() {

                        @Override
                        public boolean onResult(Activity activity, HtcAccountProfileV2 result) {
                            mUserConsents = result.allowCollectUserData;
                            if (result.profilePicture != null) {
                                loadCacheAvatarIcon();
                            }
                            // Clearing the task marks the fetch as done, so the next
                            // asyncGetProfile may build a new one.
                            mGetProfileTask = null;
                            return true;
                        }
                    })
                    .addModelExpHandler(new Workflow.ModelExceptionHandler() {

                        @Override
                        public boolean onException(Activity activity, ModelException exp) {
                            mLogger.warning(exp);
                            return true;
                        }
                    })
                    .addUnexpectedExpHandler(new Workflow.UnexpectedExceptionHandler() {

                        @Override
                        public boolean onException(Activity activity, UnexpectedException exp) {
                            mLogger.warning(exp);
                            return true;
                        }
                    }).build();
            // The task is built even when offline but runs only when connected. An unexecuted task
            // still counts as pending, both for asyncGetProfile and for Continue.
            if (ConnectivityHelper.get(this).isConnected()) {
                mGetProfileTask.executeOnThreadPool();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the sign-in-another dialog acts; other buttons just close
        // it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            signInAnotherAccount();
        }
    }

    /**
     * Removes the account on a worker thread behind a progress dialog. A failed removal cancels
     * the screen; a successful one launches this package's add-account flow with request code 0.
     */
    private void signInAnotherAccount() {
        new AsyncWorkflowTask.Builder<Boolean>(this, new Workflow<Boolean>() {
            @Override
            public Boolean execute() {
                HtcAccountHelper helper = new HtcAccountHelper(SignInAsAccountConfirmActivity.this);
                try {
                    helper.removeAccount();
                } catch (IOException e) {
                    mLogger.error(e.getMessage());
                    return false;
                }
                return true;
            }
        }).addResultHandler(
                new Workflow.ResultHandler<Boolean>() {
                    @Override
                    public boolean onResult(Activity activity, Boolean removeAccountSuccess) {
                        if (!removeAccountSuccess) {
                            mLogger.error("Fail to remove account.");
                            setResultAndFinish(false);
                            return true;
                        }

                        // The calling package is passed as source package, source service and
                        // integratedAppId, and it is null when the caller did not start this
                        // screen for a result.
                        String packageName = getCallingPackage();
                        Intent intent = new Intent("com.htc.cs.identity.ADD_ACCOUNT");
                        intent.setPackage(getPackageName());
                        Bundle data = new Bundle();
                        data.putString("requestType", "signInSignUp");
                        data.putString("com.htc.cs.identity.SOURCE_PACKAGE", packageName);
                        data.putString("com.htc.cs.identity.SOURCE_SERVICE", packageName);
                        Bundle options = new Bundle();
                        options.putString("requestType", "signInSignUp");
                        options.putString("integratedAppId", packageName);
                        data.putBundle("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
                        intent.putExtras(data);

                        startActivityForResult(intent, 0);
                        return true;
                    }
                })
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .build().executeOnThreadPool();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 (add account) passes its outcome straight through. Request 1 (consent)
        // succeeds on RESULT_OK; otherwise it clears mUserConsents, so the next Continue opens the
        // consent screen again unless a new fetch has stored a value.
        if (requestCode == 0) {
            setResultAndFinish(resultCode == Activity.RESULT_OK);
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setResultAndFinish(true);
            } else {
                mUserConsents = null;
            }
        }
    }

    /**
     * Success reads the sign-in timestamp asynchronously before finishing, while cancellation
     * finishes immediately with no data.
     */
    private void setResultAndFinish(boolean result) {
        if (result) {
            asyncPrepareTimestampAndFinish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void asyncPrepareTimestampAndFinish() {
        final HtcAuthenticatorHelper helper = new HtcAuthenticatorHelper(this);
        new AsyncWorkflowTask.Builder<String>(this, new Workflow<String>() {
            @Override
            public String execute() {
            String signInTime = null;
            try {
                // A missing account is only logged and yields a null timestamp rather than failing
                // the workflow.
                signInTime = helper.getUserDataHelper().getSignInTimestamp();
            } catch (HtcAccountNotExistsException e) {
                mLogger.error(e.getMessage());
            }
            return signInTime;
            }
        }).addResultHandler(new Workflow.ResultHandler<String>() {

            @Override
            public boolean onResult(Activity activity, String timestamp) {
                Intent intent = null;
                // Without a timestamp, RESULT_OK is still returned, with a null intent and so no
                // "accountTag" extra.
                if (timestamp != null) {
                    intent = new Intent();
                    intent.putExtra("accountTag", timestamp);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
        }).setProgressDialog(
                HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .build().executeOnThreadPool();
    }

}
