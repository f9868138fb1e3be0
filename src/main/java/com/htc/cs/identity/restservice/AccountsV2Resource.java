package com.htc.cs.identity.restservice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.UsernameNotAvailableException;
import com.htc.cs.identity.restobj.ActivationToken;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restobj.ForgotPasswordForPhoneNumberPayload;
import com.htc.cs.identity.restobj.ForgotPasswordSMSVerificationInfo;
import com.htc.cs.identity.restobj.SMSVerificationInfo;
import com.htc.cs.identity.restobj.SendSMSVerifyCodeInfo;
import com.htc.cs.identity.restobj.SignUpWithSteamPayload;
import com.htc.cs.identity.restobj.SigninWithEmailPayload;
import com.htc.cs.identity.restobj.SigninWithPhoneNumberPayload;
import com.htc.cs.identity.restobj.SigninWithSocialPayload;
import com.htc.cs.identity.restobj.SignupWithEmailPayload;
import com.htc.cs.identity.restobj.SignupWithPhoneNumberPayload;
import com.htc.cs.identity.restobj.UsernamePayload;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpClient.HttpRequest;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonOutputStreamWriter;
import com.htc.lib1.cs.httpclient.StringInputStreamReader;
import com.htc.lib1.cs.httpclient.StringOutputStreamWriter;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking client for the identity account endpoints. Each call checks its required arguments,
 * builds a URL from mServerUri, posts a body and waits up to 30 seconds for the parsed result.
 * Methods that need an AuthKey or template header replace mHttpClient, and that replacement
 * applies to all later calls on the instance.
 */
public class AccountsV2Resource {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	private Context mContext;
	
	private String mSourceService;
	
	private String mServerUri;
	
	private HttpClient mHttpClient;

	public AccountsV2Resource(Context context, String serverUri, String sourceService) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		
		if (TextUtils.isEmpty(serverUri)) {
			throw new IllegalArgumentException("'serverUri' is null or empty.");
		}

