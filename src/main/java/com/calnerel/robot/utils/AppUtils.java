/*
 * Reads the app's version name from the package manager.
 */
package com.calnerel.robot.utils;

import android.content.Context;

import com.calnerel.robot.base.BaseApplication;

public class AppUtils {

    public static String getVersionName() {
        Context context = BaseApplication.getInstance();
        try {
            // Uses the application instance, so it works only after BaseApplication.onCreate; on
            // any failure it logs the error and returns an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtils.e(e);
            return "";
        }
    }
}
