/*
 * Builds and drives a sign-in screen hosted by a WizardActivity: a username/password form plus
 * social sign-in buttons, a sign-up button, a skip text, an "or" separator and legal-tips links,
 * each shown or hidden from the integer options and skip flag that newInstance puts in the
 * arguments. onAttach must run before onCreateView, because setupLayout reads the activity and its
 * helper. The typed username is written to the helper's string cache in onStop and read back in
 * onResume, which also clears the password. A shared TextWatcher enables the sign-in button only
 * while both fields are non-empty, and callers read the trimmed inputs through the two getters.
 */
package com.htc.cs.identity.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.LegalTipsPrivacyClickableSpan;
import com.htc.cs.identity.LegalTipsTosClickableSpan;
import com.htc.cs.identity.R;
import com.htc.cs.identity.SocialAccountOptionsHelper;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.activity.WizardActivity;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.lib1.cs.app.SelfLogFragment;

public class WelcomeFragment extends SelfLogFragment {

	private Button mSignInButton;

	private TextInputEditText mEditPassword;
	/**
	 * Set in onAttach and cleared in onDetach; onStart and setupLayout dereference it, so they
	 * rely on running while the fragment is attached.
	 */
	private WizardActivity mActivity;
	private AutoCompleteTextView mEditUsername;
	private TextView mTextErrorTips;

	private boolean mShowSignUpLink;
	private AddAccountActivityHelper mActivityHelper;
	/**
	 * Becomes true when any social sign-in setup reports true or the sign-up flag is set;
	 * setupLegalSpan reads it to show the terms and privacy links.
	 */
	private boolean mShowLegalTips = false;
	/**
	 * True only when at least one social sign-in setup reported true; it is copied before the
	 * sign-up flag is merged into mShowLegalTips.
	 */
	private boolean mShowSeparator;
	/**
	 * Invoked by the sign-up button; clicks do nothing while it is null.
	 */
	private OnSignUpClickListener mSignUpClickListener;

	public void setOnSignUpClickListener(OnSignUpClickListener listener) {
		this.mSignUpClickListener = listener;
	}

	

	/**
	 * The options and skip flag go into the argument bundle under "loginOptions" and "isShowSkip",
	 * the keys setupLayout reads back; the listener is held in a field.
	 */
	public static WelcomeFragment newInstance(int loginOptions, boolean isShowSkip, OnSignUpClickListener listener) {
		WelcomeFragment fragment = new WelcomeFragment();
		fragment.setOnSignUpClickListener(listener);
		Bundle bundle = new Bundle();
		bundle.putInt("loginOptions", loginOptions);
		bundle.putBoolean("isShowSkip", isShowSkip);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fragment calls WizardActivity's setTitleText and getActivityHelper, so any other
		// host is rejected here.
		if (!(activity instanceof WizardActivity)) {
			throw new IllegalStateException("'WelcomeFragment' only works on 'WizardActivity' or its subclasses.");
		}
		mActivity = (WizardActivity) activity;
		mActivityHelper = mActivity.getActivityHelper();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLogger.verbose("onCreateView: container = ", container, ", savedInstanceState = ", savedInstanceState);
		return setupLayout(inflater, container);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mActivity.setTitleText(R.string.label_htc_account, R.string.label_htc_account);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a non-empty cached address replaces whatever the username field
		// holds, and the password is cleared each time.
		loadCache();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveCache();
	}
	
	private void saveCache() {
		if (null != mEditUsername) {
			// Passes the view itself, not its text, to the helper under the same key that
			// loadCache reads.
			mActivityHelper.storeStringCache("com.htc.cs.identity.EMAIL_ADDRESS", mEditUsername);
		}
	}
	
	private void loadCache() {
		if (null != mEditUsername) {
			String cachedMail = mActivityHelper.loadStringCache("com.htc.cs.identity.EMAIL_ADDRESS", null);
			// A missing or empty cached value leaves the field as it is.
			if (!TextUtils.isEmpty(cachedMail)) {
				mEditUsername.setText(cachedMail);
			}
		}
		clearPasswordField();
	}

