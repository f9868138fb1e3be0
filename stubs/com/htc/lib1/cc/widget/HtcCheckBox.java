// Stand-in for the device maker's styled check box (platform library, not shipped with the app):
// the framework CheckBox.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box in the device's style; here the framework check box.
 */
public class HtcCheckBox extends CheckBox {

    public HtcCheckBox(Context context) {
        super(context);
    }

    public HtcCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
