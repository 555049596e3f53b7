/*
 * Looks up a drawable by the flag name and returns its resource id, or 0 when flag is blank or no
 * such drawable exists.
 */
package com.dramerix.manywine.util;

import android.content.Context;

/**
 * 国旗名 → drawable资源id
 */
public class CountryFlagHelper {

    public static int getFlagResId(Context context, String flag) {
        if (StringUtil.isBlank(flag)) {
            return 0;
        }
        return context.getResources().getIdentifier(flag, "drawable", context.getPackageName());
    }
}
