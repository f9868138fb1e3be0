/*
 * Reads and writes an account's user data through HtcAccountManager and keeps a per-account list
 * of stored key names in an extra "keySet" entry, saved as names each followed by ";". Helpers are
 * cached per account hash code through weak references, so get returns the same live instance
 * while one exists, and reset empties that cache. Writing a new key adds its name to the set and
 * saves keySet before the value, then notifies UserDataProvider. A read that finds an empty value
 * drops the key from the set. getBundle and rebuildKeySet use the set to gather all values, and
 * the typed getters and setters wrap fixed key names.
 */
package com.htc.cs.identity.userdata;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.logging.HtcLogger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accessing user data of an account
 */
public class UserDataHelper {

    /**
     * Keyed by Account.hashCode; weak references let a helper that nobody holds be collected,
     * after which get creates a new one.
     */
    private static SparseArray<WeakReference<UserDataHelper>> sHelpers = new SparseArray<WeakReference<UserDataHelper>>();

    /**
     * Synchronized on the class, the same lock as reset. It returns the cached helper if it is
     * still reachable; otherwise it builds, caches and returns a new one.
     */
    public static synchronized UserDataHelper get(Context context, Account account) {
        Integer key = account.hashCode();
        WeakReference<UserDataHelper> helperRef = sHelpers.get(key);
        UserDataHelper helper;
        if (helperRef != null) {
            helper = helperRef.get();
            if (helper != null) {
                return helper;
            }
        }

        helper = new UserDataHelper(context, account);
        helperRef = new WeakReference<UserDataHelper>(helper);
        sHelpers.put(key, helperRef);
        return helper;
    }

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Context mContext;
    private HtcAccountManager mAccntManager;
    private Account mAccount;

    private Set<String> mUserDataKeySet;

    private UserDataHelper(Context context, Account account) {
        if (context == null || account == null) {
            throw new IllegalArgumentException("'context' or 'account' is null.");
        }
        // Holds the application context, since the helper can outlive whichever component first
        // asked for it.
        mContext = context.getApplicationContext();
        mAccount = account;
        mAccntManager = HtcAccountManagerCreator.get().createAsAuthenticator(mContext);
        loadUserDataKeySet();
    }

    private void loadUserDataKeySet() {
        // A concurrent set lets one thread iterate it while another adds or removes keys without
        // ConcurrentModificationException.
        mUserDataKeySet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        String keySetString = mAccntManager.getUserData(mAccount, "keySet");
        if (!TextUtils.isEmpty(keySetString)) {
            // For example, "accountId;serverUri;" yields two names; empty pieces such as those
            // from ";;" are skipped.
            String[] keySetArray = keySetString.split(";");
            for (String key : keySetArray) {
                if (!TextUtils.isEmpty(key)) {
                    mUserDataKeySet.add(key);
                }
            }
        }
        mLogger.verboseS(mUserDataKeySet);
    }

    /**
     * Writes every name followed by ";", so {a, b} becomes "a;b;" in set order, and an empty set
     * writes "".
     */
    private void storeUserDataKeySet() {
        StringBuilder keySetBuilder = new StringBuilder();
        for (String key : mUserDataKeySet) {
            keySetBuilder.append(key).append(";");
        }
        mLogger.verboseS(mUserDataKeySet);
        mAccntManager.setUserData(mAccount, "keySet", keySetBuilder.toString());
    }

