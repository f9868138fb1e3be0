/*
 * Final confirmation page of the setup-wizard sign-in. Next returns RESULT_OK with the Intent
 * passed in the "intent" extra and slides forward. Back returns a custom code and slides backward,
 * so the caller can tell the two exits apart.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.cs.identity.R;

public class OOBESignInSuccessActivity extends WizardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(R.string.title_oobe_logged_in);
        setSubContentView(R.layout.common_layout_oobe_signin_success);
        hideFooter(false);
    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER is 1, so the caller receives result code 2 when the user goes back.
        setResult(Activity.RESULT_FIRST_USER + 1);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBtnNextClick(View v) {
        // The extra is handed back unchanged as the result data, or null if it was not supplied.
        setResult(Activity.RESULT_OK, (Intent)getIntent().getParcelableExtra("intent"));
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }
}
