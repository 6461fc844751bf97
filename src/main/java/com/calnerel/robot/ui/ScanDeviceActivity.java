/*
 * Lists BLE devices found by a timed scan and connects to the one the user taps. scanDevice and
 * the scan button's listener toggle the same isScaning flag. Starting clears the old results,
 * stopping cancels the scan, and onScanFinished clears the flag when the timeout ends the scan.
 * Each onScanning result is appended and the adapter refreshed. A successful connect stores the
 * device through BluetoothUtils.setConnectedDevice, where MainActivity and StartActivity read it
 * back, then opens MainActivity and closes this screen.
 */
package com.calnerel.robot.ui;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnerel.robot.R;
import com.calnerel.robot.adapter.ScanResultAdapter;
import com.calnerel.robot.base.BaseActivity;
import com.calnerel.robot.base.BaseApplication;
import com.calnerel.robot.utils.BluetoothUtils;
import com.calnerel.robot.utils.LogUtils;
import com.calnerel.robot.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceActivity extends BaseActivity {

    /**
     * Scan timeout in milliseconds, 30 000; when it elapses the scan ends and onScanFinished runs.
     */
    private final long SCAN_TIME_OUT = 30 * 1000;

    /**
     * True between starting a scan and its cancel or finish; decides whether a press starts or
     * stops scanning.
     */
    private boolean isScaning = false;
    private ListView mListView;
    private List<BleDevice> mScanResultList;
    private ScanResultAdapter mScanResultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        mListView = findViewById(R.id.mListView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        findViewById(R.id.scan_image).setOnClickListener(mScanImageListener);
        // Scanning starts as soon as the screen opens, with no button press.
        scanDevice();
    }

    /**
     * This toggle has the same logic as scanDevice(); onCreate gives it to the scan button.
     */
    private View.OnClickListener mScanImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isScaning) {
                ToastUtils.showLong(R.string.stop_scan_device);
                BleManager.getInstance().cancelScan();
                isScaning = false;
            } else {
                if (mScanResultList == null) {
                    mScanResultList = new ArrayList<>();
                } else {
                    mScanResultList.clear();
                }
                showScanResultList();
                scanBleDevice();
                isScaning = true;
            }
        }
    };

    private void scanDevice() {
        if (isScaning) {
            ToastUtils.showLong(R.string.stop_scan_device);
            BleManager.getInstance().cancelScan();
            isScaning = false;
        } else {
            // The existing list is reused but emptied first, so the adapter shows no devices from
            // an earlier scan before new results arrive.
            if (mScanResultList == null) {
                mScanResultList = new ArrayList<>();
            } else {
                mScanResultList.clear();
            }
            showScanResultList();
            scanBleDevice();
            isScaning = true;
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the BleDevice objects themselves, so a tap connects to the
            // listed device; the outcome arrives in mBleGattCallback.
            BleDevice bleDevice = (BleDevice) parent.getItemAtPosition(position);
            BleManager.getInstance().connect(bleDevice, mBleGattCallback);
        }
    };

    /**
     * Start scanning for devices
     */
    private void scanBleDevice() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setScanTimeOut(SCAN_TIME_OUT)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(mBleScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only a scan still running, so no scan continues after the screen closes.
        if (isScaning) {
            BleManager.getInstance().cancelScan();
            isScaning = false;
        }
    }

    private BleGattCallback mBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            LogUtils.d(getString(R.string.start_connect_device));
            ToastUtils.showShort(R.string.start_connect_device);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.e(getString(R.string.connect_device_fail) + exception.toString());
            ToastUtils.showShort(R.string.connect_device_fail);
            // A failed connect also opens MainActivity, which then checks the saved device itself
            // and warns when none is connected.
            MainActivity.start(ScanDeviceActivity.this);
            finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.i(getString(R.string.connect_device_success) + " ; status is: " + status);
            ToastUtils.showShort(R.string.connect_device_success);
            // The device must be saved before MainActivity starts, because MainActivity.onCreate
            // reads it back with getConnectedDevice.
            BluetoothUtils.setConnectedDevice(ScanDeviceActivity.this, bleDevice);
            MainActivity.start(ScanDeviceActivity.this);
            finish();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtils.e(getString(R.string.connect_device_disconnected) + " ; status is: " + status);
            ToastUtils.showShort(R.string.connect_device_disconnected);
        }
    };

    private BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            LogUtils.d(getString(R.string.start_scan_device));
            ToastUtils.showShort(R.string.start_scan_device);
        }

        @SuppressWarnings("StringConcatenationMissingWhitespace")
        @Override
        public void onLeScan(BleDevice bleDevice) {
            LogUtils.d("onLeScan !!!"
                    + " Name: " + bleDevice.getName()
                    + " ; Mac: " + bleDevice.getMac()
                    + " ; Rssi: " + bleDevice.getRssi()
            );
        }

        @SuppressWarnings("StringConcatenationMissingWhitespace")
        @Override
        public void onScanning(BleDevice result) {
            LogUtils.i("onScanning !!!"
                    + " Name: " + result.getName()
                    + " ; Mac: " + result.getMac()
                    + " ; Rssi: " + result.getRssi()
            );
            addScanResultToList(result);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // Clearing the flag when the timeout ends the scan lets the next button press start a
            // new scan instead of cancelling.
            isScaning = false;
            LogUtils.i(getString(R.string.scan_device_finished) + "; scanResultList size is: " + scanResultList.size());
            ToastUtils.showShort(R.string.scan_device_finished);
        }
    };

    /**
     * Appends each result as it arrives and redraws; the list is created here in case a result
     * comes before any reset has made one.
     */
    private void addScanResultToList(BleDevice bleDevice) {
        if (mScanResultList == null) {
            mScanResultList = new ArrayList<>();
        }
        mScanResultList.add(bleDevice);
        showScanResultList();
    }

    /**
     * An empty list clears an existing adapter and stops. Otherwise the adapter is created once on
     * first use, possibly with an empty list, and later calls refresh it.
     */
    private void showScanResultList() {
        if (mScanResultList == null || mScanResultList.isEmpty()) {
            if (mScanResultAdapter != null) {
                mScanResultAdapter.clear();
                return;
            }
        }
        if (mScanResultAdapter == null) {
            mScanResultAdapter = new ScanResultAdapter(this, mScanResultList);
            mListView.setAdapter(mScanResultAdapter);
        } else {
            mScanResultAdapter.refresh(mScanResultList);
        }
    }

    public static void start(Context mContext) {
        Intent starter = new Intent(mContext, ScanDeviceActivity.class);
        mContext.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        // Back exits the app, as in MainActivity.
        BaseApplication.getInstance().exitApp();
    }
}
