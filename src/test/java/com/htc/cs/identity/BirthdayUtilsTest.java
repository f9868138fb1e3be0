/*
 * Checks that BirthdayUtils turns yyyy/MM/dd text into a Calendar and formats it back unchanged,
 * and that text of another shape or a null Calendar gives null.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;

/** The birthday as the sign-up page keeps it: yyyy/MM/dd. */
public class BirthdayUtilsTest extends ServerTestCase {

    @Test
    public void formatAndParse() {
        Calendar birthday = BirthdayUtils.parse("2000/05/10");
        // Calendar months count from zero, so "05" must come back as MAY (4), not 5.
        assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
        assertEquals(10, birthday.get(Calendar.DAY_OF_MONTH));
        assertEquals("2000/05/10", BirthdayUtils.format(birthday));

        assertNull(BirthdayUtils.parse("10 May"));
        assertNull(BirthdayUtils.format(null));
    }
}
