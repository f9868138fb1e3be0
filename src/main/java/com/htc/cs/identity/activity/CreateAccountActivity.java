/*
 * Runs a two-page sign-up wizard in a ViewPager: page 0 collects user info and page 1 collects
 * region and data consents. Next on page 0 checks the infinity tag with a server workflow and
 * moves to page 1 only on success. Next on page 1 opens a captcha dialog, which loads a captcha
 * each time it is shown; its OK button starts registration. Phone accounts pass through a
 * confirmation dialog, number validation and a RECEIVE_SMS permission step before an SMS-verify
 * workflow that wraps sign-up, while email accounts run a sign-up workflow wrapped with a consents
 * update. The workflows share the sign-in serial executor, the captcha key and typed answer feed
 * each attempt, and the entered data is cached on stop so that the pages can be rebuilt from it.
 */
package com.htc.cs.identity.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.cs.identity.BirthdayUtils;
import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.HtcStyleDialogFragment;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.dialog.PhoneNumberConfirmDialog;
import com.htc.cs.identity.dialog.SingleMessageTipsDialog;
import com.htc.cs.identity.exception.EmailNotAvailableException;
import com.htc.cs.identity.exception.InfinityTagDuplicateException;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.PhoneNumberNotAvailableException;
import com.htc.cs.identity.fragment.SignUpUserInfoFragment;
import com.htc.cs.identity.fragment.UserConsentsFragment;
import com.htc.cs.identity.widget.GenderPicker;
import com.htc.cs.identity.workflow.LoadCaptchaWorkflow;
import com.htc.cs.identity.workflow.SendSMSVerifyCodeWorkFlowV1;
import com.htc.cs.identity.workflow.SignUpWithPhoneNumberWorkflow;
import com.htc.cs.identity.workflow.SignUpWorkflow;
import com.htc.cs.identity.workflow.UpdateDataConsentsSignInWrapperWorkflow;
import com.htc.cs.identity.workflow.VerifyUsernameWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignUpSuccessVerifyPhoneNumberHandler;
import com.htc.cs.identity.workflowhandler.SignUpWithEmailSuccessHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the callbacks of the permission rationale dialog, the phone confirmation dialog, both
 * wizard pages and the sign-up confirm handler, so each of those steps reports back into this
 * activity.
 */