		if (TextUtils.isEmpty(sourceService)) {
			// Falls back instead of rejecting, so an empty sourceService never reaches the request
			// headers built below.
			sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				mLogger.warning("'sourceService' is null or empty.");
				// Only on debug builds: dumping every thread's stack helps locate the caller that
				// omitted sourceService.
				mLogger.warning(Thread.getAllStackTraces());
			}
		}
		
		mContext = context;

		mSourceService = sourceService;		
		
		mServerUri = StringUtils.ensureTrailingSlash(serverUri);		

		// Headers use the possibly substituted sourceService. The methods that later rebuild the
		// client reuse mSourceService, so they get the same value.
		Map<String, String> headers = new IdentityRequestPropertiesBuilder(context, sourceService).build();
		mHttpClient = new HttpClient(context, new IdentityErrorStreamReader(), headers);
	}

	/**
     * Authenticates user with a valid email address and associated sign-in
     * information.
     *
     * @param emailAddress
     *            An email address associated with a HTC account
     * @param authTicket
     *            Authentication ticket returned from the authticket API call
     * @return Refers to {link AuthenticationToken} class
	 * @throws InterruptedException 
	 * @throws ConnectivityException 
	 * @throws ConnectionException 
	 * @throws IOException 
	 * @throws HttpException 
     */
    public AuthenticationToken signInWithEmail(String emailAddress, String authTicket) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException {
		if (TextUtils.isEmpty(emailAddress)) {
			throw new IllegalArgumentException("'emailAddress' is null or empty.");
		}
		
		if (TextUtils.isEmpty(authTicket)) {
			throw new IllegalArgumentException("'authTicket' is null or empty.");
		}
		
		// Build request URL
		StringBuilder urlBuilder = new StringBuilder(mServerUri).append("api/authentication/v1/email/sign-in");
		// Finalize the authentication URL
		URL url = new URL(urlBuilder.toString());
		
		// Build POST data
		SigninWithEmailPayload payload = new SigninWithEmailPayload();
		payload.emailAddress = emailAddress;
		payload.authTicket = authTicket;
		payload.clientId = "YOUR_OAUTH_CLIENT_ID";
		payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
		
		HttpRequest<AuthenticationToken> httpRequest = mHttpClient
				.getRequestBuilder(url, new JsonInputStreamReader<AuthenticationToken>() { })
				.setDataWriter(new JsonOutputStreamWriter(payload))
				.build();
		
		// Blocks the calling thread for up to 30 seconds waiting for the response.
		AuthenticationToken result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);
		
        return result;
    }

    /**
     * Authenticates user with a valid phone number and associated sign-in
     * information.
     *
     * @param phoneNumber
     *            A phone number associated with a HTC account
     * @param authTicket
     *            Authentication ticket returned from the authticket API call
     * @return Refers to {link AuthenticationToken} class
	 * @throws InterruptedException 
	 * @throws ConnectivityException 
	 * @throws ConnectionException 
	 * @throws IOException 
	 * @throws HttpException 
     */
    public AuthenticationToken signInWithPhoneNumber(String phoneNumber, String authTicket) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException {
    	if (TextUtils.isEmpty(phoneNumber)) {
			throw new IllegalArgumentException("'phoneNumber' is null or empty.");
		}
		
		if (TextUtils.isEmpty(authTicket)) {
			throw new IllegalArgumentException("'authTicket' is null or empty.");
		}
		
		// Build request URL
		StringBuilder urlBuilder = new StringBuilder(mServerUri).append("api/authentication/v1/phone/sign-in");
		// Finalize the authentication URL
		URL url = new URL(urlBuilder.toString());
		
		// Build POST data
		SigninWithPhoneNumberPayload payload = new SigninWithPhoneNumberPayload();
		payload.phoneNumber = phoneNumber;
		payload.authTicket = authTicket;
		payload.clientId = "YOUR_OAUTH_CLIENT_ID";
		payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
		
		HttpRequest<AuthenticationToken> httpRequest = mHttpClient
				.getRequestBuilder(url, new JsonInputStreamReader<AuthenticationToken>() { })
				.setDataWriter(new JsonOutputStreamWriter(payload))
				.build();
		
		AuthenticationToken result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);
		
		return result;
    }

    /**
     * Account - Create account with phone number
     *
     * @param countryCode
     * @param phonenumber
     * @param firstName
     *            User's first name
     * @param lastName
     *            User's last name
     * @param displayName
     *            User's display name
     * @param backupEmail
     *            User's secondary email address
     * @param monthOfBirth
     *            User's month of birth
     * @param dayOfBirth
     *            User's day of birth
     * @param infinityTag
     *            User's infinity tag
     * @param hashedPassword
     *            New password which is hashed and Base64 encoded following the
     *            rules indicated in IdentityEncryptionUtil
     * @param region
     *            Region where user resided
     * @param captchaImageKey
     *            Retrieved from captcha image generation call
     * @param captchaResponse
     *            Captcha solution inputted by the user
     * @param captchaNonce
     *            Retrieved from captcha image generation call
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @param confirm
     *            Indicates whether to enable account confirmation
     * @param isShowFirstName
     *            Privacy setting for the first name in the profile
     * @return {@link ActivationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public ActivationToken signUpWithPhoneNumber(String countryCode,
            String phonenumber, String firstName, String lastName,
            String displayName, String backupEmail, int monthOfBirth,
            int dayOfBirth, String infinityTag, String hashedPassword,
            IdentityRegion region, String captchaImageKey,
            String captchaResponse, String captchaNonce,
            boolean sendEmailAboutProducts, boolean confirm, String isShowFirstName)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        if (TextUtils.isEmpty(phonenumber)) {
            throw new IllegalArgumentException(
                    "'phonenumber' is null or empty.");
        }

        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException(
                    "'hashedPassword' is null or empty.");
        }

        if (region == null) {
            throw new IllegalArgumentException("'region' is null");
        }

        // Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/authentication/v4/phone/sign-up");

        // Finalize the phoneNumber Sign Up URL
        URL url = new URL(urlBuilder.toString());

        // The country code and number are sent as given, with no E.164 formatting, unlike the
        // forgot-password flow. countryCode is also not checked for null or empty.
        SignupWithPhoneNumberPayload.AccountDetail.PhoneNumber phoneNumber = new SignupWithPhoneNumberPayload.AccountDetail.PhoneNumber();
        phoneNumber.countryCode = countryCode;
        phoneNumber.number = phonenumber;

        SignupWithPhoneNumberPayload.AccountDetail account = new SignupWithPhoneNumberPayload.AccountDetail();
        account.backupEmail = backupEmail;
        account.monthOfBirth = monthOfBirth;
        account.infinityTag = infinityTag; // add infinity_tag field when
        // sign
        // up
        account.dayOfBirth = dayOfBirth;
        account.phoneNumber = phoneNumber;
        account.firstName = firstName;
        // gender and secondEmail are always sent as null. In this flow the secondary address goes
        // in backupEmail.
        account.gender = null;
        // Gives forms such as "en_US" or "en", depending on the device's default locale.
        account.languageCode = Locale.getDefault().toString();
        account.lastName = lastName;
        account.displayName = displayName;
        account.newPassword = hashedPassword;
        // region was checked non-null above, so getId is safe to call here.
        account.regionId = region.getId();
        account.secondEmail = null;

        // The privacy object must be attached before profile, and profile before its firstName.
        // Otherwise the chained assignments below throw NullPointerException.
        SignupWithPhoneNumberPayload.PrivateSetting privateSetting = new SignupWithPhoneNumberPayload.PrivateSetting();
        account.privacySettings = privateSetting;
        SignupWithPhoneNumberPayload.Profile isShowFirstNamePrivacy = new SignupWithPhoneNumberPayload.Profile();
        account.privacySettings.profile = isShowFirstNamePrivacy;
        account.privacySettings.profile.firstName = isShowFirstName;
        // Build payload
        SignupWithPhoneNumberPayload payload = new SignupWithPhoneNumberPayload();
        payload.account = account;
        payload.captchaImageKey = captchaImageKey;
        payload.captchaNonce = captchaNonce;
        payload.captchaResponse = captchaResponse;
        payload.clientId = "YOUR_OAUTH_CLIENT_ID";
        payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
        payload.confirm = confirm;

        // Create HTTP request info
        HttpRequest<ActivationToken> httpRequest = mHttpClient
                .getRequestBuilder(url,
                        new JsonInputStreamReader<ActivationToken>() {
                        }).setDataWriter(new JsonOutputStreamWriter(payload))
                .build();

        // Post the request to perform the sign up with phone number
        ActivationToken result = mHttpClient.post(httpRequest, null, null)
                .getResult(30, TimeUnit.SECONDS);

        return result;
    }

    /**
     * Use the pincode/phone/verify API to verify the SMS verification code for new
     * user sign up
     *
     * @param verificationCodeId
     * @param verificationCode
	 * @param authKey
   	 *
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public void verifySMSVerificationCodeForSignUp(String verificationCodeId,
            String verificationCode, String authKey) throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {
		mLogger.verbose();
		
        if (TextUtils.isEmpty(verificationCodeId)) {
            throw new IllegalArgumentException(
                    "'verificationCodeId' is null or empty.");
        }

        if (TextUtils.isEmpty(verificationCode)) {
            throw new IllegalArgumentException(
                    "'verificationCode' is null or empty.");
        }
        
        if (TextUtils.isEmpty(authKey)) {
			throw new IllegalArgumentException("'authKey' is null or empty.");
		}

        // Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/account/v1/pincode/phone/verify");

        // Finalize the phoneNumber Sign Up URL
        URL url = new URL(urlBuilder.toString());

        try {
            String data = new JSONObject().put("jwt_token", verificationCodeId)
                    .put("pin_code", verificationCode).toString();
            
            // This API needs AuthKey header to validated
			Map<String, String> headers = new IdentityRequestPropertiesBuilder(mContext, mSourceService).build();
			headers.put("AuthKey", authKey);
			// From here on, this instance's shared client is built with authKey in its headers.
			// Later calls on the same object use this client too, not just the request below.
			mHttpClient = new HttpClient(mContext, new IdentityErrorStreamReader(), headers);
            
            // The method returns nothing. The outcome reaches the caller only through exceptions
            // thrown by post or getResult.
            mHttpClient.post(url, data, null, null).getResult(30, TimeUnit.SECONDS);
            
        } catch (JSONException e) {
            // Keeps JSONException out of the signature. With fixed keys and non-empty string
            // values, put is not expected to throw here.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Use the phone/forgotpassword/verify API to verify the SMS verification code for
     * forgot password
     * <p>
     *
     * @param verificationCodeId
     * @param verificationCode
	 * @return String
	 * 
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     * @throws JSONException
     */
    public String verifySMSVerificationCodeForForgotPassword(
            String verificationCodeId, String verificationCode)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException, JSONException {
        mLogger.verbose();

        if (TextUtils.isEmpty(verificationCodeId)) {
            throw new IllegalArgumentException(
                    "'verificationCodeId' is null or empty.");
        }

        if (TextUtils.isEmpty(verificationCode)) {
            throw new IllegalArgumentException(
                    "'verificationCode' is null or empty.");
        }

        // Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/account-verification/v2/phone/forgotpassword/verify");

        // Finalize the phoneNumber Forgot Password URL
        URL url = new URL(urlBuilder.toString());

        // Unlike the other JSON bodies built in this class, a JSONException here propagates as
        // declared instead of being wrapped.
        String data = new JSONObject().put("id", verificationCodeId)
                .put("code", verificationCode).toString();

        // The response is read as a plain string, so the caller receives the raw body, not a
        // parsed object.
        HttpRequest<String> httpRequest = mHttpClient
                .getRequestBuilder(url, new StringInputStreamReader())
                .setDataWriter(new StringOutputStreamWriter(data))
                .build();

        String result = mHttpClient.post(httpRequest, null, null).getResult(
                30, TimeUnit.SECONDS);

        return result;
    }

    /**
     * Sign up a new HTC account with an email.
     *
     * @param emailAddress
     *            User's Email address
     * @param firstName
     *            User's first name
     * @param lastName
     *            User's last name
     * @param displayName
     *            User's display name
     * @param monthOfBirth
     *            User's month of birth
     * @param dayOfBirth
     *            User's day of birth
     * @param infinityTag
     *            User's infinity tag
     * @param hashedPassword
     *            New password which is hashed and Base64 encoded following the
     *            rules indicated in IdentityEncryptionUtil
     * @param region
     *            Region where user resided
     * @param captchaImageKey
     *            Retrieved from captcha image generation call
     * @param captchaResponse
     *            Captcha solution inputted by the user
     * @param captchaNonce
     *            Retrieved from captcha image generation call
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @param confirm
     *            Indicates whether to enable account confirmation
     * @param isShowFirstName
     *            Privacy setting for the first name in the profile
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signUpWithEmail(String emailAddress,
            String firstName, String lastName, String displayName,
            int monthOfBirth, int dayOfBirth, String infinityTag,
            String hashedPassword, IdentityRegion region,
            String captchaImageKey, String captchaResponse,
            String captchaNonce, boolean sendEmailAboutProducts,
            boolean confirm, String isShowFirstName) throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException(
                    "'emailAddress' is null or empty.");
        }

        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException(
                    "'hashedPassword' is null or empty.");
        }

        if (region == null) {
            throw new IllegalArgumentException("'region' is null");
        }

        // Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/authentication/v3/email/sign-up");
        // Finalize the emailSignupURL
        URL url = new URL(urlBuilder.toString());

        // Build payload
        SignupWithEmailPayload.AccountDetail account = new SignupWithEmailPayload.AccountDetail();
        account.emailAddress = emailAddress;
        account.firstName = firstName;
        account.gender = null;
        account.languageCode = Locale.getDefault().toString();
        account.lastName = lastName;
        account.newPassword = hashedPassword;
        account.regionId = region.getId();
        // secondEmail is always null in email sign-up; there is no parameter for it.
        account.secondEmail = null;
        account.monthOfBirth = monthOfBirth;
        account.dayOfBirth = dayOfBirth;
        account.infinityTag = infinityTag;

        // Same order as in phone sign-up: each nested object must exist before the next assignment
        // dereferences it.
        SignupWithEmailPayload.PrivateSetting privateSetting = new SignupWithEmailPayload.PrivateSetting();
        account.privacySettings = privateSetting;
        SignupWithEmailPayload.Profile isShowFirstNamePrivacy = new SignupWithEmailPayload.Profile();
        account.privacySettings.profile = isShowFirstNamePrivacy;
        account.privacySettings.profile.firstName = isShowFirstName;

        SignupWithEmailPayload payload = new SignupWithEmailPayload();
        payload.account = account;
        payload.captchaImageKey = captchaImageKey;
        payload.captchaNonce = captchaNonce;
        payload.captchaResponse = captchaResponse;
        payload.clientId = "YOUR_OAUTH_CLIENT_ID";
        payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
        payload.confirm = confirm;

        // Create request info
        HttpClient.HttpRequest<AuthenticationToken> httpRequest;
        httpRequest = mHttpClient.getRequestBuilder(url,
                new JsonInputStreamReader<AuthenticationToken>() {
                }).setDataWriter(new JsonOutputStreamWriter(payload)).build();

        // Post the request to perform the sign up with email
        AuthenticationToken result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

        return result;
    }

    /**
     * Authenticate user with a Facebook account
     *
     * @param facebookToken
     *            User facebook token
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signInWithFacebook(String facebookToken)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        AuthenticationToken result = signInWithSocial(
                "Services/Accounts/v2/signin_with_facebook", facebookToken);

        return result;
    }

    /**
     * Sign up an account with a Facebook token
     *
     * @param facebookToken
     *            User facebook token
     * @param regionId
     *            Region where the user is residing
     * @param secondEmail
     *            Secondary email address of the user
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signUpWithFacebook(String facebookToken,
            UUID regionId, String secondEmail, boolean sendEmailAboutProducts)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();
        AuthenticationToken result = signUpWithSocial(
                "Services/Accounts/v2/signup_with_facebook", facebookToken,
                regionId, secondEmail, sendEmailAboutProducts);

        return result;
    }

    /**
     * Perform sign with a Google account
     *
     * @param googleToken
     *            User google token
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signInWithGoogle(String googleToken)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        AuthenticationToken result = signInWithSocial(
                "Services/Accounts/v2/signin_with_google", googleToken);

        return result;
    }

    /**
     * Perform sign up with a Google token
     *
     * @param googleToken
     *            User google token
     * @param regionId
     *            Region where the user is residing
     * @param secondEmail
     *            Secondary email address of the user
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signUpWithGoogle(String googleToken,
            UUID regionId, String secondEmail, boolean sendEmailAboutProducts)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        AuthenticationToken result = signUpWithSocial(
                "Services/Accounts/v2/signup_with_google", googleToken,
                regionId, secondEmail, sendEmailAboutProducts);

        return result;
    }

	/**
	 * Complete Steam account signup process with the token returned from one of the /signup_with_steam APIs.
	 * 
	 * @param signUpToken Signup token returned from one of the {@code /signup_with_steam} APIs
	 * @param regionId Region where the user is residing
	 * @param secondEmail Secondary email address of the user
	 * @param sendEmailAboutProducts Not sent to the server
	 * @return {@link AuthenticationToken}
	 * @throws HttpException If the HTTP status code is not 200 or 201
	 * @throws IOException If an I/O error occurs while performing the operation
	 * @throws ConnectionException If the operation is cancelled by the user
	 * @throws ConnectivityException If network connectivity cannot be established
	 * @throws InterruptedException If the thread is interrupted while waiting for the result
	 */
	public AuthenticationToken signUpWithSteam(String signUpToken, UUID regionId, String secondEmail, boolean sendEmailAboutProducts) throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {
		mLogger.verbose();

		if (TextUtils.isEmpty(signUpToken)) {
			throw new IllegalArgumentException("'signUpToken' is null or empty.");
		}

		if (regionId == null) {
			// The message says 'region' although the parameter is regionId.
			throw new IllegalArgumentException("'region' is null");
		}

		// Build request URL
		StringBuilder urlBuilder = new StringBuilder(mServerUri).append("Services/Accounts/v2/signup_with_steam_from_web");
		URL url = new URL(urlBuilder.toString());

		// Build payload
		SignUpWithSteamPayload.AccountDetail account = new SignUpWithSteamPayload.AccountDetail();
		account.secondEmail = secondEmail;
		// The region is sent as its string form here, while social sign-up places the UUID object
		// itself in the payload.
		account.regionId = regionId.toString();

		SignUpWithSteamPayload payload = new SignUpWithSteamPayload();
		payload.account = account;
		payload.clientId = "YOUR_OAUTH_CLIENT_ID";
		payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
		// confirm and enableMultipleBlocker are fixed to true rather than taken from the caller.
		payload.confirm = true;
		payload.enableMultipleBlocker = true;
		payload.signupToken = signUpToken;

		HttpRequest<AuthenticationToken> httpRequest = mHttpClient.getRequestBuilder(url, new JsonInputStreamReader<AuthenticationToken>() { }).setDataWriter(new JsonOutputStreamWriter(payload)).build();

		AuthenticationToken result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

		return result;
	}

    /**
     * Sign in an account with the VAS token
     *
     * @param virtualToken
     *            Virtual token retrieved from VAS service
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signInWithVas(String virtualToken)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        AuthenticationToken result = signInWithSocial(
                "Services/Accounts/v2/signin_with_vas", virtualToken);

        return result;
    }

    /**
     * Sign up an account with the VAS token
     *
     * @param virtualToken
     *            Virtual token retrieved from VAS service
     * @param secondEmail
     *            Secondary email address of the user
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    public AuthenticationToken signUpWithVas(String virtualToken,
            String secondEmail, boolean sendEmailAboutProducts)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        // VAS sign-up never sends a region: regionId is passed as null.
        AuthenticationToken result = signUpWithSocial(
                "Services/Accounts/v2/signup_with_vas", virtualToken, null,
                secondEmail, sendEmailAboutProducts);

        return result;
    }

    /**
     * Perform sign in with social info such as Facebook, Google, VAS
     *
     * @param apiPath
     * @param socialToken
     *            Social token. Such as OAuth token, VAS access token
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    private AuthenticationToken signInWithSocial(String apiPath,
            String socialToken) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException {
        // apiPath is appended to mServerUri as is, so it must not start with "/" since the base
        // already ends in one.
        if (TextUtils.isEmpty(apiPath)) {
            throw new IllegalArgumentException("'apiPath' is null or empty.");
        }

        if (TextUtils.isEmpty(socialToken)) {
            throw new IllegalArgumentException(
                    "'socialToken' is null or empty.");
        }

        // Build request URL
        URL url = new URL(new StringBuilder(mServerUri)
                .append(apiPath).toString());

        // Build the data payload
        SigninWithSocialPayload payload = new SigninWithSocialPayload();
        payload.socialAccessToken = socialToken;
        payload.clientId = "YOUR_OAUTH_CLIENT_ID";
        payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;

        // Create request info
        HttpRequest<AuthenticationToken> httpRequest;
        httpRequest = mHttpClient
                .getRequestBuilder(url,
                        new JsonInputStreamReader<AuthenticationToken>() {
                        }).setDataWriter(new JsonOutputStreamWriter(payload))
                .build();

        // Post the request to perform the sign in with social info
        AuthenticationToken result = mHttpClient.post(httpRequest, null, null)
                .getResult(30, TimeUnit.SECONDS);

        return result;
    }

    /**
     * Perform sign up with a social info, such as Facebook, Google
     *
     * @param apiPath
     * @param socialToken
     *            Social token. Such as OAuth token, VAS access token
     * @param regionId
     *            Region where user resided
     * @param secondEmail
     *            Secondary email address of the user
     * @param sendEmailAboutProducts
     *            Not sent to the server
     * @return {@link AuthenticationToken}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
    private AuthenticationToken signUpWithSocial(String apiPath,
            String socialToken, UUID regionId, String secondEmail,
            boolean sendEmailAboutProducts) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException {

        // Only apiPath and socialToken are checked; regionId and secondEmail may be null.
        if (TextUtils.isEmpty(apiPath)) {
            throw new IllegalArgumentException("'apiPath' is null or empty.");
        }

        if (TextUtils.isEmpty(socialToken)) {
            throw new IllegalArgumentException(
                    "'socialToken' is null or empty.");
        }

        // Build request URL
        URL url = new URL(new StringBuilder(mServerUri)
                .append(apiPath).toString());

        // Build the data payload
        SigninWithSocialPayload.AccountDetail account = new SigninWithSocialPayload.AccountDetail();
        // May be null, as it always is for VAS sign-up; nothing here guards it.
        account.regionId = regionId;
        account.languageCode = Locale.getDefault().toString();
        account.secondEmail = secondEmail;

        SigninWithSocialPayload payload = new SigninWithSocialPayload();
        payload.socialAccessToken = socialToken;
        payload.account = account;
        payload.clientId = "YOUR_OAUTH_CLIENT_ID";
        payload.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
        // Fixed for every social sign-up, regardless of provider.
        payload.confirm = true;
        payload.enableMultipleBlocker = true;

        // Create request info
        HttpRequest<AuthenticationToken> httpRequest;
        httpRequest = mHttpClient
                .getRequestBuilder(url,
                        new JsonInputStreamReader<AuthenticationToken>() {
                        }).setDataWriter(new JsonOutputStreamWriter(payload))
                .build();

        // Post the request to perform the sign up with social info
        AuthenticationToken result = mHttpClient.post(httpRequest, null, null)
                .getResult(30, TimeUnit.SECONDS);

        return result;
    }

    /**
     * Resend SMS verification code for sign up
     *
     * @param jwt_token
     *            Activtion token
     * @param authKey
     *
     * @return {@link SMSVerificationInfo}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
	public SMSVerificationInfo reSendSMSVerificationCodeForSignUp(String jwt_token, String authKey) throws InterruptedException,
            ConnectivityException, ConnectionException, IOException, HttpException {
        // The message names 'activationToken', but the value checked is jwt_token.
        if (TextUtils.isEmpty(jwt_token)) {
            throw new IllegalArgumentException(
                    "'activationToken' is null or empty.");
        }
        
        if (TextUtils.isEmpty(authKey)) {
			throw new IllegalArgumentException( "'authKey' is null or empty.");
		}

        // Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/account/v1/pincode/phone/resend");

        // Finalize the resend URL
        URL url = new URL(urlBuilder.toString());

        try {
            // The body carries only the jwt_token key; the authKey travels as a header instead.
            String data = new JSONObject().put("jwt_token", jwt_token)
                    .toString();
            
            // This API needs AuthKey header to validated
			Map<String, String> headers = new IdentityRequestPropertiesBuilder(mContext, mSourceService).build();
			headers.put("AuthKey", authKey);
			// Same swap as in the sign-up verify call: the AuthKey header stays on the shared
			// client for every later request through this instance.
			mHttpClient = new HttpClient(mContext, new IdentityErrorStreamReader(), headers);

            // Create the HTTP request and post it
			HttpRequest<SMSVerificationInfo> httpRequest = mHttpClient.getRequestBuilder(url,
					new JsonInputStreamReader<SMSVerificationInfo>() { })
					.setDataWriter(new StringOutputStreamWriter(data)).build();

			SMSVerificationInfo result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

			return result;
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Resend SMS verification code for forgot password
     *
     * @param jwt_token
     *            Activtion token
     * @return {@link SMSVerificationInfo}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
	public SMSVerificationInfo reSendSMSVerificationCodeForForgotPassword(String jwt_token) throws InterruptedException,
            ConnectivityException, ConnectionException, IOException, HttpException {
        if (TextUtils.isEmpty(jwt_token)) {
            throw new IllegalArgumentException(
                    "'jwt_token' is null or empty.");
        }

		// Build request URL
        StringBuilder urlBuilder = new StringBuilder(mServerUri)
                .append("api/account-verification/v2/code/forgotpassword/resend");

        // Finalize the resend URL
        URL url = new URL(urlBuilder.toString());

        try {
            // This flow uses the key "activationToken", while the sign-up resend sends the same
            // kind of parameter under "jwt_token".
            String data = new JSONObject().put("activationToken", jwt_token)
                    .toString();

            // Create HTTP request info
			HttpRequest<SMSVerificationInfo> httpRequest = mHttpClient.getRequestBuilder(url,
					new JsonInputStreamReader<SMSVerificationInfo>() { })
					.setDataWriter(new StringOutputStreamWriter(data)).build();

			// Post the request to resend the forgot password code
			SMSVerificationInfo result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

			return result;
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Send SMS verification code for forgot password with phone number
     *
     * @param countryCode
     * @param nationalNumber
     * @param backUpEmailAddress
     * @param birthday
     * @param captchaImageKey
     * @param captchaResponse
     * @param captchaNonce
     * @param confirm
     * @return {@link ForgotPasswordSMSVerificationInfo}
     * @throws HttpException
     *             If the HTTP status code is not 200 or 201
     * @throws IOException
     *             If an I/O error occurs while performing the operation
     * @throws ConnectionException
     *             If the operation is cancelled by the user
     * @throws ConnectivityException
     *             If network connectivity cannot be established
     * @throws InterruptedException
     *             If the thread is interrupted while waiting for the result
     */
	public ForgotPasswordSMSVerificationInfo sendSMSVerificationCodeForForgotPassword(String countryCode, String nationalNumber,
			String backUpEmailAddress, String birthday, String captchaImageKey, String captchaResponse, String captchaNonce, boolean confirm) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException {
		// The message says null, but an empty string is rejected too.
		if (TextUtils.isEmpty(countryCode)) {
			throw new IllegalArgumentException("'countryCode' is null.");
		}

		if (TextUtils.isEmpty(nationalNumber)) {
			throw new IllegalArgumentException("'nationalNumber' is null.");
		}

		// Build request URL
		StringBuilder urlBuilder = new StringBuilder(mServerUri).append("api/account-verification/v2/phone/forgotpassword");

		// Finalize the phoneNumber Forgot Password URL
		URL url = new URL(urlBuilder.toString());

		ForgotPasswordForPhoneNumberPayload.PhoneNumber phoneNumber = new ForgotPasswordForPhoneNumberPayload.PhoneNumber();
		phoneNumber.countryCode = countryCode;

		// Get phone number (E164 format)
		phoneNumber.number = getPhoneNumber(Integer.valueOf(phoneNumber.countryCode), nationalNumber);

		// Build POST data
		ForgotPasswordForPhoneNumberPayload payload = new ForgotPasswordForPhoneNumberPayload();
		payload.phoneNumber = phoneNumber;

		// Optional fields are set only when non-empty. An empty string leaves the field unset
		// rather than sending "".
		if (!TextUtils.isEmpty(backUpEmailAddress)) {
			payload.email = backUpEmailAddress;
		}

		// The captcha object is attached only when both the image key and the response are
		// present. One without the other sends no captcha at all.
		if (!TextUtils.isEmpty(captchaImageKey) && !TextUtils.isEmpty(captchaResponse)) {
			ForgotPasswordForPhoneNumberPayload.CaptchaDetail captcha = new ForgotPasswordForPhoneNumberPayload.CaptchaDetail();
			captcha.captchaImageKey = captchaImageKey;
			captcha.captchaResponse = captchaResponse;
			payload.captcha = captcha;
		}

		if (!TextUtils.isEmpty(birthday)) {
			payload.birthday = birthday;
		}

		// The nonce is set independently of the captcha object, so it can be sent even when no
		// captcha detail is.
		if (!TextUtils.isEmpty(captchaNonce)) {
			payload.captchaNonce = captchaNonce;
		}

		payload.confirm = confirm;
		// Locale.toString yields forms such as "en_US" or just "en", depending on the default
		// locale.
		payload.languageCode = Locale.getDefault().toString();

		// Create HTTP request info
		HttpRequest<ForgotPasswordSMSVerificationInfo> httpRequest = mHttpClient.getRequestBuilder(url,
				new JsonInputStreamReader<ForgotPasswordSMSVerificationInfo>() { }).setDataWriter(new JsonOutputStreamWriter(payload)).build();

		// Post the request to perform the forgot password with phone number
		ForgotPasswordSMSVerificationInfo result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

		return result;
	}

	/**
	 * Checks an available username
	 * @param mUsername
	 * @throws InterruptedException 
	 * @throws ConnectivityException 
	 * @throws ConnectionException 
	 * @throws IOException 
	 * @throws HttpException 
	 * @throws UsernameNotAvailableException 
	 */
	public void verifyUsername(String mUsername) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException, UsernameNotAvailableException {
		
		// The check is served by the profile server, not by mServerUri.
		String urlString = StringUtils.ensureTrailingSlash(IdentityConfigModel.get(mContext).getConfig().profileBaseUri)
				+ "api/profiles/v1/username/validation";
		UsernamePayload account = new UsernamePayload();
		// The username is passed on as given; unlike the other methods, there is no null or empty
		// check.
		account.username = mUsername;

		URL url = new URL(urlString);
		
		HttpRequest<AuthenticationToken> httpRequest = mHttpClient
				.getRequestBuilder(url, new JsonInputStreamReader<AuthenticationToken>() { })
				.setDataWriter(new JsonOutputStreamWriter(account))
				.build();
		
		// The parsed result is not returned. The method reports only through exceptions from post
		// or getResult.
		mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);
		
		return;
	}

	/**
	 * Requests an SMS pincode and stores the returned jwt_token and expiry on the activation
	 * token. The token travels back in a bundle under the CONFIRM_ACCOUNT key.
	 */
	public Bundle sendSMSVerifyCodeV1(String flow, String dialing_code, String full_number, String language_code,
			Bundle signUpResponse, ActivationToken aToken) throws IOException, InterruptedException,
			HttpException, ConnectivityException, ConnectionException {

		SendSMSVerifyCodeInfo payload = new SendSMSVerifyCodeInfo();
		payload.flow = flow;
		payload.dialing_code = dialing_code;
		payload.full_number = full_number;
		payload.language_code = language_code;

        ActivationToken token = null;
        if(signUpResponse != null){
            // The token comes only from the CONFIRM_ACCOUNT entry. When a bundle is supplied,
            // aToken is ignored even if that entry is missing or holds another type.
            Serializable s = signUpResponse.getSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT");
            if (s instanceof ActivationToken) {
                token = (ActivationToken) s;
            }
        } else {
			mLogger.debug("signUpResponse = " + signUpResponse + " , signUp response is null" );
			// aToken is consulted only when no bundle was passed. If both are null, token stays
			// null and the request goes out without an AuthKey header.
			if(aToken != null) {
				token = aToken;
			}
		}

		// Build request URL
		StringBuilder urlBuilder = new StringBuilder(mServerUri).append("api/account/v1/pincode/phone/send");
		URL url = new URL(urlBuilder.toString());

		// This API needs AuthKey header to validated
		Map<String, String> headers = new IdentityRequestPropertiesBuilder(mContext, mSourceService).build();
		// Added on every send. Because the client below is shared, later calls keep this header as
		// well.
		headers.put("X-Template-Switch","htc");
		if (token != null) {
			// Here the AuthKey is the token's access token. The verify and resend calls instead
			// take authKey straight from their caller.
			headers.put("AuthKey", token.accessToken);
		} else {
			mLogger.debug("token = " + token + " , send phone pincode，AuthKey is null" );
		}
		// Replaces the shared client for the whole instance. Every later request made through this
		// object carries these headers, including X-Template-Switch and any AuthKey, until another
		// method swaps the client again.
		mHttpClient = new HttpClient(mContext, new IdentityErrorStreamReader(), headers);

		HttpRequest<SendSMSVerifyCodeInfo> httpRequest = mHttpClient.getRequestBuilder(url,
				new JsonInputStreamReader<SendSMSVerifyCodeInfo>() { })
				.setDataWriter(new JsonOutputStreamWriter(payload))
				.build();

		// Post the request to send the SMS verification code
		SendSMSVerifyCodeInfo result = mHttpClient.post(httpRequest, null, null).getResult(30, TimeUnit.SECONDS);

		if (token != null) {
			// Updates the ActivationToken in place. The object already stored in signUpResponse,
			// or held by the caller as aToken, sees the new jwt_token and expiry directly.
			token.jwt_token = result.jwt_token;
			token.expiresIn = result.expire_interval;
		}
		// The caller's own bundle is returned when one was given; otherwise a new one is created.
		// In both cases the CONFIRM_ACCOUNT entry may be null when no token was found.
		Bundle responseBundle = null;
		if(signUpResponse != null){
			// Overwrites the entry, usually with the same token object that was read from it.
			signUpResponse.putSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT", token);
			responseBundle = signUpResponse;
		}else{
			responseBundle = new Bundle();
			responseBundle.putSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT", token);
		}

		return responseBundle;
	}

	/**
	 * Formats a country code and national number as E.164. It throws IllegalArgumentException when
	 * the national number is not a plain integer that fits in a long.
	 */
	private String getPhoneNumber(int countryCode, String nationalNumber) {
		mLogger.debugS("countryCode: ", countryCode, ", nationalNumber: ", nationalNumber);

		// Stays empty until formatting succeeds; a parse failure throws instead of returning it.
		String output = "";

		Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
		pn.setCountryCode(countryCode);
		try {
			// Parsing as a long drops leading zeros, so "0712345678" becomes 712345678. Spaces,
			// dashes or more than 19 digits throw NumberFormatException.
			long nationalNumberInLong = Long.parseLong(nationalNumber);
			pn.setNationalNumber(nationalNumberInLong);
			// E.164 output is "+" followed by the country code and national number, e.g. 44 and
			// "2071234567" give "+442071234567".
			output = PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberFormatException e) {
			// The failure is logged and rethrown, so no request goes out with an empty number.
			mLogger.error(e);
			throw new IllegalArgumentException("'nationalNumber' is not a valid number.", e);
		}

		mLogger.debugS("result: ", output);

		return output;
	}
}
