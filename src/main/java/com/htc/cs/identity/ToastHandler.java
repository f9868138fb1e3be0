/*
 * A Handler bound to the main looper that shows toasts requested from any thread. showToast sends
 * the string resource ID as the message's what field, and handleMessage then displays it on the
 * main thread.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ToastHandler extends Handler {

    /**
     * Held weakly so a queued message does not keep the context alive; if the context has been
     * collected, the toast is dropped.
     */
    private WeakReference<Context> mContextRef;

    public ToastHandler(Context context) {
        super(context.getMainLooper());
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
        Context context = mContextRef.get();
        if (context != null) {
            ToastUtils.showText(context, msg.what);
        }
    }

    public void showToast(int resId) {
        obtainMessage(resId).sendToTarget();
    }
}
