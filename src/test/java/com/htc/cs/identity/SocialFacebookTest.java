/*
 * Starts the Facebook sign-in activity directly, completes the confirm screen with a typed e-mail
 * address, and checks the account subtype it stores.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.activity.SignInWithFacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J9: sign in with Facebook, as the associated-account screen starts it.
 */
public class SocialFacebookTest extends SocialSignInTest {

    @Test
    public void signUpWithFacebook() throws Exception {
        Activity signIn = startSocial(SignInWithFacebookActivity.class);
        // The address is typed because confirmSignUp only fills the field when it is given one.
        confirmSignUp(signIn, "fb1001@example.com");
        waitUntil(signIn::isFinishing);
        assertEquals("com.facebook.auth.login", userData("accountSubType"));
    }
}
