/*
 * Fetches colors and drawables through the newer Context methods on API levels that have them, and
 * through the deprecated Resources methods below those levels.
 */
package com.htc.cs.identity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourcesHelper {

    private Context mContext;

    public ResourcesHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    public int getColor(int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                mContext.getColor(id) : mContext.getResources().getColor(id);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    public Drawable getMutateDrawable(int id) {
        // mutate gives this drawable its own state, so tinting it does not affect other drawables
        // from the same resource; a null result passes through.
        Drawable d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                mContext.getDrawable(id) : mContext.getResources().getDrawable(id);
        return d != null ? d.mutate() : null;
    }
}
