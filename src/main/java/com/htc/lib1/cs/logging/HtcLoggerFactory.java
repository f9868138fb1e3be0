package com.htc.lib1.cs.logging;

/**
 * Creates {@link HtcLogger}s that write under a fixed logcat tag and a fixed tag for sensitive
 * messages. Libraries and applications subclass it to fix their own tags.
 */
public class HtcLoggerFactory {

    private final String mTag;
    private final String mSensitiveTag;
    private final String mName;

    /**
     * Constructs a factory whose loggers put no name in front of their messages.
     *
     * @param tag Logcat tag of regular messages.
     * @param sensitiveTag Logcat tag of sensitive messages.
     */
    public HtcLoggerFactory(String tag, String sensitiveTag) {
        mTag = tag;
        mSensitiveTag = sensitiveTag;
        mName = null;
    }

    /**
     * Constructs a factory whose loggers put the simple class name of the given object in front
     * of their messages.
     *
     * @param tag Logcat tag of regular messages.
     * @param sensitiveTag Logcat tag of sensitive messages.
     * @param object The object that logs.
     */
    public HtcLoggerFactory(String tag, String sensitiveTag, Object object) {
        mTag = tag;
        mSensitiveTag = sensitiveTag;
        mName = nameOf(object.getClass());
    }

    /**
     * Constructs a factory whose loggers put the simple name of the given class in front of
     * their messages.
     *
     * @param tag Logcat tag of regular messages.
     * @param sensitiveTag Logcat tag of sensitive messages.
     * @param clazz The class that logs.
     */
    public HtcLoggerFactory(String tag, String sensitiveTag, Class<?> clazz) {
        mTag = tag;
        mSensitiveTag = sensitiveTag;
        mName = nameOf(clazz);
    }

    /**
     * Creates a logger with the tags and name of this factory.
     *
     * @return A new {@link HtcLogger}.
     */
    public HtcLogger create() {
        return new HtcLogger(mTag, mSensitiveTag, mName);
    }

    private static String nameOf(Class<?> clazz) {
        // Anonymous classes have an empty simple name; their binary name ends with "Outer$1".
        String name = clazz.getSimpleName();
        if (name.isEmpty()) {
            name = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
        }
        return name;
    }
}
