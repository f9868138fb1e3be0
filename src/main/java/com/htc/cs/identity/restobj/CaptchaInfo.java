/*
 * Gson-mapped captcha challenge made of an image key, an image URL and an optional expiry; isValid
 * requires both key and URL to be non-empty, while expireIn may be absent.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class CaptchaInfo extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("img_key")
    public String imgKey;
    @SerializedName("img_url")
    public String imgUrl;
    @SerializedName("expire_in")
    public Integer expireIn;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(imgKey) && !TextUtils.isEmpty(imgUrl);
    }
}
