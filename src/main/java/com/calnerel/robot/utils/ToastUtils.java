/*
 * Shows toasts through one shared Toast object. The first call of any of the four methods creates
 * it from the application instance, and later calls reset its duration and text before showing it
 * again.
 */
package com.calnerel.robot.utils;

import android.widget.Toast;

import com.calnerel.robot.base.BaseApplication;

public class ToastUtils {
    /**
     * Shared by all four methods and created lazily; never reset to null.
     */
    private static Toast mToast;


    public static void showShort(int resId) {
        // A resId of 0 is skipped, since 0 is never a valid resource id.
        if(resId!=0){
            if (mToast == null) {
                mToast = Toast.makeText(BaseApplication.getInstance(), resId, Toast.LENGTH_SHORT);
            }
            // Duration is set on every call because the cached Toast may have been created by the
            // other length.
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText(resId);
            mToast.show();
        }
    }

    /**
     * 显示Toast的方法
     */
    public static void showLong(int resId) {
        if(resId!=0){
            if (mToast == null) {
                mToast = Toast.makeText(BaseApplication.getInstance(), resId, Toast.LENGTH_LONG);
            }
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setText(resId);
            mToast.show();
        }
    }

    public static void showShort(String text) {
        // Text that StringUtils.isNotEmpty rejects is skipped, so nothing is shown.
        if (StringUtils.isNotEmpty(text)) {
            if (mToast == null) {
                mToast = Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT);
            }
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * 显示Toast的方法
     */
    public static void showLong(String text) {
        if (StringUtils.isNotEmpty(text)) {
            if (mToast == null) {
                mToast = Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_LONG);
            }
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setText(text);
            mToast.show();
        }
    }
}
