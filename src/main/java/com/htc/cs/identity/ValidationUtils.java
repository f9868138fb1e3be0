/*
 * Static checks for form input: whether a text field is empty, password rules, and email syntax
 * through Apache Commons EmailValidator.
 */
package com.htc.cs.identity;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;

public class ValidationUtils {

    /**
     * Used with find, so any digit anywhere in the value matches.
     */
    private static final Pattern PATTERN_DIGIT = Pattern.compile(".*(\\d).*");

    /**
     * A null field counts as not empty, and text that is only whitespace counts as empty.
     */
    public static boolean isFieldEmpty(TextView field) {
        return field != null && TextUtils.isEmpty(field.getText().toString().trim());
    }

    public static boolean isPasswordValid(TextView field) {
        return isPasswordValid(field.getText().toString());
    }

    /**
     * Rules: non-empty, no space character, at least seven characters, and at least one digit;
     * e.g. "abc1234" passes, while "abcdefg" fails for lack of a digit.
     */
    public static boolean isPasswordValid(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        if(value.contains(" ")) {
            return false;
        }

        if (value.length() < 7) {
            return false;
        }

        return PATTERN_DIGIT.matcher(value).find();
    }

    /**
     * Trims before validating, unlike isPasswordValid(TextView), which keeps spaces so that they
     * fail its no-space rule.
     */
    public static boolean isEmailValid(TextView field) {
        return isEmailValid(field.getText().toString().trim());
    }

    public static boolean isEmailValid(String value) {
        return EmailValidator.getInstance().isValid(value);
    }
}
