package com.mivaria.operate.support;

import android.text.TextUtils;

public class AlText {

    /**
     * True when every value is neither null nor empty.
     */
    public static boolean nonEmpty(CharSequence... values) {
        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }
}
