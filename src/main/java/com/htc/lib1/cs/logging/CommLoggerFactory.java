package com.htc.lib1.cs.logging;

/**
 * A factory object to generate {@link HtcLogger}s for the common library.
 */
public class CommLoggerFactory extends HtcLoggerFactory {

    /**
     * Constructs a {@code CommLoggerFactory} with the common library's tags.
     */
    public CommLoggerFactory() {
        super("libcomm", "libcomm_S");
    }

    /**
     * Constructs a {@code CommLoggerFactory} whose loggers include the simple class name of the
     * given object in their messages.
     *
     * @param object The object that logs.
     */
    public CommLoggerFactory(Object object) {
        super("libcomm", "libcomm_S", object);
    }

    /**
     * Constructs a {@code CommLoggerFactory} whose loggers include the simple name of the given
     * class in their messages.
     *
     * @param clazz The class that logs.
     */
    public CommLoggerFactory(Class<?> clazz) {
        super("libcomm", "libcomm_S", clazz);
    }
}
