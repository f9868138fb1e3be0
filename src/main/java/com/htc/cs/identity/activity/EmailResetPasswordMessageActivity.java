/*
 * Shows a wizard page saying where a reset-password email was sent, with one OK button and no back
 * button. OK and the system back key both set RESULT_OK and close, so the caller gets the same
 * result whichever way the user leaves.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.R;

public class EmailResetPasswordMessageActivity extends WizardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSubContentView(R.layout.common_fragment_reset_password_email_message);
        setTitleText(R.string.dialog_title_sign_up_with_email_success);
        hideFooter(false);
        // The on-screen back button is hidden, but the system back key still reaches
        // onBackPressed.
        hideBackBtn(true);
        setNextBtnText(R.string.va_ok);

        initView();
    }

    private void initView() {
        TextView tv = (TextView)findViewById(R.id.txt_email_sent_to);
        // The text is filled only if the layout has this view; otherwise the page shows without an
        // address.
        if (tv != null) {
            tv.setText(String.format(getString(R.string.txt_email_sent_to_tip), getEmailAddress()));
        }
    }

    /**
     * Returns null when the intent is missing, has no extras, or lacks the "emailAddress" key.
     */
    private String getEmailAddress() {
        if (getIntent() != null) {
            Bundle options = getIntent().getExtras();
            if (options != null) {
                return options.getString("emailAddress");
            }
        }

        return null;
    }

    @Override
    public void onBtnNextClick(View v) {
        super.onBtnNextClick(v);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        mLogger.verbose();
        setResult(Activity.RESULT_OK);
        finish();
    }

}
