/*
 * Shows the account consent screen in the setup wizard. onCreateView inflates the content and sets
 * the header before handing both to the base class. It also fills in the region field, the data
 * and communication checkboxes, an optional social sign-up email field and the legal links. It
 * then starts a background load of the region list and suggested region, which the region picker
 * dialog later uses. Picking a region updates the checkbox defaults and a China reminder, and may
 * enable the host activity's Next button. The host reads the user's choices back through the
 * public getters.
 */
package com.htc.cs.identity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.LegalTipsPrivacyClickableSpan;
import com.htc.cs.identity.LegalTipsTosClickableSpan;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.RegionItemsDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.cs.identity.workaround.BaseSetupWizardActivity;
import com.htc.cs.identity.workflow.GetCountryCallingCodesWorkflow;
import com.htc.cs.identity.workflowhandler.GetRegionsFailHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.Arrays;
import java.util.List;

public class UserConsentsFragment extends SetupWizardFragment implements View.OnClickListener {
    /**
     * Read from the "isoobe" argument; passed to the legal link spans and the learn-more intent.
     */
    private boolean mIsOOBE = false;

    private AutoCompleteTextView mEditTextEmail;
    private View mRegionLayout;
    private EditText mRegionName;
    private CheckBox mCollectDataConsentsCheckbox;
    private TextView mIntroLocation;

    private String mTest = null;
    private CheckBox mOtherProductsDataConsentsCheckbox;
    private CheckBox mVRDataConsentsCheckbox;
    private boolean[] mSelectedMoreOptions;

    private TextView mTxtRemindForChinaSku;

    /**
     * Null until the background region load delivers its result.
     */
    private List<IdentityRegion> mRegionList;
    /**
     * Seeded from RegionsHelper, then replaced by each region the user picks; it also preselects
     * the region dialog.
     */
    private IdentityRegion mSuggestedRegion;
    /**
     * What getRegion returns; it survives recreation through onSaveInstanceState.
     */
    private IdentityRegion mSelectedRegion;

    private OnDataConsentsCheckedListener mDataConsentsCheckedListener;
    private OnEmailFieldChangeListener mEmailFieldChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogger.debug("onCreate");

        // Initialize selected status for more options
        mSelectedMoreOptions = new boolean[2];
        Arrays.fill(mSelectedMoreOptions, false);

        Bundle args = getArguments();
        if (args != null) {
            mIsOOBE = args.getBoolean("isoobe", false);
        }

