/*
 * ClientSession whose bind target is the test HSP package and its configuration service action,
 * both returned as fixed strings, with provisioning content URIs for configs and apps under one
 * authority.
 */
package com.htc.cs.dm.session;

import android.net.Uri;

/**
 * DMClientHspSession is a client that communicates with hsp's services directly.
 */
public class DMClientHspSession implements ClientSession {

    private static final Uri CONFIG_CONTENT_COLLECTION_URI =
            Uri.parse("content://com.htc.cs.dm.test.hsp.provisioning/configs/");

    private static final Uri DMAPP_CONTENT_COLLECTION_URI =
            Uri.parse("content://com.htc.cs.dm.test.hsp.provisioning/apps/");

    @Override
    public String getTargetPackageName() {
        return "com.htc.cs.dm.test.hsp";
    }

    @Override
    public String getBindConfigServiceAction() {
        return "com.htc.cs.dm.test.hsp.intent.action.BIND_CONFIGV2_SERVICE";
    }
}
