/*
 * Drives the authenticator's getAuthToken, first as another app and then as this package itself,
 * against the test server from SignInTestCase. It checks what the token grant records, what
 * AccountManager caches, and which screen answers when no grant can be made. Each test adds an
 * account on the server, signs in, binds the authenticator and passes callerOptions for the
 * calling package; a Response captures the result bundle. An app's token is cached under the
 * package, a colon and its scope, while the account's own auth key stays under "default".
 * Invalidating one entry leaves the other in place, and the refresh checks rely on that.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.htc.cs.identity.activity.ReSignInActivity;
import com.htc.cs.identity.activity.UserEmailUnverifiedActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * An app asks the authenticator for its token (J1).
 */
public class AuthTokenTest extends SignInTestCase {

    /**
     * The calling app's package; it is also hashed into the expected client id and signature
     * below.
     */
    private static final String APP = "com.example.notes";

    @Test
    public void appGetsTokenGrantedForItsClient() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        Account account = signIn("ann@example.com", "Secret123");
        installCallerApp(APP);

        Response response = new Response();
        // The token type is "default" for every caller here; the package in callerOptions decides
        // whether an app grant or the auth key comes back.
        bindAuthenticator().getAuthToken(response, account, "default", callerOptions(APP));

        String token = response.result.getString(AccountManager.KEY_AUTHTOKEN);
        JsonObject grant = JsonParser.parseString(server.appTokenGrant(token)).getAsJsonObject();
        // The expected client id is the name-based (MD5, version 3) UUID of the package name's
        // UTF-8 bytes, so it is the same on every run for the same package.
        assertEquals(UUID.nameUUIDFromBytes(APP.getBytes(StandardCharsets.UTF_8)).toString(),
                grant.get("client_id").getAsString());
        assertEquals(APP, grant.get("app_id").getAsString());
        assertEquals("email profile", grant.get("scope").getAsString());
        // sha1Hex yields lowercase hex, so the comparison ignores case.
        assertTrue(sha1Hex(APP).equalsIgnoreCase(grant.get("signature").getAsString()));
        assertEquals("ann@example.com", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        // The result carries the accountId user data that the sign-in stored on the account.
        assertEquals(AccountManager.get(context()).getUserData(account, "accountId"),
                response.result.getString("accountId"));
        // The app token is cached in AccountManager under package:scope, and that entry is what
        // lets a later call answer without the server.
        assertEquals(token, AccountManager.get(context()).peekAuthToken(account, APP + ":email profile"));
    }

    @Test
    public void expiredAuthKeyIsRefreshedAndRevokedSessionAsksToSignInAgain() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        Account account = signIn("ann@example.com", "Secret123");
        installCallerApp(APP);
        IAccountAuthenticator authenticator = bindAuthenticator();
        AccountManager am = AccountManager.get(context());

        // A cached token is handed out again without the server.
        Response first = new Response();
        authenticator.getAuthToken(first, account, "default", callerOptions(APP));
        String token = first.result.getString(AccountManager.KEY_AUTHTOKEN);
        // Expiring the auth key on the server does not change the next answer, because the app
        // token is still served from the cache.
        server.expireAuthKeys("ann@example.com");
        Response cached = new Response();
        authenticator.getAuthToken(cached, account, "default", callerOptions(APP));
        assertEquals(token, cached.result.getString(AccountManager.KEY_AUTHTOKEN));

        // Once the app drops it, the expired auth key is refreshed and the grant retried.
        String authKey = am.peekAuthToken(account, "default");
        // Invalidating the app token removes only its package:scope entry; the expired auth key
        // stays under "default", so a changed "default" entry afterwards shows a refresh happened.
        am.invalidateAuthToken("com.htc.cs", token);
        Response refreshed = new Response();
        authenticator.getAuthToken(refreshed, account, "default", callerOptions(APP));
        String newToken = refreshed.result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(server.appTokenGrant(newToken));
        assertNotEquals(token, newToken);
        // The "default" entry now holds the refreshed auth key, not the one read before.
        assertNotEquals(authKey, am.peekAuthToken(account, "default"));

