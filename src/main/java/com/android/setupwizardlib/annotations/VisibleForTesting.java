package com.android.setupwizardlib.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to indicate that a method or class visibility is more permissive than it normally
 * would be for testing purposes.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VisibleForTesting {

    /**
     * Enum indicating the expected visibility of the annotated type.
     */
    enum Visibility {
        /** The type is scoped to either protected or hidden depending on build system. */
        PROTECTED,

        /** The type should be scoped to package private. */
        PACKAGE,

        /** The type is scoped to private */
        PRIVATE,
    }
}
