/*
 * ClientSession that binds to the main DM package through its core service action, both fixed
 * strings, and declares content URIs for the configs and apps collections of the DM provisioning
 * provider.
 */
package com.htc.cs.dm.session;

import android.net.Uri;

/**
 * DMClientSession is a client where the requests end up at DM
 */
public class DMClientSession implements ClientSession {

	private static final Uri CONFIG_CONTENT_COLLECTION_URI =
			Uri.parse("content://com.htc.cs.dm.provisioning/configs/");

    private static final Uri DMAPP_CONTENT_COLLECTION_URI =
            Uri.parse("content://com.htc.cs.dm.provisioning/apps/");

	@Override
	public String getTargetPackageName() {
		return "com.htc.cs.dm";
	}

	@Override
	public String getBindConfigServiceAction() {
		return "com.htc.cs.dm.intent.action.BIND_CORE_SERVICE";
	}
}
