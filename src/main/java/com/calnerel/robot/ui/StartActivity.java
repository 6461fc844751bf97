/*
 * Runs a fixed startup chain. onCreate shows the app version and requests permissions through
 * HiPermission, and onFinish leads to doIsBlueEnable, which continues or asks the system to turn
 * Bluetooth on and checks again in onActivityResult. After a one-second delay doStart picks the
 * next screen from the saved device's connection state and finishes this one. A refused or closed
 * permission request only shows a toast, so the chain stops there.
 */
package com.calnerel.robot.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.calnerel.robot.R;
import com.calnerel.robot.base.BaseActivity;
import com.calnerel.robot.utils.AppUtils;
import com.calnerel.robot.utils.BluetoothUtils;
import com.calnerel.robot.utils.StringUtils;
import com.calnerel.robot.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

/**
 * Splash screen. It asks for storage and location permissions, makes sure Bluetooth is on, then
 * opens MainActivity or the scan screen.
 */
public class StartActivity extends BaseActivity {

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult does not compare it.
     */
    private final int REQUEST_CODE_OPEN_BLUETOOTH = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        TextView versionName = findViewById(R.id.versionName);
        versionName.setText("v" + AppUtils.getVersionName());
        applyForPermission();
    }

    private PermissionCallback permissionBack = new PermissionCallback() {

        @Override
        public void onClose() {
            ToastUtils.showLong(R.string.permission_failure);

        }

        @Override
        public void onFinish() {
            //权限申请通过
            doIsBlueEnable();

        }

        @Override
        public void onDeny(String permission, int position) {
            ToastUtils.showLong(R.string.permission_failure);
        }

        @Override
        public void onGuarantee(String permission, int position) {

        }
    };


    private void applyForPermission() {
        List<PermissionItem> permissonItems = new ArrayList<>();
        permissonItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_storage), R.drawable.permission_ic_storage));
        permissonItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_location), R.drawable.permission_ic_location));
        HiPermission.create(this)
                .permissions(permissonItems)
                .filterColor(R.color.colorPrimary)//图标的颜色
                .checkMutiPermission(permissionBack);
    }


    // bluetooth disabled, get bluetooth opening permission
    private void doIsBlueEnable() {
        // If the user declines the prompt, onActivityResult calls back here and the prompt opens
        // again until Bluetooth is on.
        if (BleManager.getInstance().isBlueEnable()) {
            toScanActivity();
        } else {
            ToastUtils.showLong(R.string.turn_on_bluetooth_first);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),REQUEST_CODE_OPEN_BLUETOOTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are ignored; the Bluetooth state itself decides what happens
        // next.
        doIsBlueEnable();
    }

    private void toScanActivity() {
        // Waits one second before leaving the splash screen; the Handler posts to the Looper of
        // the thread calling this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        }, 1000);
    }


    private void doStart() {
        BleDevice connectedDevice = BluetoothUtils.getConnectedDevice(this);
        // A connected saved device goes straight to MainActivity; otherwise the scan screen opens.
        if (connectedDevice != null && StringUtils.isNotEmpty(connectedDevice.getMac()) && BleManager.getInstance().isConnected(connectedDevice.getMac())){
            MainActivity.start(this);
        }else{
            ScanDeviceActivity.start(this);
        }
        // Finishing keeps the splash screen from staying under the next screen.
        finish();
    }
}
