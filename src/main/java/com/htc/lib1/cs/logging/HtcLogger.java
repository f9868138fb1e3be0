package com.htc.lib1.cs.logging;

import android.util.Log;

/**
 * Writes log messages to {@link Log} under the tags of the {@link HtcLoggerFactory} that created
 * it. Every method takes any number of message parts, which are joined with
 * {@link String#valueOf(Object)}; a {@link Throwable} given as the last part is written with its
 * stack trace. Calling a method without parts logs the name of the calling method.
 * <p>
 * The methods ending with {@code S} are for sensitive messages (account names, tokens, user
 * data). They are written under the sensitive tag, and only when that tag is loggable at the
 * message's level (for example after {@code setprop log.tag.<sensitive tag> VERBOSE}).
 */
public class HtcLogger {

    /** Position of the logging call's caller in the stack trace seen by {@link #format}. */
    private static final int CALLER_DEPTH = 3;

    private final String mTag;
    private final String mSensitiveTag;
    private final String mName;

    /**
     * @param tag Logcat tag of regular messages.
     * @param sensitiveTag Logcat tag of sensitive messages.
     * @param name Name put in front of every message, or {@code null} for none.
     */
    HtcLogger(String tag, String sensitiveTag, String name) {
        mTag = tag;
        mSensitiveTag = sensitiveTag;
        mName = name;
    }

    /** Log at verbose level. */
    public void verbose(Object... msgs) {
        print(Log.VERBOSE, false, msgs);
    }

    /** Log a sensitive message at verbose level. */
    public void verboseS(Object... msgs) {
        print(Log.VERBOSE, true, msgs);
    }

    /** Log at debug level. */
    public void debug(Object... msgs) {
        print(Log.DEBUG, false, msgs);
    }

    /** Log a sensitive message at debug level. */
    public void debugS(Object... msgs) {
        print(Log.DEBUG, true, msgs);
    }

    /** Log at info level. */
    public void info(Object... msgs) {
        print(Log.INFO, false, msgs);
    }

    /** Log a sensitive message at info level. */
    public void infoS(Object... msgs) {
        print(Log.INFO, true, msgs);
    }

    /** Log at warning level. */
    public void warning(Object... msgs) {
        print(Log.WARN, false, msgs);
    }

    /** Log a sensitive message at warning level. */
    public void warningS(Object... msgs) {
        print(Log.WARN, true, msgs);
    }

    /** Log at error level. */
    public void error(Object... msgs) {
        print(Log.ERROR, false, msgs);
    }

    /** Log a sensitive message at error level. */
    public void errorS(Object... msgs) {
        print(Log.ERROR, true, msgs);
    }

    /** Log at the highest level, for failures the application cannot recover from. */
    public void fatal(Object... msgs) {
        print(Log.ASSERT, false, msgs);
    }

    private void print(int priority, boolean sensitive, Object[] msgs) {
        String tag = sensitive ? mSensitiveTag : mTag;
        if (sensitive && !Log.isLoggable(tag, priority)) {
            return;
        }
        Log.println(priority, tag, format(msgs));
    }

    private String format(Object[] msgs) {
        StringBuilder builder = new StringBuilder();
        if (mName != null) {
            builder.append('[').append(mName).append("] ");
        }
        if (msgs == null || msgs.length == 0) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            if (stack.length > CALLER_DEPTH) {
                builder.append(stack[CALLER_DEPTH].getMethodName()).append("()");
            }
            return builder.toString();
        }
        int count = msgs.length;
        Throwable throwable = null;
        if (msgs[count - 1] instanceof Throwable) {
            throwable = (Throwable) msgs[count - 1];
            count--;
        }
        for (int i = 0; i < count; i++) {
            builder.append(String.valueOf(msgs[i]));
        }
        if (throwable != null) {
            if (count > 0) {
                builder.append('\n');
            }
            builder.append(Log.getStackTraceString(throwable));
        }
        return builder.toString();
    }
}