    /*
     * Auto handle 'keySet' modification
     */
    public void setUserData(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("'key' is null or empty.");
        }
        // Empty values are rejected; clearing a key goes through removeUserData instead.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("'value' is null or empty.");
        }
        mLogger.verboseS(key, ": ", value);
        // keySet is rewritten only when the key is new, and it is saved before the value.
        if (!mUserDataKeySet.contains(key)) {
            mUserDataKeySet.add(key);
            storeUserDataKeySet();
        }
        mAccntManager.setUserData(mAccount, key, value);
        UserDataProvider.notifyDataChange(mContext);
    }

    public void removeUserData(String key) {
        // The keySet is rewritten even when the key was not in the set, and the value is cleared
        // by writing null.
        mUserDataKeySet.remove(key);
        storeUserDataKeySet();
        mAccntManager.setUserData(mAccount, key, null);
        UserDataProvider.notifyDataChange(mContext);
    }

    /**
     * Gets a user data value; a key without value is removed from the key set.
     *
     * @param key
     *            name of user data
     * @throws MissingUserDataException
     */
    public String getUserData(String key) throws MissingUserDataException {
        String value = mAccntManager.getUserData(mAccount, key);
        mLogger.verboseS(key, ": ", value);
        // An empty value counts as missing: the key is dropped, keySet is saved again on every
        // miss, and then the exception is thrown.
        if (TextUtils.isEmpty(value)) {
            mUserDataKeySet.remove(key);
            storeUserDataKeySet();
            throw new MissingUserDataException(key);
        }
        // A key found with a value but not yet listed, for example one written directly through
        // the account manager, is added. keySet itself is never listed.
        if (!mUserDataKeySet.contains(key) && !"keySet".equals(key)) {
            mUserDataKeySet.add(key);
            storeUserDataKeySet();
        }
        return value;
    }

    public Set<String> getUserDataKeySet() throws MissingUserDataException {
        // An empty set counts as missing. Otherwise the live field is returned, so later changes
        // made by this helper show up in it.
        if (mUserDataKeySet.isEmpty()) {
            throw new MissingUserDataException("keySet");
        }
        mLogger.verboseS(mUserDataKeySet);
        return mUserDataKeySet;
    }

    public Set<String> rebuildKeySet() {
        // Probes each known key through getUserData, and each miss also rewrites keySet along the
        // way. Keys not in AVAILABLE_KEYS are dropped when the set is replaced.
        Set<String> keySet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        for (String key : UserDataDefs.AVAILABLE_KEYS) {
            try {
                getUserData(key);
                keySet.add(key);
            } catch (MissingUserDataException e) {
                // Log for debug only
                mLogger.debugS("'", key, "' doesn't exist. Ignore.");
            }
        }
        mUserDataKeySet = keySet;
        mLogger.verboseS(mUserDataKeySet);
        storeUserDataKeySet();
        return mUserDataKeySet;
    }

    /**
     * Convenience functions for getting all userdata in bundle
     */
    public Bundle getBundle() {
        mLogger.verboseS(mUserDataKeySet);
        Bundle bundle = new Bundle();
        // Iterates over a copy because getUserData removes missing keys from the live set during
        // the loop.
        Set<String> keySet = new HashSet<String>(mUserDataKeySet);
        for (String key : keySet) {
            try {
                bundle.putString(key, getUserData(key));
            } catch (MissingUserDataException e) {
                mLogger.warning(e);
            }
        }
        try {
            // When the set is empty, keySet was saved as "", so this read fails and getBundle
            // throws IllegalStateException.
            bundle.putString("keySet", getUserData("keySet"));
        } catch (MissingUserDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return bundle;
    }

    /*
     * Account-related getter/setter
     */
    public UUID getAccountId() throws MissingUserDataException {
        // UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
        return UUID.fromString(getUserData("accountId"));
    }

    public UUID getRegionId() throws MissingUserDataException {
        return UUID.fromString(getUserData("regionId"));
    }

    public void setCountryCode(String code) {
        setUserData("countryCode", code);
    }

    public void setServerUri(String serverUri) {
        setUserData("serverUri", serverUri);
    }

    public void setProfileServerUri(String serverUri) {
        setUserData("profileServerUri", serverUri);
    }

    public String getSubType() {
        String subType;
        try {
            subType = getUserData("accountSubType");
        } catch (MissingUserDataException e) {
            // The default is written back, so later reads return "com.htc.cs" without reaching
            // this branch.
            subType = "com.htc.cs";
            setUserData("accountSubType", subType);
        }
        return subType;
    }

    public String getHtcNativeAccountSubType() {
        String subType;
        try {
            subType = getUserData("htcNativeAccountSubType");
        } catch (MissingUserDataException e) {
            // The "email" default is stored the same way on the first miss.
            subType = "email";
            setHtcNativeAccountSubType(subType);
        }
        return subType;
    }

    public void setHtcNativeAccountSubType(String subType) {
        setUserData("htcNativeAccountSubType", subType);
    }

    public String getVirtualAccountSubType() throws MissingUserDataException {
        return getUserData("virtualAccountSubType");
    }

    public void setVirtualAccountSubType(String subType) {
        setUserData("virtualAccountSubType", subType);
    }

    public String getCountryCode() throws MissingUserDataException {
        return getUserData("countryCode");
    }

    public void setEmailVerificationStatus(boolean isVerified) {
        setUserData("isEmailVerified", String.valueOf(isVerified));
    }

    public boolean isEmailVerified() throws MissingUserDataException {
        // parseBoolean returns true only for "true", ignoring case; any other stored text gives
        // false.
        return Boolean.parseBoolean(getUserData("isEmailVerified"));
    }

    public String getServerUri() throws MissingUserDataException {
        return getUserData("serverUri");
    }

    public String getProfileServerUri() throws MissingUserDataException {
        return getUserData("profileServerUri");
    }

    /*
     * Virtual account-related getter/setter
     */
    public String getVirtualAccountUid() throws MissingUserDataException {
        return getUserData("virtualAccountUid");
    }

    public String getVirtualAccountToken() throws MissingUserDataException {
        return getUserData("virtualAccountToken");
    }

    public void clearVirtualAccountToken() {
        removeUserData("virtualAccountToken");
    }

    public void setVirtualAccountToken(String token) {
        setUserData("virtualAccountToken", token);
    }

    /*
     * Sina account-related getter/setter
     */
    public String getSinaUid() throws MissingUserDataException {
        return getUserData("sinaUid");
    }

    public void setSinaUid(String uid) {
        setUserData("sinaUid", uid);
    }

    public String getSinaToken() throws MissingUserDataException {
        return getUserData("sinaToken");
    }

    public void clearSinaToken() {
        removeUserData("sinaToken");
    }

    public void setSinaToken(String token) {
        setUserData("sinaToken", token);
    }

    public String getSinaName() throws MissingUserDataException {
        return getUserData("sinaName");
    }

    public void setSinaName(String name) {
        setUserData("sinaName", name);
    }

    /*
     * QQ account-related getter/setter
     */
    public void setQQUid(String uid) {
        setUserData("qqUid", uid);
    }

    public String getQQToken() throws MissingUserDataException {
        return getUserData("qqToken");
    }

    public void clearQQToken() {
        removeUserData("qqToken");
    }

    public void setQQToken(String token) {
        setUserData("qqToken", token);
    }

    /*
     * Social account name getter/setter
     */
    public String getSocialAccountName() throws MissingUserDataException {
        return getUserData("socialAccountName");
    }

    public void setSocialAccountName(String accntName) {
        setUserData("socialAccountName", accntName);
    }

    /*
     * Google and Facebook account-related getters
     */
    public String getGoogleUid() throws MissingUserDataException {
        return getUserData("googlePlusUid");
    }

    public String getFacebookUid() throws MissingUserDataException {
        return getUserData("facebookUid");
    }

    /**
     * Scopes are joined with single spaces, e.g. {"read", "write"} gives "read write" in set
     * iteration order. Null or no scopes clear the stored value.
     */
    public void setTokenScopes(Set<String> scopes) {
        String plainScopes = "";
        if (scopes != null && !scopes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String scope : scopes) {
                sb.append(scope).append(" ");
            }
            plainScopes = sb.toString().trim();
        }

        // A set holding only "" or blank scopes also trims to empty, so it removes the key rather
        // than storing it.
        if (plainScopes.isEmpty()) {
            removeUserData("authTokenScopes");
        } else {
            setUserData("authTokenScopes", plainScopes);
        }
    }

    public Set<String> getTokenScopes() throws MissingUserDataException {
        String plainScopes = getUserData("authTokenScopes");
        // Splits on single spaces, so a stored scope that itself contained a space comes back as
        // two scopes.
        return TextUtils.isEmpty(plainScopes) ? null : new HashSet<String>(Arrays.asList(plainScopes
                .split(" ")));
    }

    /**
     * Synchronized per helper: the first call with no stored tag stores the current time in
     * milliseconds, and later calls return that same value.
     */
    public synchronized String getSignInTimestamp() {
        String timestamp = null;
        try {
            timestamp = getUserData("signInTag");
        } catch (MissingUserDataException e) {
            // Log for debug only
            mLogger.debug("No old sign-in timestamp.");
        }
        if (TextUtils.isEmpty(timestamp)) {
            timestamp = String.valueOf(System.currentTimeMillis());
            setUserData("signInTag", timestamp);
        }
        return timestamp;
    }

    public synchronized void setSignInTimestamp(String timestamp) {
        setUserData("signInTag", timestamp);
    }

    /**
     * Only empties the cache; helpers already held stay usable, but the next get builds a new
     * helper that reloads keySet.
     */
    public static synchronized void reset() {
        sHelpers.clear();
    }

}
