/*
 * Extends InvalidCredentialsException by storing an example number string, which getExampleNumber
 * returns unchanged; the message comes from the parent's no-argument or cause-taking constructor.
 */
package com.htc.cs.identity.exception;

/**
 * The <code>TryPrefixCountryCodeException</code>.
 */
public class TryPrefixCountryCodeException extends InvalidCredentialsException {
    private static final long serialVersionUID = 1L;

    private String mExampleNumber;

    public TryPrefixCountryCodeException (String exampleNumber) {
        super();
        mExampleNumber = exampleNumber;
    }

    public TryPrefixCountryCodeException (String exampleNumber , Throwable throwable) {
        super(throwable);
        mExampleNumber = exampleNumber;
    }

    public String getExampleNumber () {
        return mExampleNumber;
    }
}
