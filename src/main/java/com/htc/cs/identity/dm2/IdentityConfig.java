/*
 * Holds the service endpoints, per-provider login switches and version numbers that the identity
 * code reads from a config model. Fields are public and mutable, and the model's override methods
 * change them in place. isValid decides whether an instance may be installed as an override. The
 * two factories build instances from fallback values in IdentityProperties, either for every field
 * or only for fields the input leaves unset.
 */
package com.htc.cs.identity.dm2;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.property.IdentityProperties;

public class IdentityConfig {

    public String baseUri;

    /**
     * The hep and gep switches are boxed so null can mean unset; isValid rejects any null, and
     * createWithDefaultFrom replaces a null with a fallback.
     */
    public Boolean hepEnableFacebookLogin;
    public Boolean hepEnableGoogleLogin;
    public Boolean hepEnableQQLogin;
    public Boolean hepEnableSinaLogin;

    /**
     * Each gep switch takes the same fallback property as its hep counterpart; for example, both
     * Facebook switches read enableFacebookLogin.
     */
    public Boolean gepEnableFacebookLogin;
    public Boolean gepEnableGoogleLogin;
    public Boolean gepEnableQQLogin;
    public Boolean gepEnableSinaLogin;

    public String vasBaseUri;
    public String captchaBaseUri;

    public String profileBaseUri;

    /**
     * Primitive ints, so an unset version is 0; createDefault leaves both at 0 and isValid does
     * not check them.
     */
    public int minSupportedVersion;
    public int latestVersion;

    /**
     * Not checked by isValid, so a config with a null cnBaseUri can still be valid.
     */
    public String cnBaseUri;

    @Override
    public String toString() {
        // Prints every field in declaration order with its value in single quotes, so a null
        // prints as 'null' and a true flag as hepEnableFacebookLogin='true'.
        return new StringBuilder(getClass().getSimpleName())
                .append(" {")
                .append("baseUri=")
                .append("'").append(baseUri).append("', ")
                .append("hepEnableFacebookLogin=")
                .append("'").append(hepEnableFacebookLogin).append("', ")
                .append("hepEnableGoogleLogin=")
                .append("'").append(hepEnableGoogleLogin).append("', ")
                .append("hepEnableQQLogin=")
                .append("'").append(hepEnableQQLogin).append("', ")
                .append("hepEnableSinaLogin=")
                .append("'").append(hepEnableSinaLogin).append("', ")
                .append("gepEnableFacebookLogin=")
                .append("'").append(gepEnableFacebookLogin).append("', ")
                .append("gepEnableGoogleLogin=")
                .append("'").append(gepEnableGoogleLogin).append("', ")
                .append("gepEnableQQLogin=")
                .append("'").append(gepEnableQQLogin).append("', ")
                .append("gepEnableSinaLogin=")
                .append("'").append(gepEnableSinaLogin).append("', ")
                .append("vasBaseUri=")
                .append("'").append(vasBaseUri).append("', ")
                .append("captchaBaseUri=")
                .append("'").append(captchaBaseUri).append("', ")
                .append("profileBaseUri=")
                .append("'").append(profileBaseUri).append("', ")
                .append("minSupportedVersion=")
                .append("'").append(minSupportedVersion).append("', ")
                .append("latestVersion=")
                .append("'").append(latestVersion).append("', ")
                .append("cnBaseUri=")
                .append("'").append(cnBaseUri).append("'")
                .append("}")
                .toString();
    }