        // A region chosen before a recreation stays chosen.
        if (savedInstanceState != null) {
            mSelectedRegion = (IdentityRegion) savedInstanceState.getSerializable("selectedRegion");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null region is stored as null, so the restore in onCreate yields null again.
        outState.putSerializable("selectedRegion", mSelectedRegion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before super.onCreateView, which applies the stored header and sub content
        // while it builds the layout.
        setHeaderText(R.string.title_personalize_services_contents);

        View subContentView = inflater.inflate(R.layout.common_fragment_user_consents, container, false);

        setSubContent(subContentView);

        // May be null when no suggestion is known yet; updateCheckbox ignores a null region.
        mSuggestedRegion = RegionsHelper.get(getActivity()).getSuggestedRegion();

        mRegionLayout = (View) subContentView.findViewById(R.id.item_region_consents);
        mRegionName = (EditText) mRegionLayout.findViewById(R.id.text_consents);
        // Not focusable, so a tap fires onClick and opens the region dialog instead of editing
        // text.
        mRegionName.setFocusable(false);
        mIntroLocation = (TextView) subContentView.findViewById(R.id.txt_intro_location);
        mCollectDataConsentsCheckbox = (CheckBox) subContentView.findViewById(R.id.collect_data_consents_checkbox);
        // Data collection consent starts checked; the two communication checkboxes keep their
        // layout state unless a region sets them.
        mCollectDataConsentsCheckbox.setChecked(true);
        mVRDataConsentsCheckbox = (CheckBox) subContentView.findViewById(R.id.vr_data_consents_checkbox);
        mOtherProductsDataConsentsCheckbox = (CheckBox) subContentView.findViewById(R.id.other_products_data_consents_checkbox);
        mTxtRemindForChinaSku = (TextView) subContentView.findViewById(R.id.txt_remind_for_China_sku);

        // Matches the host activity's string form by name. Only these two hosts make the region
        // field clickable and apply region defaults. For other hosts the field does nothing on
        // tap.
        if (getActivity().toString().contains("CreateAccountActivity")) {
            mIntroLocation.setVisibility(View.VISIBLE);
            mIntroLocation.setTextColor(Color.RED);
            mIntroLocation.setText(R.string.txt_intro_location);

            mRegionName.setOnClickListener(this);
            updateCheckbox(mSuggestedRegion);
        } else if (getActivity().toString().contains("ConfirmAccountActivity")) {
            mIntroLocation.setVisibility(View.VISIBLE);
            mIntroLocation.setTextColor(Color.RED);
            mIntroLocation.setText(R.string.txt_intro_location);

            mRegionName.setOnClickListener(this);
            updateCheckbox(mSuggestedRegion);
        }

        Bundle args = getArguments();

        if (args != null) {
            // Hide the data consents and communication options if requested
            if (args.getBoolean("hideDataConsents")) {
                View itemDataConsentAndCommunication = subContentView.findViewById(R.id.item_data_consents_and_communication_options);
                itemDataConsentAndCommunication.setVisibility(View.GONE);
            }

            boolean isSocialSignUp = args.getBoolean("needSignUpEmail", false);

            String signInType = args.getString("signInType", null);

            // Show which social account is used when not signing in with a plain account
            if (signInType != null && !"signIn".equals(signInType)) {
                TextView socialSignInText = (TextView) subContentView.findViewById(R.id.txt_social_sign_in_with);
                socialSignInText.setVisibility(View.VISIBLE);

                if (isSocialSignUp) {
                    socialSignInText.setText(getString(R.string.txt_social_sign_up_tip, getSocialTypeString(signInType)));
                } else {
                    socialSignInText.setText(getString(R.string.txt_social_signed_in_tip, getSocialTypeString(signInType)));
                }
            }

            if (isSocialSignUp) {
                View needInputSocialEmailLayout = subContentView.findViewById(R.id.social_sign_up_email_layout);
                needInputSocialEmailLayout.setVisibility(View.VISIBLE);

                String signUpEmail = args.getString("signUpEmail");

                // With no email supplied the user must type one. Otherwise the supplied email is
                // shown read-only and the input row is hidden.
                if (TextUtils.isEmpty(signUpEmail)) {

                    subContentView.findViewById(R.id.item_social_email_tips).setVisibility(View.GONE);

                    mEditTextEmail = (AutoCompleteTextView) subContentView.findViewById(R.id.input_username);
                    mEditTextEmail.setHint(R.string.hint_for_confirm_email);
                    EditEmailAddrList.setAutoCompleteAdapterDelay(getActivity(), mEditTextEmail);

                    mEditTextEmail.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Fires on every edit, so the listener can re-check the field; nothing
                            // happens when no listener is set.
                            if (mEmailFieldChangeListener != null) {
                                mEmailFieldChangeListener.onEmailFieldChanged();
                            }
                        }
                    });
                } else {
                    TextView textEmailTips = (TextView) subContentView.findViewById(R.id.txt_social_email_tips);
                    textEmailTips.setText(String.format(getString(R.string.txt_social_email_tips), getSocialTypeString(signInType)));
                    textEmailTips.setVisibility(View.VISIBLE);

                    TextView socialEmail = (TextView) subContentView.findViewById(R.id.txt_social_email);
                    socialEmail.setText(signUpEmail);

                    View inputSocialEmail = subContentView.findViewById(R.id.layout_need_input_social_email);
                    inputSocialEmail.setVisibility(View.GONE);
                }
            }
        }

        // Each span captures the activity and mIsOOBE as they are at view creation.
        setupDataConsentsIntroText(subContentView);
        setupLegalText(subContentView);

        // Runs on every view creation, including after rotation-free recreation, and shows a
        // progress dialog.
        asyncSetupRegionAndCallingCodeData();

        // The base class returns its frame root, not subContentView, which now sits inside the
        // wizard layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Requires onCreateView to have run, since the reminder view is only found there.
     */
    public void setTxtRemindForChinaSku() {
        mTxtRemindForChinaSku.setVisibility(View.VISIBLE);
        mTxtRemindForChinaSku.setText(R.string.txt_remind_for_China_sku);
        mTxtRemindForChinaSku.setTextColor(Color.RED);
    }

    /**
     * Maps a sign-in type to a display name: "signIn" yields "HTC", "signInGoogle" yields the
     * google label, and any unknown type yields an empty string.
     */
    private String getSocialTypeString(String value) {
        return "signIn".equals(value) ? "HTC" :
                "signInFacebook".equals(value) ? getString(R.string.facebook_label) :
                        "signInGoogle".equals(value) ? getString(R.string.google_label) :
                                "signInSina".equals(value) ? getString(R.string.sina_label) :
                                        "signInQQ".equals(value) ? getString(R.string.qq_label) :
                                                "signInSteam".equals(value) ? getString(R.string.steam_label) :
                                                        "";
    }


    /**
     * The intro text carries a single privacy-policy link.
     */
    private void setupDataConsentsIntroText(View container) {
        final LinkableTextView privacyPolicyAndTermsText = (LinkableTextView) container.findViewById(R.id.txt_intro_user_consents);

        privacyPolicyAndTermsText.setLinkableText(R.string.txt_intro_user_consents_info,
                new LinkableTextView.LinkText(getString(R.string.txt_sign_in_legal_tips_privacy_link),
                        new LegalTipsPrivacyClickableSpan(getActivity(), mIsOOBE)));

    }

    /**
     * The legal text carries two links, terms of service then privacy policy, each opening its
     * page with the OOBE flag.
     */
    private void setupLegalText(View container) {
        final LinkableTextView privacyPolicyAndTermsText = (LinkableTextView) container.findViewById(R.id.txt_legal_tips);

        privacyPolicyAndTermsText.setLinkableText(R.string.txt_sign_in_legal_tips,
                new LinkableTextView.LinkText(getString(R.string.txt_sign_in_legal_tips_tos_link),
                        new LegalTipsTosClickableSpan(getActivity(), mIsOOBE)),
                new LinkableTextView.LinkText(getString(R.string.txt_sign_in_legal_tips_privacy_link),
                        new LegalTipsPrivacyClickableSpan(getActivity(), mIsOOBE)));

    }

    /**
     * Starts the learn-more screen through an action built from this app's package. For example,
     * package "a.b" gives action "a.b.SHOW_LEARN_MORE", limited to this package by setPackage.
     * CLEAR_TOP reuses an existing instance in the task.
     */
    ClickableSpan mLearnMoreClickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            String packageName = getActivity().getPackageName();

            Intent intent = new Intent(packageName + ".SHOW_LEARN_MORE");
            intent.setPackage(packageName);
            intent.putExtra("com.htc.cs.identity.IS_OOBE_INTENT", mIsOOBE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            getActivity().startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Drawn in link color but without an underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    };

    public void setOnEmailFieldChangedListener(OnEmailFieldChangeListener listener) {
        mEmailFieldChangeListener = listener;
    }

    public void setOnDataConsentsCheckedListener(OnDataConsentsCheckedListener listener) {
        mDataConsentsCheckedListener = listener;
    }

    /**
     * Returns false before the view exists.
     */
    public Boolean getDataConsentsStatus() {
        return (mCollectDataConsentsCheckbox != null) ? mCollectDataConsentsCheckbox.isChecked() : false;
    }

    public void setCollectDataConsents(Boolean option) {
        if (mCollectDataConsentsCheckbox != null && option != null) {
            mCollectDataConsentsCheckbox.setChecked(option);
        }
    }

    /**
     * Requires onCreateView to have run.
     */
    public boolean getCommunicationVive() {
        return mVRDataConsentsCheckbox.isChecked();
    }

    public void setCommunicationVive(Boolean option) {
        // A null option leaves the checkbox unchanged; the array guard passes once onCreate has
        // allocated it.
        if (mSelectedMoreOptions != null && option != null) {
            mVRDataConsentsCheckbox.setChecked(option);
        }
    }

    public boolean getCommunicationHTC() {
        return mOtherProductsDataConsentsCheckbox.isChecked();
    }

    public void setCommunicationHTC(Boolean option) {
        if (mSelectedMoreOptions != null && option != null) {
            mOtherProductsDataConsentsCheckbox.setChecked(option);
        }
    }

    /**
     * Null when no email input was set up, that is, when this is not a social sign-up or an email
     * was already supplied.
     */
    public String getSocialEmail() {
        return (mEditTextEmail != null) ? mEditTextEmail.getText().toString() : null;
    }

    /**
     * Returns the displayed region name, which setLocation can set without changing the selected
     * region.
     */
    public String getLocation() {
        return (mRegionName != null) ? mRegionName.getText().toString() : null;
    }

    public void requestFocusOnEmailInputField() {
        if (mEditTextEmail != null) {
            mEditTextEmail.requestFocus();
        }
    }

    public interface OnDataConsentsCheckedListener {

    }

    public interface OnEmailFieldChangeListener {
        void onEmailFieldChanged();
    }

    /**
     * Applies a region's defaults. If the region's newsletter default is on, both communication
     * checkboxes are checked; otherwise both are cleared. A country code containing "CN" shows the
     * China reminder and any other code hides it. A null country code leaves the reminder
     * unchanged, and a null region changes nothing.
     */
    public void updateCheckbox(IdentityRegion region) {
        if (region != null) {
            Boolean defaultOptIn = region.isNewsletterDefaultOn();
            if (defaultOptIn) {
                mOtherProductsDataConsentsCheckbox.setChecked(true);
                mVRDataConsentsCheckbox.setChecked(true);
            } else {
                mOtherProductsDataConsentsCheckbox.setChecked(false);
                mVRDataConsentsCheckbox.setChecked(false);
            }

            if (region.getCountryCode() != null) {
                // A substring test, so any code containing "CN" counts.
                if (region.getCountryCode().contains("CN")) {
                    setTxtRemindForChinaSku();
                } else {
                    mTxtRemindForChinaSku.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mRegionName) {

            mLogger.debug("click()mRegionLayout");

            // The current suggestion becomes the selection before the dialog opens. So getRegion
            // returns it even if the user dismisses the dialog without picking.
            mSelectedRegion = mSuggestedRegion;
            DialogFragmentUtils.showDialog(getActivity(), RegionItemsDialog.newInstance(
                    mRegionList,
                    mSelectedRegion,
                    new RegionItemsDialog.OnRegionSelectedListener() {
                        @Override
                        public void onRegionSelected(IdentityRegion selection) {
                            setSelectedRegion(selection);
                        }
                    }
            ));
        }
    }

    /**
     * Keeps the selection and the suggestion in step, so reopening the dialog preselects the last
     * pick. The host must be a BaseSetupWizardActivity.
     */
    private void setSelectedRegion(IdentityRegion region) {
        mLogger.verboseS("Region = ", region);

        if (region != null) {
            mSelectedRegion = region;
            mSuggestedRegion = region;

            if (mRegionName != null) {
                mRegionName.setText(region.getName());
            }

            updateCheckbox(region);
        }

        // Next is enabled when there is no email input, or when the input already holds text. An
        // empty email leaves the button state as it was.
        if (mEditTextEmail != null) {
            if (!TextUtils.isEmpty(mEditTextEmail.getText().toString())) {
                ((BaseSetupWizardActivity) getActivity()).setNextBtnEnabled(true);
            }
        } else {
            ((BaseSetupWizardActivity) getActivity()).setNextBtnEnabled(true);
        }
    }

    /**
     * Re-reads the suggestion because it may only be known after the region list has loaded.
     */
    private void setupRegionsData(List<IdentityRegion> regionList) {
        mLogger.verbose();

        mRegionList = regionList;
        mSuggestedRegion = RegionsHelper.get(getActivity()).getSuggestedRegion();
    }

    /**
     * Both blocking fetches run on a thread-pool thread inside the workflow. Regions come from the
     * configured base URI and calling codes come after them. The result handler then runs with the
     * pair.
     */
    private void asyncSetupRegionAndCallingCodeData() {
        new AsyncWorkflowTask.Builder<RegionResultPair>(getActivity(),
                new Workflow<RegionResultPair>() {
                    @Override
                    public RegionResultPair execute() throws UnexpectedException {
                        List<IdentityRegion> regionList = RegionsHelper.get(getActivity()).blockingGetRegions(
                                IdentityConfigModel.get(getActivity()).getConfig().baseUri);
                        List<CountryCallingCode> countryCallingCodeList = CountryCallingCodesHelper.get(getActivity()).blockingGetCallingCodes();

                        return new RegionResultPair(regionList, countryCallingCodeList);
                    }
                })
                .setProgressDialog(HtcProgressDialog.newInstance(getActivity(),
                        getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new Workflow.ResultHandler<RegionResultPair>() {
                    @Override
                    public boolean onResult(Activity context, RegionResultPair result) {
                        setupRegionsData(result.first);
                        // Reports the result as handled.
                        return true;
                    }
                })
                .addUnexpectedExpHandler(new GetRegionsFailHandler(true))
                .build()
                .executeOnThreadPool();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Only when the calling-code helper has no data yet. A successful non-empty fetch then
        // repeats the full region and calling-code load through
        // GetCountryCallingCodeSuccessedHandler.
        if (!CountryCallingCodesHelper.get(getActivity()).hasInitialized()) {
            new AsyncWorkflowTask.Builder<List<CountryCallingCode>>(getActivity(), new GetCountryCallingCodesWorkflow(getActivity()))
                    .setProgressDialog(HtcProgressDialog.newInstance(getActivity(),
                            getString(R.string.dialog_msg_please_wait)))
                    .addResultHandler(new GetCountryCallingCodeSuccessedHandler())
                    .addUnexpectedExpHandler(new GetRegionsFailHandler(true))
                    .build()
                    .executeOnThreadPool();
        }
    }

    /**
     * Pairs the region list (first) with the calling-code list (second) as one workflow result.
     */
    private class RegionResultPair extends Pair<List<IdentityRegion>, List<CountryCallingCode>> {
        public RegionResultPair(List<IdentityRegion> first, List<CountryCallingCode> second) {
            super(first, second);
        }
    }

    private class GetCountryCallingCodeSuccessedHandler implements Workflow.ResultHandler<List<CountryCallingCode>> {
        @Override
        public boolean onResult(Activity context, List<CountryCallingCode> result) {
            boolean hasRetrievedData = false;
            // A null or empty list returns false and skips the reload.
            if (result != null && !result.isEmpty()) {
                asyncSetupRegionAndCallingCodeData();
                hasRetrievedData = true;
            }
            return hasRetrievedData;
        }
    }

    public IdentityRegion getRegion() {
        return mSelectedRegion;
    }

    public String getLocationCountryCode() {
        // Falls back to "US" until a region is selected or restored.
        return (mSelectedRegion != null ? mSelectedRegion.getCountryCode() : "US");
    }

    /**
     * Changes only the displayed text, not mSelectedRegion or the checkboxes; requires
     * onCreateView to have run.
     */
    public void setLocation(String strLocation){
        mRegionName.setText(strLocation);
    }
}
