/*
 * Gets a captcha image and the key that goes with it. If no URL and key pair was supplied, it
 * first asks the captcha service at the configured captchaBaseUri for a new pair. It then
 * downloads the image over a URL connection and decodes it into an RGB_565 Bitmap. The Bitmap and
 * key are returned together in LoadCaptchaResult. Library failures are rethrown as the Unexpected*
 * exception types.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.CaptchaInfo;
import com.htc.cs.identity.restservice.CaptchaResource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadCaptchaWorkflow implements Workflow<LoadCaptchaWorkflow.LoadCaptchaResult> {

    private Context mContext;
    private String  mSourceService;
    /**
     * Set by the four-argument constructor or filled in by execute. Once set, they stay, so a
     * second execute reloads the same image instead of asking for a new captcha.
     */
    private String mImageUrl; 
    private String mImageKey;
    
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public LoadCaptchaWorkflow(Context context, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        this.mContext = context;
        this.mSourceService = sourceService;
    }

    public LoadCaptchaWorkflow(Context context, String imageUrl, String imageKey, String sourceService) {
        this(context, sourceService);
        this.mImageUrl = imageUrl;
        this.mImageKey = imageKey;
    }

    @Override
    public LoadCaptchaResult execute()
            throws UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException {
        mLogger.verbose();

        try {
            // If either value is missing, a whole new pair is requested and both fields are
            // replaced, so the key always belongs to the image that is loaded.
            if (TextUtils.isEmpty(mImageUrl) || TextUtils.isEmpty(mImageKey)) {
                IdentityConfigModel cfgMdl = IdentityConfigModel
                        .get(mContext);
                String captchaBaseUri = cfgMdl.getConfig().captchaBaseUri;

                CaptchaResource res = new CaptchaResource(mContext,
                        captchaBaseUri, mSourceService);

                CaptchaInfo captchaInfo = res.requestCaptcha();
                mImageUrl = captchaInfo.imgUrl;
                mImageKey = captchaInfo.imgKey;
            }

            // A malformed URL throws MalformedURLException, an IOException, which ends as
            // UnexpectedIOException.
            URL url = new URL(mImageUrl);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of the default
            // ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;

            InputStream in = url.openConnection().getInputStream();
            Bitmap bmp;
            try {
                // decodeStream returns null when the data cannot be decoded, so the result's
                // Bitmap can be null.
                bmp = BitmapFactory.decodeStream(in, null, opt);
            } finally {
                // Closing in finally releases the connection stream even if decoding throws.
                in.close();
            }

            LoadCaptchaResult result = new LoadCaptchaResult(bmp, mImageKey);
            return result;

        } catch (HtcAccountRestServiceException ex) {
            throw new UnexpectedHttpException(ex.toString(), ex);
        } catch (HttpException ex) {
            throw new UnexpectedHttpException(ex.toString(), ex);
        } catch (IOException ex) {
            throw new UnexpectedIOException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch (ConnectivityException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        }
    }

    /**
     * Pairs the decoded image with its key; the constructor is protected, so callers receive
     * instances from execute rather than building them.
     */
    public static class LoadCaptchaResult {

        private Bitmap mImageBitmap;
        private String mImageKey;

        protected LoadCaptchaResult(Bitmap imageBitmap, String imageKey) {
            mImageBitmap = imageBitmap;
            mImageKey = imageKey;
        }

        public Bitmap getImageBitmap() {
            return mImageBitmap;
        }

        public String getImageKey() {
            return mImageKey;
        }

    }

}
