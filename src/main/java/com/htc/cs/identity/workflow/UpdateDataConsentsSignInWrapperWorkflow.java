/*
 * Runs a sign-in workflow it is given, then pushes gender, interests, location and consent choices
 * to the account profile through UpdateProfileWorkflow, returning the sign-in result unchanged.
 * The choices come either from constructor arguments or from a Bundle read field by field. A
 * sign-in failure propagates and skips the profile step. The profile update is tried up to three
 * times and its failures are swallowed, so a completed sign-in is never reported as an error
 * because of the profile step.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.widget.GenderPicker;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a sign-in workflow, then updates the profile with the data consents,
 * location, gender and interests.
 */
public class UpdateDataConsentsSignInWrapperWorkflow implements Workflow<Bundle> {

    private Context mContext;
    private Workflow<Bundle> mSignInWorkflow;
    /**
     * Null means no gender is sent in the profile update.
     */
    private GenderPicker.Gender mGender;
    /**
     * Null or empty means no interests are sent.
     */
    private List<Integer> mInterests;
    private boolean mDataConsent;
    private boolean mCommunicationVIVE;
    private boolean mCommunicationHTC;
    private String mLocation;
    private boolean mDefaultOptIn;
    
    public UpdateDataConsentsSignInWrapperWorkflow(Context context, Workflow<Bundle> signInWorkflow,
            Boolean dataConsents, boolean communicationVIVE, boolean communicationHTC, String location, boolean defaultOptIn) {
        // Chains to the full constructor with no gender and no interests.
        this(context, signInWorkflow, null, null, dataConsents, communicationVIVE, communicationHTC, location, defaultOptIn);
    }
    public UpdateDataConsentsSignInWrapperWorkflow(Context context,
            Workflow<Bundle> signInWorkflow, GenderPicker.Gender gender, List<Integer> interests, Boolean dataConsent,
            boolean communicationVIVE, boolean communicationHTC, String location, boolean defaultOptIn) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (signInWorkflow == null) {
            throw new IllegalArgumentException("'signInWorkflow' is null.");
        }
        // dataConsent is a Boolean object, so null is rejected here before the unboxing assignment
        // below would fail.
        if (dataConsent == null) {
            throw new IllegalArgumentException("'dataConsents' is null.");
        }
 
        mContext = context;
        mSignInWorkflow = signInWorkflow;
        mGender = gender;
        mInterests = interests;
        mDataConsent = dataConsent;
        mCommunicationVIVE = communicationVIVE;
        mCommunicationHTC =communicationHTC;
        mLocation = location;
        mDefaultOptIn = defaultOptIn;
    }
    
    /**
     * Reads each value from the bundle; missing boolean keys read as false, and missing interests
     * or location read as null and are later left out of the profile.
     */
    public UpdateDataConsentsSignInWrapperWorkflow(Context context, Workflow<Bundle> signInWorkflow, Bundle updateProfileBundle) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (signInWorkflow == null) {
            throw new IllegalArgumentException("'signInWorkflow' is null.");
        }
        if (updateProfileBundle == null) {
            throw new IllegalArgumentException("'updateProfileBundle' is null.");
        }
        
        mContext = context;
        mSignInWorkflow = signInWorkflow;
        String gender = IdentityAuthenticatorHelper.getStringFromBundle(updateProfileBundle, "gender");
        mGender = GenderPicker.toGender(gender);
        // NOT_SELECTED is stored as null so the update omits gender rather than sending that
        // value.
        if (mGender == GenderPicker.Gender.NOT_SELECTED) {
            mGender = null;
        }
        mInterests = updateProfileBundle.getIntegerArrayList("interests");
        mDataConsent = updateProfileBundle.getBoolean("dataConsent");
        mCommunicationVIVE = updateProfileBundle.getBoolean("communicationVIVE");
        mCommunicationHTC = updateProfileBundle.getBoolean("communicationHTC");
        mLocation = updateProfileBundle.getString("location");
        mDefaultOptIn = updateProfileBundle.getBoolean("defaultOptIn");
    }
    
    @Override
    public Bundle execute() throws ModelException, UnexpectedException {
     
        // Sign-in must finish first, since UpdateProfileWorkflow uses the default account's auth
        // token.
        Bundle result = mSignInWorkflow.execute();
               
        Map<String, Object> profile = new HashMap<String, Object>();
        if (mGender != null) {
            profile.put("gender", mGender.toString());
        }
        if (mInterests != null && !mInterests.isEmpty()) {
            profile.put("interests", mInterests);
        }
        if (mLocation != null) {
            profile.put("location", mLocation);
        }
        // These four flags are always sent, even when false.
        profile.put("defaultOptIn", mDefaultOptIn);
        profile.put("sendEmailAboutViveProducts", mCommunicationVIVE);
        profile.put("sendEmailAboutOtherProducts", mCommunicationHTC);
        profile.put("allowCollectUserData", mDataConsent);
        
        // Try the profile update up to three times; failures are ignored.
        boolean result_update = false;
        // Attempts run with r at 3, 2 and 1; the first success breaks out, and after three
        // failures result_update stays false and the sign-in result is still returned.
        for (int r = 3; r > 0; r--) {
            try {
                new UpdateProfileWorkflow(mContext, profile).execute();
                result_update = true;
            } catch (Exception e) {

            }
            if (result_update) {
                break;
            }
        }
        
        return result;
    }
}
