package com.htc.lib1.cs.auth;

import com.htc.lib1.cs.logging.HtcLoggerFactory;

/**
 * A factory object to generate HtcLogger.
 */
public class AuthLoggerFactory extends HtcLoggerFactory {

    /**
     * Constructs a {@code AuthLoggerFactory} with a auth tag and a logcat tag to create
     * {@link HtcLogger}.
     */
    public AuthLoggerFactory() {
        // Both tags are fixed to "libauth", so every auth logger shares one logcat tag.
        super("libauth", "libauth");
    }

    /**
     * Constructs a {@code AuthLoggerFactory} with a auth tag and a logcat tag that includes
     * the simple name of the provided Object to create {@link HtcLogger}.
     * @param object The object whose name will be included in a tag of messages of the
     *               {@link HtcLogger} and pass to {@link HtcLogger}.
     */
    public AuthLoggerFactory(Object object) {
        // The same fixed tags are used, plus the given object's name in message tags.
        super("libauth", "libauth", object);
    }

    /**
     * Constructs a {@code AuthLoggerFactory} with a auth tag and a logcat tag that includes
     * the simple name of the provided Class to create {@link HtcLogger}.
     * @param clazz The Class whose simple name will be included in a tag of messages of
     *              the {@link HtcLogger} and pass to {@link HtcLogger}.
     */
    public AuthLoggerFactory(Class<?> clazz) {
        // The same fixed tags are used, plus the class's simple name in message tags.
        super("libauth", "libauth", clazz);
    }

}
