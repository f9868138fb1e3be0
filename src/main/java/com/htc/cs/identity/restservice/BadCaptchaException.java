package com.htc.cs.identity.restservice;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * The captcha answer of a request was wrong; the server sent a new captcha to show.
 */
public class BadCaptchaException extends HttpException {
    private static final long serialVersionUID = 1L;

    private final String mCaptchaImageKey;
    private final String mCaptchaImageUrl;

    /**
     * @param statusCode HTTP status code.
     * @param captchaImageKey Key of the new captcha, to send back with its answer.
     * @param captchaImageUrl Address of the new captcha image.
     * @param message Message of the server.
     */
    public BadCaptchaException(int statusCode, String captchaImageKey, String captchaImageUrl,
            String message) {
        super(statusCode, message);
        mCaptchaImageKey = captchaImageKey;
        mCaptchaImageUrl = captchaImageUrl;
    }

    public String getCaptchaImageKey() {
        return mCaptchaImageKey;
    }

    public String getCaptchaImageUrl() {
        return mCaptchaImageUrl;
    }
}