	public void clearPasswordField() {
		if (null != mEditPassword) {
			mEditPassword.setText("");
		}
	}
	
	/**
	 * Null or empty hides the error view and clears its text; any other message shows it. Before
	 * the layout exists the call does nothing.
	 */
	public void setErrorTips(String errorMessage) {
		if (mTextErrorTips != null) {
			if (TextUtils.isEmpty(errorMessage)) {
				mTextErrorTips.setVisibility(View.GONE);
				mTextErrorTips.setText("");
			} else {
				mTextErrorTips.setVisibility(View.VISIBLE);
				mTextErrorTips.setText(errorMessage);
			}
		}
	}
	
	private View setupLayout(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.common_fragment_welcome, container, false);
		// Requires the arguments set by newInstance; without them getArguments() returns null
		// here.
		int loginOptions = getArguments().getInt("loginOptions");
		mLogger.verbose(mActivity.getActivityHelper().parseLoginOptions(loginOptions));

		// The return value is ignored, so the HTC form never affects the separator or the legal
		// tips.
		setupSignInHtc(v, mActivityHelper.checkFlag(loginOptions, 1));

		SocialAccountOptionsHelper socialOptionsHelper = new SocialAccountOptionsHelper(mActivity);
		// Reset first and then OR-ed, so one true result is enough: if only the Google setup
		// returns true, both mShowLegalTips and mShowSeparator end up true.
		mShowLegalTips = false;
		mShowLegalTips |= socialOptionsHelper.setupSignInGoogle(v, 
			mActivityHelper.checkFlag(loginOptions, 8));

		mShowLegalTips |= socialOptionsHelper.setupSignInFacebook(v, 
			mActivityHelper.checkFlag(loginOptions, 4));

		mShowLegalTips |= socialOptionsHelper.setupSignInSina(v,
			mActivityHelper.checkFlag(loginOptions, 2));

		mShowLegalTips |= socialOptionsHelper.setupSignInQQ(v,
			mActivityHelper.checkFlag(loginOptions, 16));

		mShowLegalTips |= socialOptionsHelper.setupSignInSteam(v,
			mActivityHelper.checkFlag(loginOptions, 64));

		// Snapshot taken before the sign-up flag is merged, so the sign-up flag alone can turn on
		// the legal tips but not the separator.
		mShowSeparator = mShowLegalTips;
		
		mShowLegalTips |= mActivityHelper.checkFlag(loginOptions, 32);
		mShowSignUpLink = mActivityHelper.checkFlag(loginOptions, 32);
		
		// A missing key counts as false and the skip text keeps its layout visibility.
		if (getArguments().getBoolean("isShowSkip", false)) {
			View skipTxt = v.findViewById(R.id.txt_skip);
			skipTxt.setVisibility(View.VISIBLE);
		}
		
