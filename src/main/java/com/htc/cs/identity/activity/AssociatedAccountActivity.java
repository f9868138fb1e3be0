/*
 * Shows the account details carried in a ConfirmAccountInfo extra: the social email, and one
 * clickable row per associated account. Tapping a row starts the matching sign-in activity for
 * result, and a RESULT_OK from that activity is passed straight back to this screen's caller. One
 * provider first needs the GET_ACCOUNTS runtime permission, which goes through
 * RuntimePermissionHelper, the rationale dialog's dismiss callback and onRequestPermissionsResult.
 * A separate link ends the screen as cancelled with a signInWithAnother flag.
 */
package com.htc.cs.identity.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.LegalTipsPrivacyClickableSpan;
import com.htc.cs.identity.LegalTipsTosClickableSpan;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ResourcesHelper;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.cs.identity.widget.LinkableTextView;

public class AssociatedAccountActivity extends WizardActivity implements PermissionRationaleDialog.DialogDismissListener {

    /**
     * Used for every sign-in started from this screen. onActivityResult does not check it, so any
     * RESULT_OK child result is forwarded.
     */
    private static final int REQUEST_SIGN_IN_WITH_ANOTHER = 1;
    private ConfirmAccountInfo mConfirmAccount;
    private RuntimePermissionHelper mRuntimePermissionHelper;
    private ResourcesHelper mResourcesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSubContentView(R.layout.common_activity_associated_account);
        setTitleText(R.string.title_personalize_services_contents);
        hideFooter(false);

        hideNextBtn(true);

        // Outside OOBE the back button gets its own text and loses its arrow.
        if (!mActivityHelper.isOOBE()) {
            setBackBtnText(R.string.va_back);
            removeBackButtonArrow();
        }

        mRuntimePermissionHelper = new RuntimePermissionHelper(this);
        mResourcesHelper = new ResourcesHelper(this);

