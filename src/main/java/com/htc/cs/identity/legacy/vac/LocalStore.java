/*
 * Reads values from a named SharedPreferences file whose entries are stored encrypted, decrypting
 * them with DesUtils helpers keyed by identifiers that PhoneParams.get collects. A second helper,
 * keyed on imei2, is tried when the first yields null. The caller's default is returned when the
 * key is absent or no helper yields a value.
 */
package com.htc.cs.identity.legacy.vac;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LocalStore {

    private SharedPreferences mSharedPreferences;

    private String mDESKey;
    private String mDESKey2;

    private DesUtils mDes;
    private DesUtils mDes2;

    public LocalStore(Context context, String fileName) {
        this.mDESKey2 = null;
        this.mDes2 = null;
        // Must run before the key is chosen, since it fills the static identifiers read just
        // below.
        PhoneParams.get(context);
        this.mSharedPreferences = context.getSharedPreferences(fileName, 0);
        // Without a first identifier a fixed string keys the only helper, and imei2 isn't
        // consulted, so mDes2 stays null.
        if (TextUtils.isEmpty(PhoneParams.imei)) {
            this.mDESKey = "DES_KEY_PLACEHOLDER";
        } else {
            this.mDESKey = PhoneParams.imei;
            this.mDESKey2 = PhoneParams.imei2;
        }
        this.mDes = new DesUtils(this.mDESKey);
        if (this.mDESKey2 != null) {
            this.mDes2 = new DesUtils(this.mDESKey2);
        }
    }

    public String getString(String key, String defaultValue) {
        String encString = this.mSharedPreferences.getString(key, null);
        if (encString != null) {
            String val = this.mDes.decrypt(encString);
            if (val == null && this.mDes2 != null) {
                val = this.mDes2.decrypt(encString);
            }
            return val != null ? val : defaultValue;
        }
        return defaultValue;
    }
}
