/*
 * Holds the running Application as a static instance and starts the BLE library once for the whole
 * process; exitApp closes every screen through AppManager.
 */
package com.calnerel.robot.base;

import android.app.Application;

import com.clj.fastble.BleManager;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        BleManager.getInstance().init(this);
    }

    /**
     * 退出应用：关闭所有打开的界面
     */
    public void exitApp() {
        AppManager.getAppManager().finishAllActivity();
    }
}