        initUI();
    }

    private void initUI() {
        mLogger.debugS(getIntent());
        // Show social email tips.
        Bundle confirmAccount = getIntent().getBundleExtra(
                "com.htc.cs.identity.CONFIRM_ACCOUNT");
        // The provider here comes from the CONFIRM_ACCOUNT bundle, not from mConfirmAccount, and
        // is used only to label the email tip.
        String provider = IdentityAuthenticatorHelper.getStringFromBundle(confirmAccount,
                "accountType");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The ASSOCIATED_ACCOUNT extra must be present, because the checks below read its fields
        // directly.
        mConfirmAccount = (ConfirmAccountInfo) bundle
                .getSerializable("com.htc.cs.identity.ASSOCIATED_ACCOUNT");
        if (mConfirmAccount.account != null) {
            TextView txtSocialEmailTips = (TextView) findViewById(R.id.txt_social_email_tips);
            // getSocialTypeString maps the provider to a label. An unrecognised provider puts an
            // empty label into the formatted tip.
            txtSocialEmailTips.setText(String.format(
                    getString(R.string.txt_social_email_tips), getSocialTypeString(provider)));
            txtSocialEmailTips.setVisibility(View.VISIBLE);

            TextView txtSocialEmail = (TextView) findViewById(R.id.txt_social_email);
            txtSocialEmail.setText(mConfirmAccount.account.email);
        }

        if (mConfirmAccount.associatedAccount != null) {
            LinearLayout otherAccounts = (LinearLayout) findViewById(R.id.list_other_accounts);
            // Clearing existing children makes sure the list holds only the rows added by this
            // loop.
            if (otherAccounts.getChildCount() > 0) {
                otherAccounts.removeAllViews();
            }
            for (final ConfirmAccountInfo.AccountInfo acc : mConfirmAccount.associatedAccount) {
                // Copied into final locals so that each row's click listener captures its own
                // provider and email.
                final String accountType = acc.provider;
                final String accountName = acc.email;

                // Inflated with a null parent, then attached explicitly by addView at the end of
                // each iteration.
                View view = getLayoutInflater()
                        .inflate(R.layout.common_listitem_icon_1linetext, null);

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                icon.setImageDrawable(getIcon(accountType));

                TextView text = (TextView) view.findViewById(R.id.text1);
                text.setText(accountName);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // start Sign-in activity by type
                        signInWithAnotherAccount(accountType, accountName);
                    }
                });

                otherAccounts.addView(view);
            }
        }

        LinkableTextView txtOtherAccountTips = (LinkableTextView) findViewById(R.id.txt_other_accounts_tips);
        txtOtherAccountTips.setLinkableText(R.string.txt_sign_in_other_accounts_tips,
                new LinkableTextView.LinkText[] {
                        new LinkableTextView.LinkText(
                                getString(R.string.txt_sign_in_with_another),
                                new ClickableSpan() {
                                    @Override
                                    public void updateDrawState(final TextPaint textPaint) {
                                        // Keeps the link coloured like a link, but without an
                                        // underline.
                                        textPaint.setColor(textPaint.linkColor);
                                        textPaint.setUnderlineText(false);
                                    }

                                    @Override
                                    public void onClick(View view) {
                                        // The link does not start a sign-in itself. It ends this
                                        // screen with RESULT_CANCELED and a signInWithAnother
                                        // extra set to true.
                                        Intent intent = new Intent();
                                        intent.putExtra(
                                                "signInWithAnother",
                                                true);
                                        setResult(RESULT_CANCELED, intent);
                                        finish();
                                    }
                                })
                });

        setupLegalText();
    }

    /**
     * Both legal links receive the OOBE state so their spans can act on it.
     */
    private void setupLegalText() {
        LinkableTextView privacyPolicyAndTermsText = (LinkableTextView) findViewById(R.id.txt_legal_tips);
        privacyPolicyAndTermsText
                .setLinkableText(
                        R.string.txt_sign_in_legal_tips,
                        new LinkableTextView.LinkText[] {
                                new LinkableTextView.LinkText(
                                        getString(R.string.txt_sign_in_legal_tips_tos_link),
                                        new LegalTipsTosClickableSpan(this, mActivityHelper
                                                .isOOBE())),
                                new LinkableTextView.LinkText(
                                        getString(R.string.txt_sign_in_legal_tips_privacy_link),
                                        new LegalTipsPrivacyClickableSpan(this, mActivityHelper
                                                .isOOBE())) });
    }

    /**
     * Only RESULT_OK is forwarded, with the child's data, and it ends this screen. Any other
     * result leaves the account list showing so the user can pick again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Granting the permission continues straight into signInGoogle. Denial does nothing, and the
     * screen stays as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        mRuntimePermissionHelper.onRequestGetAccountPermissionsResult(requestCode, permissions,
                grantResults, new RuntimePermissionHelper.PermissionResultListener() {

                    @Override
                    public void onGranted() {
                        signInGoogle();
                    }

                    @Override
                    public void onDenied() {

                    }
                });

    }

    /**
     * The real permission request is made only after the rationale dialog closes, and its outcome
     * arrives in onRequestPermissionsResult.
     */
    @Override
    public void onDialogDismissed() {
        mRuntimePermissionHelper.requestGetAccountPermission();
    }

    /**
     * Builds each row icon as a provider-coloured background layer under the provider's drawable
     * from getMutateDrawable. Any provider string not listed gets the default colours and icon.
     */
    private Drawable getIcon(String accountType) {
        if ("google".equals(accountType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_google_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_google) });
        } else if ("facebook".equals(accountType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_facebook_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_facebook) });
        } else if ("weibo".equals(accountType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_sina_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_sina) });
        } else if ("qq".equals(accountType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_qq_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_qq) });
        } else if ("steam".equals(accountType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_steam_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_steam) });
        } else {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.icon_htc_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.stat_notify_htc_direct) });
        }
    }

    /**
     * Matches a different set of strings than getIcon: "signIn…" action names rather than provider
     * ids. For example, "signInQQ" yields the qq_label string, and anything unmatched yields "".
     */
    private String getSocialTypeString(String type) {
        if ("signIn".equals(type)) {
            return "HTC";
        } else if ("signInFacebook".equals(type)) {
            return getString(R.string.facebook_label);
        } else if ("signInGoogle".equals(type)) {
            return getString(R.string.google_label);
        } else if ("signInSina".equals(type)) {
            return getString(R.string.sina_label);
        } else if ("signInQQ".equals(type)) {
            return getString(R.string.qq_label);
        } else if ("signInSteam".equals(type)) {
            return getString(R.string.steam_label);
        } else {
            return "";
        }
    }

    /**
     * The permission-gated provider either goes straight to signInGoogle or first shows the
     * rationale, then returns. Every other row gets an intent carrying the source service and the
     * add-account options, with the target activity chosen by provider. Only the "htc" row also
     * passes the row's email in EMAIL_ADDRESS. "all" opens the general add-account screen, and an
     * unknown provider starts nothing.
     */
    private void signInWithAnotherAccount(String input, String accountName) {
        if ("google".equals(input)) {
            if (mRuntimePermissionHelper.isGetAccountPermissionGranted()) {
                signInGoogle();
            } else {
                mRuntimePermissionHelper.requestGetAccountPermissionRationale();
            }
            return;
        }
        Intent intent = new Intent();
        ServiceNameUtils.passSourceService2Intent(intent, getIntent());
        intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", mActivityHelper
                .getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS"));
        if ("all".equals(input)) {
            intent.setClass(this, AddAccountActivity.class);
        } else if ("htc".equals(input)) {
            intent.setClass(this, SignInActivity.class);
            intent.putExtra("com.htc.cs.identity.EMAIL_ADDRESS", accountName);
        } else if ("facebook".equals(input)) {
            intent.setClass(this, SignInWithFacebookActivity.class);
        } else if ("weibo".equals(input)) {
            intent.setClass(this, SignInWithSinaActivity.class);
        } else if ("qq".equals(input)) {
            intent.setClass(this, SignInWithQQActivity.class);
        } else if ("steam".equals(input)) {
            intent.setClass(this, SignInWithSteamActivity.class);
        } else {
            return;
        }
        startActivityForResult(intent, REQUEST_SIGN_IN_WITH_ANOTHER);
    }

    /**
     * Uses the same source service and options extras as the other providers, plus the
     * force-choose-account flag. It is reached directly once the permission is held, or from
     * onGranted.
     */
    private void signInGoogle() {
        Intent intent = new Intent();
        ServiceNameUtils.passSourceService2Intent(intent, getIntent());
        intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", mActivityHelper
                .getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS"));
        intent.setClass(this, SignInWithGoogleActivity.class);
        intent.putExtra("com.htc.cs.identity.GOOGLE_FORCE_CHOOSE_ACCOUNT", true);
        startActivityForResult(intent, REQUEST_SIGN_IN_WITH_ANOTHER);
    }

}
