/*
 * Drives the third-party sign-in choices on a WizardActivity screen. It computes a bit mask of
 * available options, shows or hides each option's layout, and launches the sign-in activity for
 * the chosen option. Each signIn method copies the wizard's own intent extras into the new intent
 * and starts it for a result with the caller's request code. It then registers that code as a
 * working request with the activity's AddAccountActivityHelper.
 */
package com.htc.cs.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.cs.identity.activity.SignInWithFacebookActivity;
import com.htc.cs.identity.activity.SignInWithGoogleActivity;
import com.htc.cs.identity.activity.SignInWithQQActivity;
import com.htc.cs.identity.activity.SignInWithSinaActivity;
import com.htc.cs.identity.activity.SignInWithSteamActivity;
import com.htc.cs.identity.activity.WizardActivity;
import com.htc.cs.identity.googleplus.GoogleAuthenticatorHelper;

public class SocialAccountOptionsHelper {

    private WizardActivity mActivity;
    private AddAccountActivityHelper mActivityHelper;

    public SocialAccountOptionsHelper(WizardActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("'activity' is null");
        }
        mActivity = activity;
        // Fetched once here; every sign-in call uses this same helper instance.
        mActivityHelper = activity.getActivityHelper();
    }

    /**
     * Read from AccConfigHelper on every call; getAvailableLoginOptions calls it four times.
     */
    private boolean isChinaSku() {
        return AccConfigHelper.getInstance().isChinaSku();
    }

    // Returns a bit mask of the sign-in options available on this device.
    public int getAvailableLoginOptions() {
        GoogleAuthenticatorHelper googleHelper = new GoogleAuthenticatorHelper(mActivity);
        // Worked cases: with isChinaSku false and Play services installed the mask is
        // 0x08|0x01|0x20|0x40 = 0x69, or 0x61 without Play services; with isChinaSku true it is
        // 0x10|0x02|0x01|0x20 = 0x33. Bits 0x01 and 0x20 are set on every path.
        int options = 0;

        // When isChinaSku is true, && stops early and the Play services check is skipped.
        if (!isChinaSku() &&
                googleHelper.isGooglePlayServicesInstalled()) {
            options |= 0x08;
        }

        if (isChinaSku()) {
            options |= 0x10;
        }

        if (isChinaSku()) {
            options |= 0x02;
        }

        options = options | 0x01 | 0x20;

        if (!isChinaSku()) {
            options = options | 0x40;
        }

        return options;
    }

    /**
     * Looks up the layout inside v and shows it or collapses it with GONE, which also frees its
     * space; returns show unchanged. If v lacks the layout ID, findViewById returns null and
     * setVisibility throws.
     */
    public boolean setupSignInGoogle(View v, boolean show) {
        View layout = v.findViewById(R.id.layout_sign_in_google);
        if (show) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * Same pattern as setupSignInGoogle, applied to the Facebook layout.
     */
    public boolean setupSignInFacebook(View v, boolean show) {
        View layout = v.findViewById(R.id.layout_sign_in_facebook);
        if (show) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * Same pattern, applied to the Sina layout.
     */
    public boolean setupSignInSina(View v, boolean show) {
        View layout = v.findViewById(R.id.layout_sign_in_sina);
        if (show) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * Same pattern, applied to the QQ layout.
     */
    public boolean setupSignInQQ(View v, boolean show) {
        View layout = v.findViewById(R.id.layout_sign_in_qq);
        if (show) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * Same pattern, applied to the Steam layout.
     */
    public boolean setupSignInSteam(View v, boolean show) {
        View layout = v.findViewById(R.id.layout_sign_in_steam);
        if (show) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * getExtras returns null when the wizard's intent has no extras, hence the check before
     * copying. The request code is registered only after startActivityForResult, and only on this
     * path.
     */
    public void signInGoogle(int requestCode) {
        Intent in = new Intent(mActivity, SignInWithGoogleActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        mActivity.startActivityForResult(in, requestCode);
        mActivityHelper.addWorkingRequest(requestCode);
    }

    /**
     * Same flow as signInGoogle, with SignInWithFacebookActivity as the target.
     */
    public void signInFacebook(int requestCode) {
        Intent in = new Intent(mActivity, SignInWithFacebookActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        mActivity.startActivityForResult(in, requestCode);
        mActivityHelper.addWorkingRequest(requestCode);
    }

    /**
     * Same flow, with SignInWithSinaActivity as the target.
     */
    public void signInSina(int requestCode) {
        Intent in = new Intent(mActivity, SignInWithSinaActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        mActivity.startActivityForResult(in, requestCode);
        mActivityHelper.addWorkingRequest(requestCode);
    }

    /**
     * Same flow, with SignInWithQQActivity as the target.
     */
    public void signInQQ(int requestCode) {
        Intent in = new Intent(mActivity, SignInWithQQActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        mActivity.startActivityForResult(in, requestCode);
        mActivityHelper.addWorkingRequest(requestCode);
    }

    /**
     * Same flow, with SignInWithSteamActivity as the target.
     */
    public void signInSteam(int requestCode) {
        Intent in = new Intent(mActivity, SignInWithSteamActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        mActivity.startActivityForResult(in, requestCode);
        mActivityHelper.addWorkingRequest(requestCode);
    }
}
