/*
 * Contract for producing an auth-token result Bundle for an account and token type, which may fail
 * with NetworkErrorException or IdentityAuthenticatorInternalException.
 */
package com.htc.cs.identity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.os.Bundle;

import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;

public interface AuthenticationHandler {
    Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException, IdentityAuthenticatorInternalException;
}