        // With the refresh token revoked, the user is asked to sign in again, by a notification
        // as the app asks.
        server.revokeTokens("ann@example.com");
        // Dropping the cached token again forces a round trip to the server, and that now fails
        // because the refresh token is revoked.
        am.invalidateAuthToken("com.htc.cs", newToken);
        Bundle notify = callerOptions(APP);
        // With this flag set, a notification is posted as well as the intent being returned.
        notify.putBoolean(AccountManager.KEY_NOTIFY_ON_FAILURE, true);
        Response revoked = new Response();
        authenticator.getAuthToken(revoked, account, "default", notify);
        // Exactly one notification is posted for the failed request.
        assertEquals(1, Shadows.shadowOf((NotificationManager) context()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(revoked.result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent intent = revoked.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ReSignInActivity.class.getName(), intent.getComponent().getClassName());
        // The re-sign-in intent carries the caller's options under this extra, so the integrated
        // app id reaches the new sign-in.
        Bundle options = intent.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        assertEquals(APP, options.getString("integratedAppId"));
        // The authenticator response goes along with the intent so the re-sign-in page can answer
        // the original caller.
        assertTrue(intent.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void unverifiedEmailGetsTheVerifyScreen() throws Exception {
        // The false flag leaves the e-mail unverified, unlike the other tests, which pass true.
        server.addEmailAccount("ann@example.com", "Secret123", false);
        Account account = signIn("ann@example.com", "Secret123");
        installCallerApp(APP);

        Response response = new Response();
        bindAuthenticator().getAuthToken(response, account, "default", callerOptions(APP));

        assertNull(response.result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(UserEmailUnverifiedActivity.class.getName(), intent.getComponent().getClassName());
        // The verify page learns which app asked through the standard package-name extra.
        assertEquals(APP, intent.getStringExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME));
    }

    @Test
    public void ownAppGetsTheAuthKey() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        Account account = signIn("ann@example.com", "Secret123");
        AccountManager am = AccountManager.get(context());
        IAccountAuthenticator authenticator = bindAuthenticator();
        // Sign-in has already cached the auth key under "default".
        String authKey = am.peekAuthToken(account, "default");

        Response cached = new Response();
        // Called with this package's own name, the authenticator returns the auth key itself
        // rather than an app grant.
        authenticator.getAuthToken(cached, account, "default", callerOptions(context().getPackageName()));
        assertEquals(authKey, cached.result.getString(AccountManager.KEY_AUTHTOKEN));

        // Without a cached key, one is refreshed with the refresh token.
        am.invalidateAuthToken("com.htc.cs", authKey);
        Response refreshed = new Response();
        authenticator.getAuthToken(refreshed, account, "default", callerOptions(context().getPackageName()));
        String newKey = refreshed.result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(authKey, newKey);
        // The refreshed key replaces the cached one.
        assertEquals(newKey, am.peekAuthToken(account, "default"));

        // Without its scopes on record, the key is checked with the server; as it has expired,
        // it is refreshed first.
        am.setUserData(account, "authTokenScopes", null);
        // With no scopes recorded and the key expired on the server, the check fails, so a refresh
        // must come before the scopes can be written back.
        server.expireAuthKeys("ann@example.com");
        Response checked = new Response();
        authenticator.getAuthToken(checked, account, "default", callerOptions(context().getPackageName()));
        assertNotEquals(newKey, checked.result.getString(AccountManager.KEY_AUTHTOKEN));
        // The scopes are written back from the server's answer; only the "issuetoken" scope is
        // looked for.
        assertTrue(am.getUserData(account, "authTokenScopes").contains("issuetoken"));
    }

    /**
     * Lowercase hex SHA-1 of the string's UTF-8 bytes, two digits per byte; for example a byte of
     * -1 becomes "ff", because b & 0xFF widens it to 255 instead of keeping the sign.
     */
    private static String sha1Hex(String signature) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(
                signature.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
