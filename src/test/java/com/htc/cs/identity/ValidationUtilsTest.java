/*
 * Checks ValidationUtils' password, email and empty-field rules on boundary inputs by calling its
 * static methods directly.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** The rules the sign-up page checks the user info by. */
public class ValidationUtilsTest extends ServerTestCase {

    @Test
    public void passwordNeedsSevenCharactersWithADigitAndNoSpace() {
        // Seven characters with a digit pass. Six characters, no digit, an inner space, or the
        // empty string each fail.
        assertTrue(ValidationUtils.isPasswordValid("abcdef1"));
        assertFalse(ValidationUtils.isPasswordValid("abcde1"));
        assertFalse(ValidationUtils.isPasswordValid("abcdefg"));
        assertFalse(ValidationUtils.isPasswordValid("abc def1"));
        assertFalse(ValidationUtils.isPasswordValid(""));
    }

    @Test
    public void emailAndEmptyFields() {
        TextView field = new TextView(context());
        field.setText("  ann@example.com ");
        // The field is trimmed, the plain string is not.
        assertTrue(ValidationUtils.isEmailValid(field));
        assertFalse(ValidationUtils.isEmailValid("  ann@example.com "));
        // An address with nothing after the @ fails.
        assertFalse(ValidationUtils.isEmailValid("ann@"));

        assertFalse(ValidationUtils.isFieldEmpty(field));
        field.setText("   ");
        assertTrue(ValidationUtils.isFieldEmpty(field));
        // A null field counts as not empty.
        assertFalse(ValidationUtils.isFieldEmpty(null));
    }
}
