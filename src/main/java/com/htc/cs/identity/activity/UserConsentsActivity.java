/*
 * A setup-wizard step that shows the signed-in account's data-collection consent, location and
 * e-mail preferences, pre-fills them from the server profile and saves the user's choices back.
 * onCreate swaps the wizard's scroll view for its own content and attaches the consents fragment.
 * On every resume, once the network is available, a background workflow fetches the profile and
 * loads the region list, and its result handler copies the values into the fragment. The Next
 * button sends the choices through UpdateProfileWorkflow and, on success, stores the consent
 * locally and finishes with RESULT_OK. A failed load, a declined network dialog or Back finish
 * with RESULT_CANCELED.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.fragment.UserConsentsFragment;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.GetProfileWorkflow;
import com.htc.cs.identity.workflow.UpdateProfileWorkflow;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment reports consent changes back through the implemented listener, which initFragment
 * registers.
 */
public class UserConsentsActivity extends WizardActivity implements UserConsentsFragment.OnDataConsentsCheckedListener {

    /**
     * Set in initFragment during onCreate; the profile handler and the Next button both use it, so
     * initFragment must run before either.
     */
    private UserConsentsFragment mFragment;

    /**
     * Last fetched profile, replaced on every load; null when the fetch returned null.
     */
    private HtcAccountProfileV2 mProfile;

    /**
     * Set to this in onCreate; the background workflow uses it to reach RegionsHelper and the
     * identity config.
     */
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // Prepare target content layout
        View content = LayoutInflater.from(this).inflate(R.layout.common_activity_add_account, null);

        // The view is inflated without a parent, so its params are normally null; either branch
        // ends with weight-1 params so the content fills the space left in the host LinearLayout.
        LinearLayout.LayoutParams lpContent = (LinearLayout.LayoutParams) content.getLayoutParams();
        if (lpContent == null) {
            lpContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        } else {
            lpContent.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lpContent.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        lpContent.weight = 1;
        content.setLayoutParams(lpContent);

        // Inject target content layout to OOBE host layout (replace the
        // original one)
        View originalContainer = findViewById(R.id.suw_scroll_view);
        // One of the two scroll-view ids must exist and its parent must be a LinearLayout, or the
        // cast or getParent call below fails.
        if (originalContainer == null) {
            originalContainer = findViewById(R.id.suw_bottom_scroll_view);
        }
        LinearLayout parent = (LinearLayout) originalContainer.getParent();

        // Inserting just after the original keeps the new content in the same slot; GONE then
        // removes the original from layout entirely.
        parent.addView(content, parent.indexOfChild(originalContainer) + 1);
        originalContainer.setVisibility(View.GONE);

        this.hideTitle(true);

        this.hideFooter(false);
        this.setNextBtnEnabled(true);
        // In OOBE this is an intermediate step labelled Next; otherwise it is the final step,
        // labelled Finish, with no arrow and no Back button.
        if (mActivityHelper.isOOBE()) {
            setNextBtnText(R.string.va_next);
        } else {
            setNextBtnText(R.string.va_finish);
            removeNextButtonArrow();
            hideBackBtn(true);
        }
        
        // Runs after the content is in place and before any profile load can reach mFragment.
        initFragment();
        
        GAUtils.setScreenName("Personalized Page");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Returns true when connected; otherwise a dialog is shown whose available-callback starts
        // the load later and whose negative button cancels the step. Because this runs on every
        // resume, returning to the page re-fetches and overwrites the fragment's values.
        boolean isNetworkReady = mActivityHelper.hasConnectivityOrShowWarningDialog(mNetworkUnavailableListener,
                new NetworkUnavailableDialog.OnNetworkAvailableListener() {

                    @Override
                    public void onAvailable() {
                        asyncGetProfileAndSetupFragment();
                    }
                });

        if (isNetworkReady) {
            asyncGetProfileAndSetupFragment();
        }
    }

