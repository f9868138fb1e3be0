package com.htc.cs.identity.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service Android binds for account type "com.htc.cs": it hands out the binder of
 * {@link IdentityAuthenticator}.
 */
public class IdentityAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new IdentityAuthenticator(this).getIBinder();
    }
}
