package com.brarefen.helper;

import android.text.TextUtils;

public class Util {
    /**
     * Joins the strings with the separator between them: {"?","?"} and "," give "?,?".
     */
    public static String IbJoin(String[] strings, String separator) {
        return TextUtils.join(separator, strings);
    }
}
