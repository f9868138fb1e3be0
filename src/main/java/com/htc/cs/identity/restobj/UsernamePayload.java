/*
 * Request body carrying a single username under the "username" key; isValid returns false for
 * every instance, whatever the field holds.
 */
package com.htc.cs.identity.restobj;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class UsernamePayload extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("username")
    public String username;

    @Override
    public boolean isValid() {
        return false;
    }
}
