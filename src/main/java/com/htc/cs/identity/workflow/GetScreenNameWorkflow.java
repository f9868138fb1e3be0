/*
 * Looks up the screen name for a user id through SinaWeiboResource, using the caller's access
 * token, and returns it. Context, token and uid are all required at construction, so execute can
 * issue the request without further checks. Client exceptions are mapped to the identity module's
 * Unexpected* types. HTTP errors map to the HTTP type and I/O errors to the I/O type. Connection
 * and connectivity errors both become network errors, and interruption becomes an execution error.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.SinaWeiboResource;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class GetScreenNameWorkflow implements Workflow<String> {
    
    private Context mContext;
    private String mAccessToken;
    private String mUid;
    
    public GetScreenNameWorkflow(Context context, String accessToken, String uid) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        // Null and empty tokens and uids are both rejected, since TextUtils.isEmpty treats them
        // alike.
        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("'accessToken' is null or empty.");
        }
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("'uid' is null or empty.");
        }
        mContext = context;
        mAccessToken = accessToken;
        mUid = uid;
    }

    @Override
    public String execute() throws UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException {
        try {
            // A new resource bound to this access token is created on each run; nothing is cached
            // between calls.
            SinaWeiboResource sinaWeiboResource = new SinaWeiboResource(mContext, mAccessToken);
            String screenName = sinaWeiboResource.getScreenName(mUid);
            return screenName;
        } catch (HttpException e) {
            // toString is used so the message carries the exception class name as well as its
            // text.
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            // Connection and connectivity failures are reported identically, so callers cannot
            // tell them apart by type.
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // An interrupted request is reported as an execution failure.
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }
}
