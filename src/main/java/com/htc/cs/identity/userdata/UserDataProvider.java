/*
 * Lets other components query the signed-in account's user data and clear three stored tokens
 * through content URIs. onCreate builds one shared URI matcher whose authority depends on the host
 * package. query turns every user-data key into a row whose columns follow the caller's
 * projection. delete maps each token path to a clear call on the account's user-data helper. Both
 * query and delete log and return an empty result when no account exists, and notifyDataChange
 * tells observers of the base URI that the data changed.
 */
package com.htc.cs.identity.userdata;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserDataProvider extends ContentProvider {
    private static final String PATH_USER_DATA = "userdata";
    /**
     * Token paths sit under the userdata path and are matched only by delete; query falls to its
     * default case for them and returns an empty cursor.
     */
    private static final String PATH_VIRTUAL_ACCOUNT_TOKEN = PATH_USER_DATA + "/virtualAccountToken";
    private static final String PATH_SINA_TOKEN = PATH_USER_DATA + "/sinaToken";
    private static final String PATH_QQ_TOKEN = PATH_USER_DATA + "/qqToken";
    private static final int MATCH_USER_DATA = 1;
    private static final int MATCH_VIRTUAL_ACCOUNT_TOKEN = 2;
    private static final int MATCH_SINA_TOKEN = 3;
    private static final int MATCH_QQ_TOKEN = 4;
    /**
     * Static and built only once, in the first onCreate, so later instances reuse the authority
     * computed from that first context; query and delete need onCreate to have run first.
     */
    private static UriMatcher sUriMatcher;

    private HtcAuthenticatorHelper mAccountHelper;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/" + PATH_USER_DATA);
    }

    private static String getAuthority(Context context) {
        String packageName = context.getPackageName();
        // Packages under com.htc.cs.identity share one fixed authority; any other host package
        // gets an authority prefixed by its own name, which keeps authorities distinct across apps
        // that include this provider.
        if (packageName.startsWith("com.htc.cs.identity")) {
            return "com.htc.cs.identity.provider.userdata";
        } else {
            return packageName + ".identity.provider.userdata";
        }
    }
    
    public static void notifyDataChange(Context context) {
        if(context == null) throw new IllegalArgumentException("'context' is null.");
        context.getContentResolver().notifyChange(getContentUri(context), null);
    }

    @Override
    public boolean onCreate() {
        mAccountHelper = new HtcAuthenticatorHelper(getContext());
        if (sUriMatcher == null) {
            sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            sUriMatcher.addURI(getAuthority(getContext()), PATH_USER_DATA, MATCH_USER_DATA);
            sUriMatcher.addURI(getAuthority(getContext()), PATH_VIRTUAL_ACCOUNT_TOKEN, MATCH_VIRTUAL_ACCOUNT_TOKEN);
            sUriMatcher.addURI(getAuthority(getContext()), PATH_SINA_TOKEN, MATCH_SINA_TOKEN);
            sUriMatcher.addURI(getAuthority(getContext()), PATH_QQ_TOKEN, MATCH_QQ_TOKEN);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        mLogger.debug("uri:", uri, ", projection: ", Arrays.toString(projection));
        // A null projection defaults to the two columns the provider fills, key and value.
        if (projection == null) {
            projection = new String[] { "key", "value" };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // Columns other than key and value are kept in the cursor but stay null in every row.
        Map<String, Integer> indices = findIndices(projection);
        switch (sUriMatcher.match(uri)) {
        case MATCH_USER_DATA:
            UserDataHelper userData;
            try {
                userData = mAccountHelper.getUserDataHelper();
                Set<String> keys;
                try{
                    keys = userData.getUserDataKeySet();
                } catch (MissingUserDataException e) {
                    mLogger.info("It appears you came from older Sense version with FOTA. Try to rebuild keyset now.");
                    keys = userData.rebuildKeySet();                      
                }
                for (String key : keys) {
                    try {
                        cursor.addRow(generateRow(projection.length, indices, key, userData.getUserData(key)));
                    } catch (MissingUserDataException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            } catch (HtcAccountNotExistsException e) {
                mLogger.warning(e.getMessage());
            }
            break;
        default:
            mLogger.warning("No matching for the given uri: ", uri);
            break;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        mLogger.debug("uri:", uri);
        try {
            // Each token path clears its token and reports one deleted item; unmatched URIs or a
            // missing account report zero.
            switch (sUriMatcher.match(uri)) {
            case MATCH_VIRTUAL_ACCOUNT_TOKEN:
                mAccountHelper.getUserDataHelper().clearVirtualAccountToken();
                return 1;
            case MATCH_SINA_TOKEN:
                mAccountHelper.getUserDataHelper().clearSinaToken();
                return 1;
            case MATCH_QQ_TOKEN:
                mAccountHelper.getUserDataHelper().clearQQToken();
                return 1;
            default:
                mLogger.warning("No matching for the given uri: ", uri);
                break;
            }
        } catch (HtcAccountNotExistsException e) {
            mLogger.warning(e.getMessage());
        } 
        return 0;
    }
    
    /**
     * Maps each wanted column name to its position in the projection; if a name repeats, the last
     * position wins. For example, {"value", "x", "key"} gives value→0 and key→2.
     */
    private Map<String, Integer> findIndices(String[] projection) {
        Map<String, Integer> indices = new HashMap<String, Integer>();
        for (int i = 0; i < projection.length; i++) {
            if ("key".equals(projection[i])) {
                indices.put("key", i);
            } else if ("value".equals(projection[i])) {
                indices.put("value", i);
            }
        }
        return indices;
    }

    /**
     * Builds a row sized to the projection and places key and value at their mapped positions;
     * with the map above and size 3 the row is {value, null, key}.
     */
    private Object[] generateRow(int size, Map<String, Integer> indices, Object key, Object value) {
        Object[] row = new Object[size];
        if (indices.containsKey("key")) {
            row[indices.get("key")] = key;
        }
        if (indices.containsKey("value")) {
            row[indices.get("value")] = value;
        }
        return row;
    }
}
