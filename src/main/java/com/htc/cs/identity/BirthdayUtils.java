/*
 * Converts birthdays between Calendar and "yyyy/MM/dd" text using one shared formatter. It also
 * shows the birthday tips dialog, choosing between two messages by AccConfigHelper's isChinaSku
 * result.
 */
package com.htc.cs.identity;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.htc.cs.identity.dialog.SingleMessageTipsDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdayUtils {
    private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy/MM/dd");
    
    public static String format(Calendar calendar) {
        String formatted = null;
        
        if (calendar != null) {
            formatted = sDateFormatter.format(calendar.getTime());
        }
        
        return formatted;
    }
    
    @SuppressLint("HTCAddInfoWhenCatch")
    public static Calendar parse(String date) {
        Calendar calendar = null;
        
        try {
            // Text that fails to parse returns null. "2001/02/03" parses to midnight of that day
            // in the default time zone. The formatter is lenient by default and rolls out-of-range
            // fields, so "2001/13/01" becomes 2002/01/01.
            Date d = sDateFormatter.parse(date);
            calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(d);
        } catch (ParseException e) {}
        
        return calendar;
    }
    
    public static void showBirthdayTipsDialogFragment(Activity activity) {
        DialogFragmentUtils.showDialog(activity, 
                SingleMessageTipsDialog.newInstance(R.string.dialog_title_birthday,
                (AccConfigHelper.getInstance().isChinaSku() ?
                        R.string.dialog_msg_birthday_china :
                            R.string.dialog_msg_birthday)));
    }
}