public class CreateAccountActivity extends WizardActivity
    implements PermissionRationaleDialog.DialogDismissListener,
    PhoneNumberConfirmDialog.OnPhoneNumberConfirmedListener,
    SignUpUserInfoFragment.OnUserInfoFilledListener,
    UserConsentsFragment.OnDataConsentsCheckedListener,
    NeedSignupConfirmHandler.ConfirmListener {

    /**
     * These captcha views live inside the captcha dialog's layout. They are bound once in
     * setUpCaptchaDialog and reused by every captcha load, so they must be bound before
     * loadCaptcha runs.
     */
    private EditText mEditCaptcha;
    private ImageView mImageCaptcha;
    private TextView mCaptchaLoadFailedTips;
    private ProgressBar mProgressCaptcha;
    /**
     * This single dialog instance is shown every time Create is tapped, and a restored
     * CaptchaDialog copy reaches it through the activity.
     */
    private CaptchaDialog mCaptchaDialog;
    /**
     * Holds the image key from the last successful captcha load. Both sign-up workflows send it
     * together with the text typed into mEditCaptcha. A failed or empty load leaves the previous
     * key in place.
     */
    private String mCaptchaKey;
    private RuntimePermissionHelper mRuntimePermissionHelper;

    // Kept so that registration can continue after users grant or deny the
    // RECEIVE_SMS permission.
    private String mAppId = null;
    private String mAppClientId = null;
    private String mAppRequestScope = null;

    /**
     * Each page is either restored by the FragmentManager after recreation or created lazily by
     * the pager adapter, so either field may be null until the adapter has built that page.
     */
    private SignUpUserInfoFragment mSignUpUserInfoFragment;
    private UserConsentsFragment mUserConsentsFragment;

    /**
     * The current item, 0 or 1, decides what Back, Next and updateNextButton do.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base wizard layout must already be in place here, because the steps below look up
        // its scroll view.
        super.onCreate(savedInstanceState);

        // Convert the content of the activity to a new view with the layout_weight =
        // 1. The new view must be added before hiding the original view because
        // without the new view, we'll see nothing.
        View content = LayoutInflater.from(CreateAccountActivity.this).inflate(
                R.layout.common_activity_create_account, null);

        // Inflating without a root view attaches no layout params, so the null branch is the usual
        // one.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content
                .getLayoutParams();

        // In both branches a weight of 1 lets the new content take the space left in the parent
        // LinearLayout.
        if (params == null)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        params.weight = 1.0f;
        content.setLayoutParams(params);

        // The base layout is expected to contain one of these two scroll views. The inflated
        // content is inserted into that view's parent.
        View originalContainer = findViewById(R.id.suw_scroll_view);
        if (originalContainer == null) {
            originalContainer = findViewById(R.id.suw_bottom_scroll_view);
        }
        LinearLayout container = (LinearLayout) originalContainer.getParent();

        // Inserting at the index right after the original view puts the new content in its place
        // in the order before the original is hidden.
        container.addView(content, container.indexOfChild(originalContainer) + 1);
        originalContainer.setVisibility(View.GONE);

        hideTitle(true);
        hideFooter(false);

        setNextBtnText(R.string.va_next);

        // Outside OOBE the Back button gets a text label and both buttons lose their arrows.
        if (!mActivityHelper.isOOBE()) {
            setBackBtnText(R.string.va_back);
            removeNextButtonArrow();
            removeBackButtonArrow();
        }

        setTitleText(R.string.title_set_up_account);

        mRuntimePermissionHelper = new RuntimePermissionHelper(this);

        // The pager belongs to the inflated content, not to the activity's original layout.
        mViewPager = (ViewPager) content.findViewById(R.id.layout_fragment_container);
        // This must run before onResume, because updateNextButton reads both page fields and the
        // pager position.
        initFragment();

        // This binds the captcha views that loadCaptcha and both registration paths use.
        mCaptchaDialog = setUpCaptchaDialog();

        GAUtils.setScreenName("Create Account Page");
    }

    /**
     * After a recreation the pager's fragments already sit in the FragmentManager under their
     * pager tags. They are picked up here and their listeners are pointed at this activity
     * instance. The adapter creates a page only when its field is still null, so restored pages
     * are reused instead of duplicated.
     */
    private void initFragment() {
        mSignUpUserInfoFragment = (SignUpUserInfoFragment) getFragmentByPagerPosition(0);
        if (mSignUpUserInfoFragment != null) {
            mSignUpUserInfoFragment.setOnUserInfoFilledListener(this);
        }
        mUserConsentsFragment = (UserConsentsFragment) getFragmentByPagerPosition(1);
        if (mUserConsentsFragment != null) {
            mUserConsentsFragment.setOnDataConsentsCheckedListener(this);
        }
        mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public int getCount() {
                // Page 0 is user info and page 1 is consents.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 or 1 would return null, but a count of 2 never asks
                // for one.
                Fragment result = null;
                switch (position) {
                    case 0:
                        if (mSignUpUserInfoFragment == null) {
                            mSignUpUserInfoFragment = createSignUpUserInfoFragment();
                            mSignUpUserInfoFragment.setOnUserInfoFilledListener(CreateAccountActivity.this);
                        }
                        result = mSignUpUserInfoFragment;
                        break;
                    case 1:
                        if (mUserConsentsFragment == null) {
                            mUserConsentsFragment = createUserConsentsFragment();
                            mUserConsentsFragment.setOnDataConsentsCheckedListener(CreateAccountActivity.this);
                        }
                        result = mUserConsentsFragment;
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
    }

    /**
     * Rebuilds the tag that FragmentPagerAdapter gives to its fragments, "android:switcher:"
     * followed by the container id, a colon and the position. For example, position 1 gives the
     * prefix plus "1". A null return means that page has not been created yet.
     */
    private Fragment getFragmentByPagerPosition(int fragmentPosition) {
        final String TAG_PREFIX = "android:switcher:" + R.id.layout_fragment_container + ":";
        String tag = TAG_PREFIX + fragmentPosition;
        return getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onBackPressed() {
        mLogger.verbose();

        // On the first page Back cancels the whole activity. On the second page it only returns to
        // the first page and restores the Next label.
        if (mViewPager.getCurrentItem() == 0) {
            // Always hide the keyboard before leaving.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            setResult(Activity.RESULT_CANCELED);
            finish();

            GAUtils.setScreenName("Landing Page");
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            updateNextButton();

            GAUtils.setScreenName("Create Account Page");
        }
    }

    /**
     * On page 1 Next opens the captcha dialog. On page 0 it starts the tag check only when
     * isViewFieldsValid(true) passes, and the page change happens later, in
     * VerifyUsernameSuccessHandler.
     */
    @Override
    public void onBtnNextClick(View v) {
        super.onBtnNextClick(v);

        if (mViewPager.getCurrentItem() == 1) {
            onCreateAccountButtonClick(v);
        } else if (mViewPager.getCurrentItem() == 0 && mSignUpUserInfoFragment.isViewFieldsValid(true)) {
            verifyUsername();
        }
    }

    /**
     * Page 1 is labelled Create and enabled only once a region is chosen. The registration paths
     * rely on this, because they read the region without a null check. Page 0 is enabled when all
     * fields are filled, and disabled when its fragment is missing.
     */
    private void updateNextButton() {
        if (mViewPager.getCurrentItem() == 1) {
            setNextBtnText(R.string.btn_create);
            if (mUserConsentsFragment != null) {
                setNextBtnEnabled(mUserConsentsFragment.getRegion() == null ? false : true);
            }
        } else if (mViewPager.getCurrentItem() == 0) {
            setNextBtnText(R.string.va_next);
            if (mSignUpUserInfoFragment != null) {
                setNextBtnEnabled(mSignUpUserInfoFragment.isViewFieldsFilled());
            } else {
                setNextBtnEnabled(false);
            }
        }
    }

    /**
     * The user info page calls this as its fields change, so the Next button follows the field
     * state.
     */
    @Override
    public void onUserInfoFilled() {
        updateNextButton();
    }

    /**
     * Both branches clear working request 2 so that later loads can start. A null result hides the
     * spinner but leaves the old image hidden and returns false.
     */
    private class LoadCaptchaSuccessedHandler implements
            Workflow.ResultHandler<LoadCaptchaWorkflow.LoadCaptchaResult> {
        @Override
        public boolean onResult(Activity activity,
                                final LoadCaptchaWorkflow.LoadCaptchaResult aResult) {
            boolean result = true;
            mLogger.debugS("Loading captcha successful.");
            if (aResult != null) {
                // The key is stored before the image is shown, so any OK press after this point
                // sends the matching key.
                mCaptchaKey = aResult.getImageKey();
                mProgressCaptcha.setVisibility(View.INVISIBLE);
                mImageCaptcha.setVisibility(View.VISIBLE);
                mImageCaptcha.setImageBitmap(aResult.getImageBitmap());
                mActivityHelper.removeWorkingRequest(2);
            } else {
                mProgressCaptcha.setVisibility(View.INVISIBLE);
                mActivityHelper.removeWorkingRequest(2);
                result = false;
            }
            return result;
        }
    }

    /**
     * On failure the image stays hidden and a general-failure tip shows in its place. The user can
     * retry through the reload button.
     */
    private class LoadCaptchaFailHandler implements Workflow.UnexpectedExceptionHandler {
        @Override
        public boolean onException(Activity activity,
                                   final UnexpectedException aException) {
            mLogger.errorS("Loading captcha failed.");
            mProgressCaptcha.setVisibility(View.INVISIBLE);
            mCaptchaLoadFailedTips.setText(R.string.toast_txt_error_general_failure);
            mCaptchaLoadFailedTips.setVisibility(View.VISIBLE);
            mActivityHelper.removeWorkingRequest(2);
            return true;
        }
    }

    /**
     * Called with a null url and key when the dialog is shown, when reload is tapped and after an
     * account-name clash, and with server-supplied values from NeedCaptchaHandler.
     */
    public void loadCaptcha(String imageUrl, String imageKey) {
        // Working request 2 marks a captcha load in flight. It is removed when the load ends,
        // with or without an image; until then, repeated calls are only logged.
        if (!mActivityHelper.hasWorkingRequest(2)) {
            mActivityHelper.addWorkingRequest(2);

            mLogger.debugS("Url = ", imageUrl, ", image key = ", imageKey);
            mImageCaptcha.setVisibility(View.INVISIBLE);
            mProgressCaptcha.setVisibility(View.VISIBLE);
            mCaptchaLoadFailedTips.setText("");
            mCaptchaLoadFailedTips.setVisibility(View.INVISIBLE);
            // Clearing the typed answer keeps an old answer from being sent with a new key.
            mEditCaptcha.setText("");
            // Unlike the sign-up and username checks, this task is not sent to the sign-in serial
            // executor.
            AsyncWorkflowTask<LoadCaptchaWorkflow.LoadCaptchaResult> loadCaptchaTask = new AsyncWorkflowTask.Builder<LoadCaptchaWorkflow.LoadCaptchaResult>(
                    this, new LoadCaptchaWorkflow(this, imageUrl, imageKey, ServiceNameUtils.getSourceService(getIntent())))
                    .addResultHandler(new LoadCaptchaSuccessedHandler())
                    .addUnexpectedExpHandler(new LoadCaptchaFailHandler())
                    .build();
            loadCaptchaTask.executeOnThreadPool();
        } else {
            mLogger.debug("Task already in progress");
        }

    }

    /**
     * Creates the user info fragment from the cache.
     */
    private SignUpUserInfoFragment createSignUpUserInfoFragment() {
        // The cache keys here match those written by saveCache, so a page rebuilt after the
        // activity has stopped gets back what the user entered.
        SignUpUserInfoFragment.Builder builder = new SignUpUserInfoFragment.Builder()
                .setAccountType(mActivityHelper.loadIntCache("account_type"))
                .setPhoneNumber(mActivityHelper.loadStringCache("com.htc.cs.identity.PHONE_NUMBER", null))
                .setEmail(mActivityHelper.loadStringCache("com.htc.cs.identity.EMAIL_ADDRESS", null))
                .setFirstName(mActivityHelper.loadStringCache("com.htc.cs.identity.FIRST_NAME", null))
                .setLastName(mActivityHelper.loadStringCache("com.htc.cs.identity.LAST_NAME", null))
                .setInfinityTag(mActivityHelper.loadStringCache("com.htc.cs.identity.INFINITYTAG", null))
                .setIsShowFirstName("everyone".equals(mActivityHelper.loadStringCache("com.htc.cs.identity.SHOW_FIRST_NAME", "everyone")))
                .setDisplayName(mActivityHelper.loadStringCache("com.htc.cs.identity.Display_NAME", null))
                .setBackupEmail(mActivityHelper.loadStringCache("com.htc.cs.identity.BACKUP_EMAIL", null))
                .setInterests(mActivityHelper.loadBooleanArrayCache("interests"))
                .setPhoneNumberCountryCode(mActivityHelper.loadStringCache("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE", null));

        // An empty or missing birthday, gender or country leaves the builder's own default.
        final String birthday = mActivityHelper.loadStringCache("com.htc.cs.identity.BIRTHDAY", null);
        if (!TextUtils.isEmpty(birthday)) {
            builder.setBirthday(BirthdayUtils.parse(birthday));
        }

        final String gender = mActivityHelper.loadStringCache("gender", null);
        if (!TextUtils.isEmpty(gender)) {
            builder.setGender(GenderPicker.toGender(gender));
        }

        String countryCode = mActivityHelper.loadStringCache("com.htc.cs.identity.COUNTRY_CODE", null);
        if (countryCode != null) {
            // The cached country code is turned back into a region object through RegionsHelper.
            builder.setRegion(RegionsHelper.get(this).findRegionByCountryCode(countryCode, false));
        }

        return builder.build();
    }

    /**
     * Creates the user consents fragment.
     */
    private UserConsentsFragment createUserConsentsFragment() {

        // The page starts with an empty arguments bundle and restores nothing from the cache.
        UserConsentsFragment fragment =  new UserConsentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves the entered data to the cache so the fragments can be restored from it.
     */
    private void saveCache() {
        // Nothing is saved unless the user info page exists. The consents page's region is read in
        // the same pass.
        if (mSignUpUserInfoFragment != null) {

            mActivityHelper.storeIntCache("account_type", mSignUpUserInfoFragment.getAccountType());
            mActivityHelper.storeStringCache("com.htc.cs.identity.PHONE_NUMBER", mSignUpUserInfoFragment.getNationalNumber());
            mActivityHelper.storeStringCache("com.htc.cs.identity.EMAIL_ADDRESS", mSignUpUserInfoFragment.getEmail());
            mActivityHelper.storeStringCache("com.htc.cs.identity.FIRST_NAME", mSignUpUserInfoFragment.getFirstName());
            mActivityHelper.storeStringCache("com.htc.cs.identity.LAST_NAME", mSignUpUserInfoFragment.getLastName());
            mActivityHelper.storeStringCache("com.htc.cs.identity.Display_NAME", mSignUpUserInfoFragment.getDisplayName());
            mActivityHelper.storeStringCache("com.htc.cs.identity.BACKUP_EMAIL", mSignUpUserInfoFragment.getBackupEmail());
            mActivityHelper.storeStringCache("com.htc.cs.identity.BIRTHDAY", mSignUpUserInfoFragment.getBirthday());
            mActivityHelper.storeIntCache("com.htc.cs.identity.DAY_OF_BIRTH", mSignUpUserInfoFragment.getDayOfBirth());
            mActivityHelper.storeStringCache("com.htc.cs.identity.INFINITYTAG", mSignUpUserInfoFragment.getInfinityTag());
            // isShowFirstName returns a String, and createSignUpUserInfoFragment compares it with
            // "everyone" on restore.
            mActivityHelper.storeStringCache("com.htc.cs.identity.SHOW_FIRST_NAME", mSignUpUserInfoFragment.isShowFirstName());
            mActivityHelper.storeIntCache("com.htc.cs.identity.MONTH_OF_BIRTH", mSignUpUserInfoFragment.getMonthOfBirth());
            // The gender is stored through toString and read back through GenderPicker.toGender.
            mActivityHelper.storeStringCache("gender", mSignUpUserInfoFragment.getGenger().toString());
            mActivityHelper.storeBooleanArrayCache("interests", mSignUpUserInfoFragment.getInterest());

            final IdentityRegion selectedRegion = mUserConsentsFragment.getRegion();
            // A null region stores a null code, so the next restore skips setRegion.
            mActivityHelper.storeStringCache("com.htc.cs.identity.COUNTRY_CODE", (selectedRegion == null ? null : selectedRegion
                    .getCountryCode()));
            final CountryCallingCode selectedCallingCode = mSignUpUserInfoFragment.getCountryCallingCode();
            mActivityHelper.storeStringCache("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE", (selectedCallingCode != null ? selectedCallingCode.getISOCode() : null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the Next button, because the page or the field contents may have changed while
        // the activity was away.
        updateNextButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop makes sure the cache is current before any recreation rebuilds the
        // pages from it.
        saveCache();
    }

    /**
     * The reload is skipped when hasConnectivityOrShowWarningDialog returns false.
     */
    public void onBtnReloadCaptcha(View v) {
        if (mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            loadCaptcha(null, null);
        }
    }

    /**
     * The layout is inflated only once, and the same view is handed to the dialog on every show.
     * Cancel hides the keyboard. Each show loads a captcha and puts a direct click listener on OK.
     * That listener bypasses the AlertDialog's automatic dismiss, so the dialog stays open while
     * registration runs and can receive a new captcha on failure.
     */
    private CaptchaDialog setUpCaptchaDialog() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.common_listitem_captcha,
                null);

        mImageCaptcha = (ImageView) layout.findViewById(R.id.img_captcha);
        mProgressCaptcha = (ProgressBar) layout.findViewById(R.id.progress_captcha);
        mCaptchaLoadFailedTips = (TextView) layout
                .findViewById(R.id.txt_tips_load_failed);
        mEditCaptcha = (EditText) layout.findViewById(R.id.input_captcha);
        CaptchaDialog dialog = CaptchaDialog.newInstance(layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditCaptcha.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.addOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Does nothing beyond a log line if a load is already in flight.
                loadCaptcha(null, null);
                AlertDialog dlg = (AlertDialog) dialogInterface;
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        registerAccount();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * The view and cancel listener are held in plain fields, not in arguments, so a copy recreated
     * by the system has neither.
     */
    public static class CaptchaDialog extends HtcStyleDialogFragment {
        View mView = null;
        DialogInterface.OnClickListener mOnCancelClickListener = null;

        /**
         * This is the only place where mView is set, and createDialogInternal depends on it being
         * non-null.
         */
        static CaptchaDialog newInstance(View view, DialogInterface.OnClickListener listener) {
            final CaptchaDialog dialog = new CaptchaDialog();
            dialog.mView = view;
            dialog.mOnCancelClickListener = listener;
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored after a recreation, this copy has lost its view and listeners, so it shows
            // no dialog of its own.
            if (mView == null) {
                setShowsDialog(false);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The activity's new captcha dialog takes the place of the restored copy.
            if (mView == null) {
                dismiss();
                // The cast assumes this dialog is always hosted by CreateAccountActivity.
                DialogFragmentUtils.showDialog(getActivity(), ((CreateAccountActivity) getActivity()).mCaptchaDialog);
            }
        }

        @Override
        public Dialog createDialogInternal(Bundle savedInstanceState) {
            // The same view is reused on every show, so it must leave its previous parent first.
            // Adding a view that still has a parent throws IllegalStateException.
            if(null != mView.getParent()){
            ViewGroup vp = (ViewGroup) mView.getParent();
            vp.removeView(mView);
            }
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_captcha)
                    .setPositiveButton(R.string.va_ok, null)
                    .setNegativeButton(R.string.va_cancel, mOnCancelClickListener)
                    .setView(mView)
                    .create();
            // Opens the keyboard with the dialog so the captcha can be typed at once.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return dialog;
        }
    }

    /**
     * Phone accounts first show the number in E.164 for confirmation, and onPhoneNumberConfirmed
     * reads the sign-in options again. Email accounts register right away.
     */
    private void registerAccount() {
        final Bundle signInOptions = getIntent().getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        final String appId = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppId");
        final String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppClientId");
        final String appRequestScope = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppScope");

        // Account type 1 is a phone number account.
        if (SignUpUserInfoFragment.ACCOUNT_TYPE_PHONE_NUMBER == mSignUpUserInfoFragment.getAccountType()) {
            // For example, calling code 44 with national number "7911123456" gives
            // "+447911123456".
            final int countryCode = mSignUpUserInfoFragment.getCountryCallingCode().getCallingCode();
            String phonenumber = getPhoneNumber(countryCode, mSignUpUserInfoFragment.getNationalNumber());
            DialogFragmentUtils.showDialog(this, PhoneNumberConfirmDialog.newInstance(phonenumber));
        } else {
            registerWithEmail(appId, appClientId, appRequestScope);
        }

    }

    // This function will be called when the user clicks on the create account
    public void onCreateAccountButtonClick(View v) {
        mLogger.verbose();
        // The click is ignored when isDuplicatedClick flags it or when there is no connectivity.
        if (!mActivityHelper.isDuplicatedClick(v) && mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            // Always hide the keyboard before registering.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The captcha dialog loads a captcha when shown; its OK button registers.
            DialogFragmentUtils.showDialog(this, mCaptchaDialog);
        }
    }

    @Override
    public void onPhoneNumberConfirmed(String phoneNumber) {
        mLogger.verbose();

        final Bundle signInOptions = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        final String appId = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppId");
        final String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppClientId");
        final String appRequestScope = IdentityAuthenticatorHelper.getStringFromBundle(
                signInOptions, "integratedAppScope");

        mAppId = appId;
        mAppClientId = appClientId;
        mAppRequestScope = appRequestScope;

        boolean valid = false;

        try {
            final CountryCallingCode selectedCallingCode = mSignUpUserInfoFragment.getCountryCallingCode();
            final PhoneNumberUtil pnUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber pn = pnUtil.parseAndKeepRawInput(phoneNumber, selectedCallingCode.getISOCode());

            mLogger.debugS("nationalNumber: ", pn.getNationalNumber(), ", country code: ",
                    pn.getCountryCode(), ", extension: ", pn.getExtension(), ", countryCode: ",
                    selectedCallingCode.getISOCode());
            mLogger.debugS("Formatted phonenumber = ", pnUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164));

            // A parse failure leaves valid false, so it takes the same toast path as an invalid
            // number.
            valid = pnUtil.isValidNumber(pn);
        } catch (NumberParseException exception) {
            mLogger.error(exception);
        }

        mLogger.debug("Does user return valid phone number? ", valid);

        if (!valid) {
            ToastUtils.showText(this, R.string.toast_txt_error_phone_number_incorrect);
        } else {
            if(mRuntimePermissionHelper.isReceiveSMSPermissionGranted())
                registerWithPhoneNumber(appId, appClientId, appRequestScope);
            else
                mRuntimePermissionHelper.requestReceiveSMSPermission();
        }


    }

    /**
     * Builds the phone sign-up workflow and wraps it in the SMS-verify workflow, which is the one
     * the task runs. The captcha key and typed answer are read at this moment. The success handler
     * receives a profile bundle with gender, interests, consents, location and defaultOptIn. Model
     * exceptions go to the phone-in-use, sign-up-confirm and captcha handlers.
     */
    private void registerWithPhoneNumber(String appId, String appClientId, String appRequestScope) {
        final int countryCode = mSignUpUserInfoFragment.getCountryCallingCode().getCallingCode();
        final String firstName = mSignUpUserInfoFragment.getFirstName();
        final String lastName = mSignUpUserInfoFragment.getLastName();
        final String displayName = mSignUpUserInfoFragment.getDisplayName();
        final String backupEmail = mSignUpUserInfoFragment.getBackupEmail();
        final IdentityRegion suggestedRegion = RegionsHelper.get(
                this).getSuggestedRegion();
        final IdentityRegion selectedRegion = mUserConsentsFragment.getRegion();
        // defaultOptIn is the inverse of isNewsletterDefaultOn.
        Boolean defaultOptIn = selectedRegion.isNewsletterDefaultOn();
        defaultOptIn = !defaultOptIn;
        final int monthOfBirth = mSignUpUserInfoFragment.getMonthOfBirth();
        final int dayOfBirth = mSignUpUserInfoFragment.getDayOfBirth();
        final String infinityTag = mSignUpUserInfoFragment.getInfinityTag();
        final String nationalNumber = mSignUpUserInfoFragment.getNationalNumber();
        final String hashedPassword = mSignUpUserInfoFragment.getHashedPassword();
        final String isShowFirstName = mSignUpUserInfoFragment.isShowFirstName();

        final SignUpWithPhoneNumberWorkflow workflow = new SignUpWithPhoneNumberWorkflow(
                this, mActivityHelper.isOneTimeAccount(), String.valueOf(countryCode), getPhoneNumber(countryCode, nationalNumber),
                firstName, lastName, displayName, backupEmail, monthOfBirth,
                dayOfBirth, infinityTag, appClientId, appId, appRequestScope,
                suggestedRegion, false, hashedPassword,
                mCaptchaKey, mEditCaptcha.getText().toString(), null, false,
                ServiceNameUtils.getSourceService(getIntent()), isShowFirstName);

        // packUpdateProfileData omits gender and interests when they are unset, and location is
        // added only when present.
        final Bundle updateProfileData = new Bundle();
        packUpdateProfileData(updateProfileData);
        if (mUserConsentsFragment.getLocationCountryCode() != null) {
            updateProfileData.putString("location", mUserConsentsFragment.getLocationCountryCode());
        }
        updateProfileData.putBoolean("defaultOptIn", defaultOptIn);

        // The phone sign-up workflow is passed in first, and the same E.164 number is given to
        // both workflows.
        SendSMSVerifyCodeWorkFlowV1 sendWorkFlow = new SendSMSVerifyCodeWorkFlowV1(
                workflow, this, suggestedRegion.getServerUri(),
                ServiceNameUtils.getSourceService(getIntent()), "verify", "", getPhoneNumber(countryCode, nationalNumber), Locale.getDefault().toString(), null /* captchaCode */);

        final Workflow.ResultHandler<Bundle> successHandler = new SignUpSuccessVerifyPhoneNumberHandler(ServiceNameUtils.getSourceService(getIntent()), updateProfileData);
        final Workflow.ModelExceptionHandler phoneInUseHandler = new AccountNameNotAvailableHandler();
        final Workflow.ModelExceptionHandler confirmHandler = new NeedSignupConfirmHandler(this);
        final Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        final AsyncWorkflowTask<Bundle> asyncTask = new AsyncWorkflowTask.Builder<Bundle>(this, sendWorkFlow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addModelExpHandler(phoneInUseHandler)
                .addModelExpHandler(confirmHandler)
                .addModelExpHandler(new NeedCaptchaHandler())
                .addUnexpectedExpHandler(failHandler)
                .build();

        // Executing the network request on its own worker to avoid blocking other requests from taking place
        asyncTask.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Builds the email sign-up workflow and wraps it so that gender, interest indexes, consents,
     * location and defaultOptIn go to the server together. The product-communication flag is the
     * same value as getCommunicationHTC. Handlers run in the same order as on the phone path, with
     * SignUpWithEmailSuccessHandler taking the result.
     */
    private void registerWithEmail(String appId, String appClientId, String appRequestScope) {
        final String firstName = mSignUpUserInfoFragment.getFirstName();
        final String lastName = mSignUpUserInfoFragment.getLastName();
        final String displayName = mSignUpUserInfoFragment.getDisplayName();
        final String email = mSignUpUserInfoFragment.getEmail();
        final IdentityRegion suggestedRegion = RegionsHelper.get(this).getSuggestedRegion();
        final IdentityRegion selectedRegion = mUserConsentsFragment.getRegion();

        // defaultOptIn is the inverse of isNewsletterDefaultOn.
        Boolean defaultOptIn = selectedRegion.isNewsletterDefaultOn();
        // For example, a region whose newsletter default is on gives false here.
        defaultOptIn = !defaultOptIn;
        mLogger.debugS("defaultOptIn", defaultOptIn);

        final String hashedPassword = mSignUpUserInfoFragment.getHashedPassword();
        final boolean sendAboutProducts =  mUserConsentsFragment.getCommunicationHTC();
        final int monthOfBirth = mSignUpUserInfoFragment.getMonthOfBirth();
        final int dayOfBirth = mSignUpUserInfoFragment.getDayOfBirth();
        final String infinityTag = mSignUpUserInfoFragment.getInfinityTag();
        final String isShowFirstName = mSignUpUserInfoFragment.isShowFirstName();

        final SignUpWorkflow workflow = new SignUpWorkflow(
                this, mActivityHelper.isOneTimeAccount(), email, firstName, lastName, displayName,
                monthOfBirth, dayOfBirth, infinityTag, appClientId,
                appId, appRequestScope, suggestedRegion,
                sendAboutProducts, hashedPassword,
                mCaptchaKey, mEditCaptcha.getText().toString(), null, false,
                ServiceNameUtils.getSourceService(getIntent()), isShowFirstName);

        final Workflow.ResultHandler<Bundle> successHandler = new SignUpWithEmailSuccessHandler(email);
        final Workflow.ModelExceptionHandler emailInUseHandler = new AccountNameNotAvailableHandler();
        final Workflow.ModelExceptionHandler confirmHandler = new NeedSignupConfirmHandler(this);
        final Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        // Unlike the phone path, the consents here travel inside the wrapper workflow and not in a
        // profile bundle.
        final UpdateDataConsentsSignInWrapperWorkflow wrapperWorkflow = new UpdateDataConsentsSignInWrapperWorkflow(
                this,
                workflow,
                mSignUpUserInfoFragment.getGenger(),
                getInterestsList(),
                mUserConsentsFragment.getDataConsentsStatus(),
                mUserConsentsFragment.getCommunicationVive(),
                mUserConsentsFragment.getCommunicationHTC(),
                mUserConsentsFragment.getLocationCountryCode(),
                defaultOptIn.booleanValue()
                );

        final AsyncWorkflowTask<Bundle> asyncTask = new AsyncWorkflowTask.Builder<Bundle>(
                this, wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this,
                                getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addModelExpHandler(emailInUseHandler)
                .addModelExpHandler(confirmHandler)
                .addModelExpHandler(new NeedCaptchaHandler())
                .addUnexpectedExpHandler(failHandler).build();

        // Executing the network request on its own worker to avoid
        // blocking other requests from taking place
        asyncTask
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Turns down any other model exception by returning false. Because OK does not dismiss the
     * captcha dialog, the new image appears in the dialog that is still open.
     */
    private class NeedCaptchaHandler implements Workflow.ModelExceptionHandler {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            // A wrong captcha answer comes with the next captcha that the server sends.
            if (!(e instanceof NeedCaptchaException)) {
                return false;
            }
            NeedCaptchaException captcha = (NeedCaptchaException) e;
            // Uses the server's url and key. If a load is already in flight, this call is only
            // logged.
            loadCaptcha(captcha.getImageUrl(), captcha.getImageKey());
            return true;
        }
    }

    /**
     * Both registration paths use this handler. Only the email-unavailable and phone-unavailable
     * exceptions are taken, and anything else returns false.
     */
    private class AccountNameNotAvailableHandler implements
        Workflow.ModelExceptionHandler {

        @Override
        public boolean onException(final Activity activity,
                                   final ModelException aException) {
            boolean result = false;
            mLogger.info(aException);
            int type;

            if (aException instanceof EmailNotAvailableException) {
                // A type of 0 selects the email texts and a type of 1 the phone texts.
                type = 0;
            } else if (aException instanceof PhoneNumberNotAvailableException) {
                type = 1;
            } else {
                return result;
            }

            int titleRes = R.string.dialog_title_email_unavailable;
            int messageRes = R.string.dialog_msg_email_unavailable;
            if (type == 1) {
                titleRes = R.string.dialog_title_phone_number_unavailable;
                messageRes = R.string.dialog_msg_phone_number_unavailable;
            }
            SingleMessageTipsDialog dialog = SingleMessageTipsDialog.newInstance(titleRes, messageRes);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Focuses on the account name field when the dialog is
                    // dismissed so that user can change the account name
                    // immediately.
                    focusOnUserNameField();
                }
            });
            DialogFragmentUtils.showDialog(activity, dialog);
            // Also clears the typed answer, so the next attempt pairs a fresh key with a fresh
            // answer.
            loadCaptcha(null, null);
            return result = true;
        }
    }

    // Converts the selected interests to 1-based indexes.
    private ArrayList<Integer> getInterestsList() {
        boolean[] interestsSelected = mSignUpUserInfoFragment.getInterest();
        ArrayList<Integer> interests = new ArrayList<Integer>();
        // For example, selections {false, true, true} give [2, 3].
        for(int i = 0; i < interestsSelected.length; i++){
            if(interestsSelected[i]){
                interests.add(i+1);
            }
        }
        return interests;
    }

    /**
     * Returns "" when the national number is null or not numeric, because Long.parseLong throws
     * NumberFormatException, which is logged. Leading zeros are dropped, so "0123" with calling
     * code 1 formats as "+1123".
     */
    private String getPhoneNumber(int countryCode, String nationalNumber) {
        mLogger.debugS("countryCode: ", countryCode, ", nationalNumber: ", nationalNumber);
        String output = "";
        Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
        pn.setCountryCode(countryCode);
        try {
            long nationalNumberInLong = Long.parseLong(nationalNumber);
            pn.setNationalNumber(nationalNumberInLong);

            PhoneNumberUtil pnUtil = PhoneNumberUtil.getInstance();
            output = pnUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberFormatException exception) {
            mLogger.error(exception);
        }

        mLogger.debugS("result: ", output);

        return output;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears the working request for this request code whether the result is OK or not.
        mActivityHelper.removeWorkingRequest(requestCode);

        // Any OK result ends this activity and forwards the data. Request 1 is the confirm screen
        // started in signupConfirmCallback. If it is cancelled with signInWithAnother, this
        // activity finishes too, and otherwise focus returns to the name field.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 1) {
            if (data != null
                    && data.getBooleanExtra("signInWithAnother",
                    false)) {
                finish();
            } else {
                focusOnUserNameField();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        mRuntimePermissionHelper.onRequestReceiveSMSPermissionsResult(requestCode, permissions, grantResults, new RuntimePermissionHelper.PermissionResultListener() {
            @Override
            public void onGranted() {
                registerWithPhoneNumber(mAppId, mAppClientId, mAppRequestScope); }

            @Override
            public void onDenied() {
                registerWithPhoneNumber(mAppId, mAppClientId, mAppRequestScope); }
        });
    }

    @Override
    public void onDialogDismissed() {
        mRuntimePermissionHelper.requestGetAccountPermission();
    }

    @Override
    public void signupConfirmCallback(Intent intent) {
        mLogger.verbose();

        if (intent == null) {
            if (mCaptchaDialog != null) {
                mCaptchaDialog.dismiss();
            }

            SingleMessageTipsDialog dialog = SingleMessageTipsDialog.newInstance(R.string.sign_up_confirm_email_unavailable_title, R.string.sign_up_confirm_email_unavailable_tip);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    focusOnUserNameField();
                }
            });
            DialogFragmentUtils.showDialog(this, dialog);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }

            final Bundle bundle = new Bundle();
            // accountName carries the email field's value.
            bundle.putString("accountName",
                    mSignUpUserInfoFragment.getEmail());
            bundle.putString("firstName", mSignUpUserInfoFragment.getFirstName());
            bundle.putString("lastName", mSignUpUserInfoFragment.getLastName());
            bundle.putString("com.htc.cs.identity.INFINITYTAG", mSignUpUserInfoFragment.getInfinityTag());
            bundle.putString("com.htc.cs.identity.SHOW_FIRST_NAME", mSignUpUserInfoFragment.isShowFirstName());
            bundle.putString("displayName",
                    mSignUpUserInfoFragment.getDisplayName());
            bundle.putInt("monthOfBirth",
                    mSignUpUserInfoFragment.getMonthOfBirth());
            bundle.putInt("dayOfBirth",
                    mSignUpUserInfoFragment.getDayOfBirth());
            bundle.putString("accountPassword",
                    mSignUpUserInfoFragment.getHashedPassword());
            bundle.putBoolean("communicationHTC",
                    mUserConsentsFragment.getCommunicationHTC());
            bundle.putBoolean("communicationVIVE",
                    mUserConsentsFragment.getCommunicationVive());

            final IdentityRegion selectedRegion = mUserConsentsFragment.getRegion();
            bundle.putSerializable("accountRegionId",
                    selectedRegion.getId());
            bundle.putString("accountRegionName",
                    selectedRegion.getName());
            bundle.putString("accountRegionCountry",
                    selectedRegion.getCountryCode());
            bundle.putString("accountRegionUri",
                    selectedRegion.getServerUri());
            bundle.putString("accountRegionProfileUri",
                    selectedRegion.getProfileServerUri());
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
                    "signIn");
            // Two keys carry the same region newsletter flag.
            bundle.putBoolean("accountRegionNewsopt",
                    selectedRegion.isNewsletterDefaultOn());
            bundle.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON",
                    selectedRegion.isNewsletterDefaultOn());

            // Adds gender, interests and consents. The two communication flags are written again
            // with the same values.
            packUpdateProfileData(bundle);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Make sure keyboard is hidden otherwise captcha dialog will be obscured.
            imm.hideSoftInputFromWindow(mEditCaptcha.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", bundle);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Runs after the account-name dialogs and after a cancelled confirm screen, so the user can
     * edit the name at once.
     */
    private void focusOnUserNameField() {
        // Focuses on the first page first so that we can focus on the account
        // name field.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
            updateNextButton();
            GAUtils.setScreenName("Create Account Page");
        }
        mSignUpUserInfoFragment.requestFocusOnAccountName();
    }

    /**
     * Gender is left out when NOT_SELECTED, and interests are left out when the array is null or
     * empty. Otherwise interests use 1-based indexes, so {true, false, true} gives [1, 3]. The
     * consent flags are always written.
     */
    private void packUpdateProfileData(final Bundle data) {
        GenderPicker.Gender gender = mSignUpUserInfoFragment.getGenger();
        if (gender!= GenderPicker.Gender.NOT_SELECTED)
            data.putString("gender", gender.toString());

        boolean[] selectedInterests = mSignUpUserInfoFragment.getInterest();
        if (selectedInterests != null && selectedInterests.length>0) {
            ArrayList<Integer> interests = new ArrayList<Integer>();
            for (int index = 0; index < selectedInterests.length; index++) {
                if (selectedInterests[index]) {
                    interests.add(index+1);
                }
            }
            data.putIntegerArrayList("interests", interests);
        }

        data.putBoolean("dataConsent", mUserConsentsFragment.getDataConsentsStatus());
        data.putBoolean("communicationVIVE", mUserConsentsFragment.getCommunicationVive());
        data.putBoolean("communicationHTC", mUserConsentsFragment.getCommunicationHTC());
    }

    /**
     * Checks the infinity tag against the suggested region. The tag's input layout is passed as
     * well. Success moves the pager to page 1, and any model exception shows an error on that
     * layout.
     */
    private void verifyUsername() {
        final IdentityRegion suggestedRegion = RegionsHelper.get(
                this).getSuggestedRegion();
        final String infinityTag = mSignUpUserInfoFragment.getInfinityTag();
        final VerifyUsernameWorkflow verifyUsernameWorkflow = new VerifyUsernameWorkflow(this, suggestedRegion, ServiceNameUtils.getSourceService(getIntent()),
                infinityTag, mSignUpUserInfoFragment.getInfinityTagLayout());

        final VerifyUsernameSuccessHandler successHandler = new VerifyUsernameSuccessHandler();
        final Workflow.ModelExceptionHandler userNameNotAvailableHandler = new UserNameNotAvailableHandler();
        final Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        final AsyncWorkflowTask<Bundle> asyncTask = new AsyncWorkflowTask.Builder<Bundle>(
                this, verifyUsernameWorkflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addUnexpectedExpHandler(failHandler)
                .addModelExpHandler(userNameNotAvailableHandler)
                .addResultHandler(successHandler).build();

        // Executing the network request on its own worker to avoid
        // blocking other requests from taking place
        asyncTask
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Ignores the result bundle. It advances one page, refreshes the button, hides the keyboard
     * and records the screen name.
     */
    public class VerifyUsernameSuccessHandler implements Workflow.ResultHandler<Bundle> {
        @Override
        public boolean onResult(Activity activity, Bundle result) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            updateNextButton();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            GAUtils.setScreenName("Personalized Page");

            return true;
        }
    }
    /**
     * Every model exception is taken, and the method always returns true. Each known code maps to
     * a hint string, and an unknown code sets an empty error text.
     */
    private class UserNameNotAvailableHandler implements Workflow.ModelExceptionHandler {

        @Override
        public boolean onException(Activity activity, ModelException exception) {
            mLogger.info(exception);
            String errorMsg = exception.getMessage();
            String errorText = "";
            // The exception message carries the server error code.
            if (errorMsg.equals("1140000")) {
                errorText = getResources().getString(R.string.hint_error_infinity_tag_4);
            } else if (errorMsg.equals("1003003")) {
                errorText = getResources().getString(R.string.hint_error_infinity_tag_1);
            } else if (errorMsg.equals("1003004")) {
                errorText = getResources().getString(R.string.hint_error_infinity_tag_2);
            } else if (errorMsg.equals("1003002")) {
                // This branch requires the cause to be an InfinityTagDuplicateException. Its
                // suggestion is appended after the hint text.
                InfinityTagDuplicateException infinityTagDuplicateException = (InfinityTagDuplicateException) exception.getCause();
                String suggestion = infinityTagDuplicateException.getSuggestion();
                errorText = getResources().getString(R.string.hint_error_infinity_tag_3);
                errorText += suggestion;
            }

            TextInputLayout infinityTagInputLayout = mSignUpUserInfoFragment.getInfinityTagLayout();
            if (infinityTagInputLayout != null) {
                // The intro text under the field is hidden so the error shows in its place.
                infinityTagInputLayout.setErrorEnabled(true);
                infinityTagInputLayout.setError(errorText);
                infinityTagInputLayout.findViewById(R.id.txt_intro_infinity_tag).setVisibility(View.GONE);
            }

            return true;
        }
    }
}