    /**
     * Runs the fetch on the thread pool behind a progress dialog, then delivers the profile or the
     * exception to the handlers below on the host activity.
     */
    private void asyncGetProfileAndSetupFragment() {
        mLogger.verbose();

        new AsyncWorkflowTask.Builder<>(this, new Workflow<HtcAccountProfileV2>() {

                    @Override
                    public HtcAccountProfileV2 execute() throws ModelException, UnexpectedException {
                        // Profile errors propagate to the exception handlers, but a region failure
                        // is only printed, so the profile is still returned and the location
                        // lookup works with whatever regions RegionsHelper already holds.
                        HtcAccountProfileV2 profile = new GetProfileWorkflow(UserConsentsActivity.this).execute();
                        // The regions that the result handler looks the location up in are loaded
                        // here, off the main thread.
                        try {
                            RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
                        } catch (GetRegionsFailedException e) {
                            e.printStackTrace();
                        }
                        return profile;
                    }
                })
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new Workflow.ResultHandler<HtcAccountProfileV2>() {

                    @Override
                    public boolean onResult(Activity host, HtcAccountProfileV2 profile) {
                        mProfile = profile;
                        // A null profile leaves the fragment's defaults in place and only logs a
                        // warning.
                        if (mProfile != null) {
                            // sync personal data preference
                            if (mProfile.allowCollectUserData != null) {
                                mFragment.setCollectDataConsents(profile.allowCollectUserData);
                            }

                            String location = mProfile.location;
                            RegionsHelper regionHelper = RegionsHelper.get(mContext);
                            
                            // The profile's location is looked up as a country code; the region's
                            // display name is what the fragment shows.
                            IdentityRegion region = regionHelper.findRegionByCountryCode(location, true);
                            if (region != null) {
                                mFragment.setLocation(region.getName());
                               
                                if (TextUtils.isEmpty(mFragment.getLocation()))
                                    mFragment.setLocation(region.getName());
                            }else{
                                IdentityRegion region2 = regionHelper.findRegionByCountryCode(location, true);
                                if (region2 != null) {
                                    mFragment.setLocation(region2.getName());
                                }
                            }

                            // email communication
                            mFragment.setCommunicationVive(mProfile.sendEmailAboutViveProducts);
                            // These two server fields map to the fragment's Vive and HTC choices;
                            // onBtnNextClick writes them back under the same keys.
                            mFragment.setCommunicationHTC(mProfile.sendEmailAboutOtherProducts);
                        } else {
                            mLogger.warning("Profile is unavailable");
                        }
                        return true;
                    }
                })
                .addUnexpectedExpHandler(new Workflow.UnexpectedExceptionHandler() {

                    // A failed load ends the step: cancel result carrying the caller's "intent"
                    // extra, then finish.
                    @Override
                    public boolean onException(Activity host, UnexpectedException error) {
                        mLogger.warning(error.getMessage());
                        setCancelResult();
                        finish();
                        return true;
                    }
                })
                .addModelExpHandler(new Workflow.ModelExceptionHandler() {

                    // Model errors are handled the same way as unexpected errors: cancel and
                    // finish.
                    @Override
                    public boolean onException(Activity host, ModelException error) {
                        mLogger.warning(error.getMessage());
                        setCancelResult();
                        finish();
                        return true;
                    }
                })
                .build().executeOnThreadPool();
    }

    /**
     * Only the negative button cancels the step; any other button is left to the dialog itself.
     */
    private NetworkUnavailableDialog.OnClickListener mNetworkUnavailableListener = new NetworkUnavailableDialog.OnClickListener() {

        @Override
        public void onClick(NetworkUnavailableDialog dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                setCancelResult();
                finish();
            }
        }
    };

    /**
     * Maps the account's subtype to the "signInType" fragment argument, e.g. "com.google" gives
     * "signInGoogle". An unknown subtype, a missing account or missing user data keeps the default
     * "signIn".
     */
    private void setAccountTypeArgument(Bundle fragArgs) {
        final String defaultAction = "signIn";
        String action = defaultAction;

        try {
            HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(this);
            UserDataHelper userDataHelper = accountHelper.getUserDataHelper();
            String saType = userDataHelper.getSubType();

            switch (saType) {
                case "com.htc.cs":
                    action = "signIn";
                    break;
                case "com.facebook.auth.login":
                    action = "signInFacebook";
                    break;
                case "com.valvesoftware.android.steam":
                    action = "signInSteam";
                    break;
                case "com.google":
                    action = "signInGoogle";
                    break;
                case "com.htc.cn.virtual":
                    // Any virtual subtype other than "qq", including none, is treated as Sina.
                    if ("qq".equals(userDataHelper.getVirtualAccountSubType())) {
                        action = "signInQQ";
                    } else {
                        action = "signInSina";
                    }
                    break;
                default:
                    // ignore
                    break;
            }
        } catch (HtcAccountNotExistsException e) {
            mLogger.error(e);
        } catch (MissingUserDataException e) {
            mLogger.error(e);
        }

        // Written on every path, including after a caught exception, so the fragment always
        // receives a type.
        fragArgs.putString("signInType", action);
    }

    /**
     * Reuses the fragment found by tag when the activity is recreated, so only one instance
     * exists; new arguments reach only a newly created fragment, and a restored one keeps its
     * original arguments.
     */
    private void initFragment() {
        
        // FragmentArguments
        Bundle fragArgs = new Bundle();
        setAccountTypeArgument(fragArgs);
        fragArgs.putBoolean("isoobe", getActivityHelper().isOOBE());
        
        // Handle Fragment Instance
        mFragment = (UserConsentsFragment) getFragmentManager()
                .findFragmentByTag("com.htc.cs.identity.TAG_USER_CONSENTS");
        if (mFragment == null) {
            mFragment = new UserConsentsFragment();
            mFragment.setArguments(fragArgs);
            getFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment_container, mFragment, "com.htc.cs.identity.TAG_USER_CONSENTS").commit();
        }
        // Set on both paths so a restored fragment reports to this activity instance.
        mFragment.setOnDataConsentsCheckedListener(this);
    }
    
    /**
     * Sends a partial profile update: both e-mail preferences always, the consent only when the
     * fragment reports one. For example, a null consent status gives a map with just the two
     * e-mail keys, and nothing is stored locally.
     */
    @Override
    public void onBtnNextClick(View view) {
        super.onBtnNextClick(view);
        
        Map<String, Object> updateProfile = new HashMap<String, Object>();

        // save to server
        updateProfile.put("sendEmailAboutViveProducts",
                mFragment.getCommunicationVive());
        updateProfile.put("sendEmailAboutOtherProducts",
                mFragment.getCommunicationHTC());
        final Boolean dataConsentsStatus = mFragment.getDataConsentsStatus();

        if (dataConsentsStatus != null) {
            updateProfile.put("allowCollectUserData", dataConsentsStatus);
        }

        // use UpdateProfile Workflow directly
        new AsyncWorkflowTask.Builder<>(this, new UpdateProfileWorkflow(this, updateProfile))
                .setProgressDialog(HtcProgressDialog.newInstance(UserConsentsActivity.this,
                        getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new Workflow.ResultHandler<Object>() {

                    @Override
                    public boolean onResult(Activity host, Object object) {
                        // The consent is written locally as "true" or "false" under
                        // "dataUsageConsents", only after the server accepted it.
                        if (dataConsentsStatus != null) {
                            // save to local
                            HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(host);
                            try {
                                UserDataHelper userDataHelper = accountHelper
                                        .getUserDataHelper();
                                userDataHelper.setUserData("dataUsageConsents",
                                        String.valueOf(dataConsentsStatus));
                            } catch (HtcAccountNotExistsException e) {
                                // A missing account at this point is rethrown unchecked, so the
                                // handler fails instead of finishing with OK.
                                throw new IllegalStateException(e);
                            }
                        }

                        // Hands the caller's "intent" extra back as the result data; without that
                        // extra the data is null.
                        Intent intent = (Intent) getIntent().getParcelableExtra("intent");
                        setResult(RESULT_OK, intent);
                        finish();

                        // The forward slide applies to the finish just requested, so it must
                        // follow finish().
                        if (mActivityHelper.isOOBE()) {
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }

                        return true;
                    }
                })
                .addUnexpectedExpHandler(new Workflow.UnexpectedExceptionHandler() {

                    // On an unexpected error the page stays open with a toast, so the user can
                    // press Next again.
                    @Override
                    public boolean onException(Activity host, UnexpectedException error) {
                        mLogger.warning(error.getMessage());
                        ToastUtils.showText(host, R.string.toast_txt_error_general_failure);
                        return true;
                    }
                })
                .addModelExpHandler(new Workflow.ModelExceptionHandler() {

                    // Model errors are only logged; the page stays open with no message.
                    @Override
                    public boolean onException(Activity host, ModelException error) {
                        mLogger.warning(error.getMessage());
                        return true;
                    }
                })
                .build().executeOnThreadPool();
    }

    /**
     * Only sets the result; each caller finishes afterwards.
     */
    private void setCancelResult() {
        Intent intent = (Intent) getIntent().getParcelableExtra("intent");
        setResult(RESULT_CANCELED, intent);
    }

    @Override
    public void onBackPressed() {
        // Without the extra, WizardActivity's default cancels with no data; with it, the extra is
        // returned with the cancel.
        if (!getIntent().hasExtra("intent")) {
            super.onBackPressed();
        } else {
            setCancelResult();
            finish();
        }

        // The reverse slide mirrors the forward animation used on success, OOBE only.
        if (mActivityHelper.isOOBE()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

}
