package com.htc.lib1.cs.account.restobj;

import java.io.Serializable;
import java.util.List;

/**
 * What the account server knows of an auth key (see
 * {@link com.htc.lib1.cs.account.HtcAccountResource#verifyToken}).
 */
public class TokenInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The scopes granted to the auth key. */
    public List<String> scopes;
}
