/*
 * Signals that a captcha must be solved before continuing, as a ModelException with a fixed
 * message. Both constructors store the captcha image key and image URL given by the thrower, and
 * callers read them back through the two getters.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>NeedCaptchaException</code>.
 */
public class NeedCaptchaException extends ModelException {
	private static final long serialVersionUID = 1L;
	
	private String mImageKey;
	private String mImageUrl;

	public NeedCaptchaException( String imageKey,  String imageUrl) {
        super("Need verify captcha.");
        mImageKey = imageKey;
        mImageUrl = imageUrl;
    }
    
    public NeedCaptchaException( String imageKey,  String imageUrl,Throwable throwable) {
        super("Need verify captcha." , throwable);
        mImageKey = imageKey;
        mImageUrl = imageUrl;
    }
    
    public String getImageKey() {
		return mImageKey;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
}
