/*
 * Exercises the user-data content provider through the ContentResolver, as another app would.
 * query() collects the provider's key/value rows into a map. With no account, the test first
 * checks that reading and deleting both give nothing. It then signs in an account, stores tokens
 * through UserDataHelper, and checks three things: the rows reflect the tokens, a delete by key
 * clears one value in the account manager, and other keys survive. It ends by removing the stored
 * key set to show that reading still finds the account id.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.htc.cs.identity.userdata.UserDataHelper;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Other apps read the account's user data through the provider and clear its social tokens.
 */
public class UserDataProviderTest extends ServerTestCase {

    /**
     * A delete targets a single key by appending its name to this URI, as in
     * .../userdata/sinaToken.
     */
    private static final Uri USER_DATA =
            Uri.parse("content://com.htc.cs.identity.provider.userdata/userdata");

    private Map<String, String> query() {
        Map<String, String> rows = new HashMap<>();
        // Columns are read by position, following the projection: 0 is the key and 1 the value. A
        // repeated key would overwrite the earlier one in the map.
        try (Cursor cursor = context().getContentResolver().query(USER_DATA,
                new String[] { "key", "value" }, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void queryReturnsUserDataAndDeleteClearsTokens() throws Exception {
        ContentResolver resolver = context().getContentResolver();
        // No account: nothing to read or clear.
        assertEquals(0, query().size());
        // Delete returns how many values it cleared, which is 0 here because there is no account
        // yet.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(USER_DATA, "sinaToken"), null, null));

        String accountId = server.addEmailAccount("ann@example.com", "Secret123", true);
        server.answerConsents("ann@example.com");
        ReceiverAccountRemovedTest.signInFromSettings("ann@example.com", "Secret123");
        AccountManager accountManager = AccountManager.get(context());
        // The sign-in above leaves one account of type com.htc.cs, so index 0 is that account.
        Account account = accountManager.getAccountsByType("com.htc.cs")[0];
        UserDataHelper userData = UserDataHelper.get(context(), account);
        userData.setSinaToken("sina-token");
        userData.setQQToken("qq-token");
        userData.setVirtualAccountToken("vas-token");

        Map<String, String> rows = query();
        assertEquals(accountId, rows.get("accountId"));
        assertEquals("ann@example.com", rows.get("socialAccountName"));
        assertEquals("sina-token", rows.get("sinaToken"));
        // A null projection asks for all columns.
        try (Cursor cursor = resolver.query(USER_DATA, null, null, null, null)) {
            // With all columns, the row count equals the size of the keyed map, so no key appears
            // twice, and value sits at column 1.
            assertEquals(rows.size(), cursor.getCount());
            assertEquals(1, cursor.getColumnIndex("value"));
        }

        // A token that lists no scopes clears the stored ones.
        userData.setTokenScopes(Collections.<String>emptySet());
        assertNull(query().get("authTokenScopes"));

        for (String token : new String[] { "sinaToken", "qqToken", "virtualAccountToken" }) {
            // Each delete counts one cleared value, and the account manager's own user data for
            // that key is then null.
            assertEquals(1, resolver.delete(Uri.withAppendedPath(USER_DATA, token), null, null));
            assertNull(accountManager.getUserData(account, token));
        }
        rows = query();
        assertNull(rows.get("sinaToken"));
        assertEquals(accountId, rows.get("accountId"));

        // An account kept by an older version has no key set; it is rebuilt on reading.
        accountManager.setUserData(account, "keySet", null);
        // reset is called after the key set is removed, so the next query starts from a fresh
        // UserDataHelper.get rather than the one obtained earlier.
        UserDataHelper.reset();
        assertEquals(accountId, query().get("accountId"));
    }
}
