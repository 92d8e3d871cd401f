/*
 * Activity helpers called from BaseActivity.
 */
package com.daldalia.ksip.util;

public class ActivityUtil {
    public static void onActivityPause() {
    }
}