		// These three read mShowSeparator, mShowSignUpLink and mShowLegalTips, so they must run
		// after the flags above are computed.
		setupSeparator(v);
		setupSignUpButton(v);
		setupLegalSpan(v);
		return v;
	}

	private boolean setupSignInHtc(View v, boolean isShowSignIn) {
		// The views are looked up even when the form is hidden, so the getters and setErrorTips
		// still have references.
		mTextErrorTips = (TextView) v.findViewById(R.id.error_tips);
		mEditUsername  = (AutoCompleteTextView) v.findViewById(R.id.input_username);
		mEditPassword = (TextInputEditText) v.findViewById(R.id.input_password);
		mSignInButton  = (Button) v.findViewById(R.id.btn_sign_in);
		
		if (isShowSignIn) {
			// One watcher serves both fields, so typing in either re-evaluates the button.
			SignInButtonsEnabler commandEnabler = new SignInButtonsEnabler();
			
			mTextErrorTips.setTextColor(Color.RED);
			mTextErrorTips.setVisibility(View.GONE);
			final TextInputLayout layout = (TextInputLayout) v.findViewById(R.id.input_username_layout);
			layout.setHint(getResources().getString(R.string.hint_email_or_phone));		
			mEditUsername.addTextChangedListener(commandEnabler);
			
			String prefillEmail = mActivity.getIntent().getStringExtra("com.htc.cs.identity.EMAIL_ADDRESS");
			if (!TextUtils.isEmpty(prefillEmail)) {
				// The field's current text is stored under the fragment's cache key before the
				// intent value replaces it; this setText already fires the watcher, but with an
				// empty password the button stays off.
				mActivityHelper.storeStringCache("com.htc.cs.identity.EMAIL_ADDRESS", mEditUsername.getText().toString());
				mEditUsername.setText(prefillEmail);
			}
			
			EditEmailAddrList.setAutoCompleteAdapterDelay(mActivity, mEditUsername);
			mEditPassword.addTextChangedListener(commandEnabler);
			
			// Starts disabled; only SignInButtonsEnabler turns it on.
			mSignInButton.setEnabled(false);
		} else {
			// The error-tips view is left as laid out; only the inputs, reset link and button are
			// hidden.
			mEditUsername.setVisibility(View.GONE);
			v.findViewById(R.id.item_input_password).setVisibility(View.GONE);
			v.findViewById(R.id.txt_reset_password).setVisibility(View.GONE);
			mSignInButton.setVisibility(View.GONE);
		}
		return isShowSignIn;
	}
	
	private void setupSeparator(View v) {
		View orSeparatorLayout = v.findViewById(R.id.or_separator);
		
		// The null check lets the layout omit the separator view.
		if ((orSeparatorLayout != null) && !mShowSeparator) {
			orSeparatorLayout.setVisibility(View.GONE);
		}
	}
	
	private void setupSignUpButton(View v) {
		Button btnSignUp = (Button) v.findViewById(R.id.btn_sign_up);
        // The listener is attached even when the button is hidden below.
        btnSignUp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mSignUpClickListener != null) {
                	mSignUpClickListener.onSignUpClicked();
                }
            }
        });
		
		if (!mShowSignUpLink) {
			btnSignUp.setVisibility(View.GONE);
		}
	}
	
	public String getEditUsername() {
		// Null before the layout is built; otherwise the text with surrounding whitespace trimmed.
		return (mEditUsername == null ? null : mEditUsername.getText().toString().trim());
	}
	
	public String getEditPassword() {
		// Trimmed the same way as the username, so leading or trailing spaces in the password are
		// dropped.
		return (mEditPassword == null ? null : mEditPassword.getText().toString().trim());
	}

	private void setupLegalSpan(View v) {
		LinkableTextView textLegalTips = (LinkableTextView)v.findViewById(R.id.txt_legal_tips);
		if (null != textLegalTips) {
			if (mShowLegalTips) {
				textLegalTips.setVisibility(View.VISIBLE);
				// Two link texts go into one string: the terms link and the privacy link, each
				// span told whether the helper reports OOBE, false when there is no helper.
				textLegalTips.setLinkableText(R.string.txt_sign_in_legal_tips, 
						new LinkableTextView.LinkText[] {
						new LinkableTextView.LinkText(getString(R.string.txt_sign_in_legal_tips_tos_link),
								new LegalTipsTosClickableSpan(mActivity, (null != mActivityHelper) && mActivityHelper.isOOBE())),
						new LinkableTextView.LinkText(getString(R.string.txt_sign_in_legal_tips_privacy_link),
								new LegalTipsPrivacyClickableSpan(mActivity, (null != mActivityHelper) && mActivityHelper.isOOBE()))});
			} else {
				textLegalTips.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * TextWatcher that keeps the sign-in button's enabled state in step with the two input fields.
	 */
	private class SignInButtonsEnabler implements TextWatcher {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}
		
        @Override
		public void afterTextChanged(Editable s) {
			// Recomputed from both fields on every change to either, for example disabled again as
			// soon as the password is erased.
			boolean isSignInButtonEnabled = !ValidationUtils.isFieldEmpty(mEditUsername) && !ValidationUtils.isFieldEmpty(mEditPassword);
			mSignInButton.setEnabled(isSignInButtonEnabled);
		}
	}

	/**
	 * Callback for the sign-up button, supplied through newInstance or setOnSignUpClickListener.
	 */
	public interface OnSignUpClickListener {
        public void onSignUpClicked();
    }
}
