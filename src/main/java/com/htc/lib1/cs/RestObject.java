package com.htc.lib1.cs;

import java.io.Serializable;

/**
 * Base of the objects sent to and received from REST services. Subclasses tell whether their
 * content is complete by {@link #isValid()}.
 */
public abstract class RestObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * @return {@code true} if the object holds every value it needs.
     */
    public abstract boolean isValid();

    /**
     * Checks the object with {@link #isValid()}.
     *
     * @return This object, if it is valid.
     * @throws IllegalStateException If it is not valid.
     */
    public RestObject isValidOrThrow() {
        if (!isValid()) {
            throw new IllegalStateException("Invalid " + getClass().getSimpleName() + ".");
        }
        return this;
    }
}