    /**
     * @return true if baseUri, vasBaseUri, captchaBaseUri and profileBaseUri are not empty
     *         and all login flags are set.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so either one fails the check; cnBaseUri,
        // minSupportedVersion and latestVersion play no part.
        return !TextUtils.isEmpty(baseUri)
                && hepEnableFacebookLogin != null
                && hepEnableGoogleLogin != null
                && hepEnableQQLogin != null
                && hepEnableSinaLogin != null
                && gepEnableFacebookLogin != null
                && gepEnableGoogleLogin != null
                && gepEnableQQLogin != null
                && gepEnableSinaLogin != null
                && !TextUtils.isEmpty(vasBaseUri)
                && !TextUtils.isEmpty(captchaBaseUri)
                && !TextUtils.isEmpty(profileBaseUri);
    }

    /**
     * @param context The Context, used to get value from IdentityProperties.
     * @return A configuration populated from fallback properties.
     */
    public static IdentityConfig createDefault(Context context) {
        // The context is needed because every field set below is read from IdentityProperties for
        // that context.
        if (context == null) throw new IllegalArgumentException("'context' is null.");
        IdentityConfig config = new IdentityConfig();
        config.baseUri = IdentityProperties.get(context).getFallbackBaseUri();
        config.hepEnableFacebookLogin = IdentityProperties.get(context).enableFacebookLogin();
        config.hepEnableGoogleLogin = IdentityProperties.get(context).enableGoogleLogin();
        config.hepEnableQQLogin = IdentityProperties.get(context).enableQQLogin();
        config.hepEnableSinaLogin = IdentityProperties.get(context).enableSinaLogin();
        // The gep switches read the same properties as the hep ones, so in a default config each
        // pair holds equal values.
        config.gepEnableFacebookLogin = IdentityProperties.get(context).enableFacebookLogin();
        config.gepEnableGoogleLogin = IdentityProperties.get(context).enableGoogleLogin();
        config.gepEnableQQLogin = IdentityProperties.get(context).enableQQLogin();
        config.gepEnableSinaLogin = IdentityProperties.get(context).enableSinaLogin();
        config.vasBaseUri = IdentityProperties.get(context).getFallbackVasBaseUri();
        config.captchaBaseUri = IdentityProperties.get(context).getFallbackCaptchaBaseUri();
        config.profileBaseUri = IdentityProperties.get(context).getFallbackProfileBaseUri();
        // minSupportedVersion and latestVersion are not assigned here and stay 0.
        config.cnBaseUri = IdentityProperties.get(context).getFallbackCnBaseUri();
        return config;
    }

    /**
     * @param context The Context, used to get fallback values from IdentityProperties.
     * @param input Another user-specified configuration.
     * @return A clone of specified input with fallback values of specified input.
     */
    public static IdentityConfig createWithDefaultFrom(Context context, IdentityConfig input) {
        if (context == null) throw new IllegalArgumentException("'context' is null.");
        if (input == null) throw new IllegalArgumentException("'input' is null.");
        // A new instance is built, so input is never modified.
        IdentityConfig config = new IdentityConfig();
        // Strings fall back when null or empty, Booleans only when null; for example, an input
        // with baseUri "" and hepEnableQQLogin false keeps false but takes the fallback base URI.
        config.baseUri = input != null && !TextUtils.isEmpty(input.baseUri) ? input.baseUri : IdentityProperties.get(context).getFallbackBaseUri();
        config.hepEnableFacebookLogin = input != null && input.hepEnableFacebookLogin != null ? input.hepEnableFacebookLogin : IdentityProperties.get(context).enableFacebookLogin();
        config.hepEnableGoogleLogin = input != null && input.hepEnableGoogleLogin != null ? input.hepEnableGoogleLogin : IdentityProperties.get(context).enableGoogleLogin();
        config.hepEnableQQLogin = input != null && input.hepEnableQQLogin != null ? input.hepEnableQQLogin : IdentityProperties.get(context).enableQQLogin();
        config.hepEnableSinaLogin = input != null && input.hepEnableSinaLogin != null ? input.hepEnableSinaLogin : IdentityProperties.get(context).enableSinaLogin();
        config.gepEnableFacebookLogin = input != null && input.gepEnableFacebookLogin != null ? input.gepEnableFacebookLogin : IdentityProperties.get(context).enableFacebookLogin();
        config.gepEnableGoogleLogin = input != null && input.gepEnableGoogleLogin != null ? input.gepEnableGoogleLogin : IdentityProperties.get(context).enableGoogleLogin();
        config.gepEnableQQLogin = input != null && input.gepEnableQQLogin != null ? input.gepEnableQQLogin : IdentityProperties.get(context).enableQQLogin();
        config.gepEnableSinaLogin = input != null && input.gepEnableSinaLogin != null ? input.gepEnableSinaLogin : IdentityProperties.get(context).enableSinaLogin();
        config.vasBaseUri = input != null && !TextUtils.isEmpty(input.vasBaseUri) ? input.vasBaseUri : IdentityProperties.get(context).getFallbackVasBaseUri();
        config.captchaBaseUri = input != null && !TextUtils.isEmpty(input.captchaBaseUri) ? input.captchaBaseUri : IdentityProperties.get(context).getFallbackCaptchaBaseUri();
        config.profileBaseUri = input != null && !TextUtils.isEmpty(input.profileBaseUri) ? input.profileBaseUri : IdentityProperties.get(context).getFallbackProfileBaseUri();
        // Version numbers have no fallback and are copied as they are, including 0.
        config.minSupportedVersion = input.minSupportedVersion;
        config.latestVersion = input.latestVersion;
        config.cnBaseUri = input != null && !TextUtils.isEmpty(input.cnBaseUri) ? input.cnBaseUri : IdentityProperties.get(context).getFallbackCnBaseUri();
        return config;
    }

}
