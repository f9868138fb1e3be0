/*
 * Fetches the account profile with the cached auth key and downloads its profile picture. The
 * picture is stored as a PNG named after the account id in an avatar_icon folder under the app
 * cache directory, replacing whatever was there. The profile is returned, so callers get both the
 * data and a fresh local avatar. Any failure while fetching the profile is reported as
 * UnexpectedAccountException; download, decode and write failures are reported as
 * UnexpectedIOException.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadAvatarWrapper implements GetProfileWorkflowWrapper {

    private Context mContext;

    public DownloadAvatarWrapper(Context context) {
        mContext = context;
    }

    @Override
    public HtcAccountProfileV2 execute() throws ModelException,
            UnexpectedException {
        HtcAuthenticatorHelper helper = new HtcAuthenticatorHelper(mContext);
        HtcAccountProfileV2 profile = null;
        try{
	        // The cached key is used without any refresh or retry, so every error from this
	        // request surfaces as UnexpectedAccountException.
	        String authKey = helper.peekAuthKeyCache();
	        String serverUri = ProfileResource.getProfileServerUri(mContext);
	        ProfileResource resource = new ProfileResource(mContext, serverUri, authKey, null);
	        profile = resource.getAccountProfile();
        }catch(Exception e){
        	throw new UnexpectedAccountException(e.getMessage());
        }
        URL url = profile.profilePicture.imageHref;
        String accountId = profile.accountId;
        Bitmap bmp = null;
        BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four and drops alpha, halving the memory
        // of the decoded avatar.
        bitmapOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in;
        try {
            in = url.openConnection().getInputStream();
            // The input stream is closed whether decoding succeeds or throws.
            try {
                bmp = BitmapFactory.decodeStream(in, null, bitmapOpt);
            } finally {
                in.close();
            }
            // decodeStream signals undecodable data by returning null rather than throwing, so the
            // null case is turned into an error here.
            if (bmp == null) {
                throw new UnexpectedIOException("Unable to decode the profile picture.");
            }
            File avatarPath = new File(mContext.getCacheDir() + "/avatar_icon");
            // An existing folder is emptied so that only the newest avatar remains, even when the
            // account id, and with it the file name, has changed.
            if (!avatarPath.exists()) {
                avatarPath.mkdir();
            } else {
                //remove old avatar
                for(File file: avatarPath.listFiles()){
                    file.delete();
                }
            }

            File iconFile = new File(avatarPath, accountId + ".png");
            FileOutputStream fos = new FileOutputStream(iconFile);
            try {
                // The quality value is ignored for PNG, which is lossless.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                // The output stream is closed even if compress or flush throws.
                fos.close();
            }
        } catch (IOException e) {
        	throw new UnexpectedIOException(e.getMessage());
        }
        return profile;
    }

}
