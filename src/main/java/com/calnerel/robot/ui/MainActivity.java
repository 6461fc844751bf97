/*
 * Drives a connected BLE robot: buttons send single-byte command codes through sendInstructions,
 * and replies arrive on the same characteristic through mBleNotifyCallback, which dispatches on
 * the reply's second byte. A version reply starts a firmware update chain in which each step is
 * triggered by the device's reply to the previous one. UpdateControl downloads a ROM, the MTU is
 * raised, and a reboot request is sent. Once the device confirms, the upgrade start, numbered
 * 32-byte chunks and a complete request follow. mCurrentRomId and mRomAllBytes hold the transfer
 * position between replies, and isWaitingReboot lets only a right-response that follows the reboot
 * request start the upgrade.
 */
package com.calnerel.robot.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnerel.robot.R;
import com.calnerel.robot.base.BaseActivity;
import com.calnerel.robot.base.BaseApplication;
import com.calnerel.robot.control.UpdateControl;
import com.calnerel.robot.utils.BleConstant;
import com.calnerel.robot.utils.BluetoothUtils;
import com.calnerel.robot.utils.FileUtils;
import com.calnerel.robot.utils.LogUtils;
import com.calnerel.robot.utils.MAVLinkCRC;
import com.calnerel.robot.utils.StringUtils;
import com.calnerel.robot.utils.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public class MainActivity extends BaseActivity {

    private TextView showOperationText;

    private BleDevice mBleDevice;
    /**
     * Each ROM chunk carries this many file bytes; sendRomBytes puts four index bytes in front, so
     * a full chunk goes to getBluData as a 36-byte payload.
     */
    private final int ROM_SUB_PACKAGE_SIZE = 32;
    /**
     * Chunks of the whole ROM, built by doDeviceUpdate and read by continueDeviceUpdate; being
     * static, it belongs to the class rather than to one activity instance.
     */
    private static byte[][] mRomAllBytes;
    /**
     * Index of the chunk last sent; the same value is written into the first four bytes of that
     * chunk's payload.
     */
    private int mCurrentRomId = 0;
    /**
     * Local path of the downloaded ROM, set in onDeviceDownloadSuccess and read only when the
     * device answers the upgrade start.
     */
    private String mRomPath;
    private UpdateControl mUpdateControl;
    /**
     * True from the reboot request until the first right-response after it; gates the delayed
     * upgrade start.
     */
    private boolean isWaitingReboot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        showOperationText = findViewById(R.id.showOperationText);
        // This is the device stored by ScanDeviceActivity after a successful connect. A missing or
        // dropped device only produces a toast, and the notify subscription below runs with
        // whatever was returned.
        mBleDevice = BluetoothUtils.getConnectedDevice(this);
        if (mBleDevice == null || !BluetoothUtils.isConnected(this)) {
            ToastUtils.showLong(R.string.no_device_connected);
        }
        // Subscribes on the same service and characteristic that every write targets, so each
        // reply to a command reaches mBleNotifyCallback.
        BleManager.getInstance().notify(mBleDevice, BleConstant.UUID_SERVICE, BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY, mBleNotifyCallback);
    }

    /**
     * Left and right act only on ACTION_UP, sending one rotate command per release; returning true
     * consumes every touch event on those views, so their click listeners are not used.
     */
    private View.OnTouchListener mLeftRightTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (R.id.left == v.getId()) {
                    ToastUtils.showShort("left");
                    sendInstructions(BleConstant.REQUEST_ROTATE_LEFT);
                } else if (R.id.right == v.getId()) {
                    ToastUtils.showShort("right");
                    sendInstructions(BleConstant.REQUEST_ROTATE_RIGHT);
                }
            }
            return true;
        }
    };

    /**
     * Left and right get the touch listener; every other button shares one click listener that
     * maps the view ID to a command code.
     */
    private void initViews() {
        findViewById(R.id.bluetoothBtn).setOnClickListener(mOnClickListener);
        findViewById(R.id.auto_left).setOnClickListener(mOnClickListener);
        findViewById(R.id.auto_up).setOnClickListener(mOnClickListener);
        findViewById(R.id.auto_right).setOnClickListener(mOnClickListener);
        findViewById(R.id.up).setOnClickListener(mOnClickListener);
        findViewById(R.id.down).setOnClickListener(mOnClickListener);
        findViewById(R.id.ok).setOnClickListener(mOnClickListener);
        findViewById(R.id.right).setOnTouchListener(mLeftRightTouchListener);
        findViewById(R.id.left).setOnTouchListener(mLeftRightTouchListener);
        findViewById(R.id.water_left).setOnClickListener(mOnClickListener);
        findViewById(R.id.water_right).setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.bluetoothBtn == v.getId()) {
                ScanDeviceActivity.start(MainActivity.this);
            } else if (R.id.auto_left == v.getId()) {
                sendInstructions(BleConstant.REQUEST_AUTO_LEFT);
            } else if (R.id.auto_up == v.getId()) {
                sendInstructions(BleConstant.REQUEST_AUTO_UP);
            } else if (R.id.auto_right == v.getId()) {
                sendInstructions(BleConstant.REQUEST_AUTO_RIGHT);
            } else if (R.id.up == v.getId()) {
                sendInstructions(BleConstant.REQUEST_FORWARD);
            } else if (R.id.ok == v.getId()) {
                sendInstructions(BleConstant.REQUEST_START_STOP);
            } else if (R.id.down == v.getId()) {
                ToastUtils.showShort("down");
                sendInstructions(BleConstant.REQUEST_BACK);
            } else if (R.id.water_left == v.getId()) {
                sendInstructions(BleConstant.REQUEST_WATER_AUTO);
            } else if (R.id.water_right == v.getId()) {
                sendInstructions(BleConstant.REQUEST_WATER_ONECE);
            }
        }
    };

    /**
     * Builds the version by joining the decimal text of bytes 3, 4 and 5: bytes 1, 0, 2 give the
     * text 102, parsed as 102. It then asks a new UpdateControl for newer firmware, and
     * mDownCallBack continues after a download. A short array or unparsable text, such as a
     * negative byte after the first adding a minus sign mid-string, throws, and the catch only
     * logs it.
     */
    private void versionInfo(byte[] mBleData) {
        try {
            int romVersionCode = Integer.valueOf("" + mBleData[3] + mBleData[4] + mBleData[5]);
            showOperationText.setText(getString(R.string.current_rom_version) + romVersionCode);
            mUpdateControl = new UpdateControl(this, true);
            mUpdateControl.setDownCallBack(mDownCallBack)
                    .checkDeviceUpdates(romVersionCode);
        } catch (Exception e) {
            LogUtils.e(e);
        }

    }

    private void sendInstructions(byte funCode) {
        sendInstructions(funCode, null);
    }

    /**
     * Frames the function code and optional body with BluetoothUtils.getBluData and writes it; the
     * outcome goes only to mBleWriteCallback, which logs it and shows a toast on failure.
     */
    private void sendInstructions(byte funCode, byte[] dataBody) {
        byte[] mBleData = BluetoothUtils.getBluData(funCode, dataBody);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(mBleData));
        BleManager.getInstance().write(
                mBleDevice, BleConstant.UUID_SERVICE, BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY, mBleData, mBleWriteCallback);
    }

    private BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {

        @SuppressWarnings("StringConcatenationMissingWhitespace")
        @Override
        public void onCharacteristicChanged(byte[] mBleData) {
            String bleDataHexStr = MAVLinkCRC.bytesToHexString(mBleData);
            LogUtils.d("Notify Hex is: " + bleDataHexStr);
            // the second byte of a notification is the command code
            if (mBleData != null && mBleData.length > 1) {
                // Each recognised reply code advances one step of the upgrade chain or shows a
                // result; any other code is ignored.
                if (mBleData[1] == BleConstant.RESPONSE_VERSION_INFO) {
                    versionInfo(mBleData);
                } else if (mBleData[1] == BleConstant.RESPONSE_RIGHT && isWaitingReboot) {
                    LogUtils.d("Correct response and restart");
                    isWaitingReboot = false;
                    // Waits 500 ms before sending the upgrade start. The Handler is created on the thread
                    // running this callback, so that thread needs a Looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong(R.string.prepare_firmware_upgrade);
                            showOperationText.setText(R.string.prepare_firmware_upgrade);
                            sendInstructions(BleConstant.REQUEST_UPGRADE_START);
                        }
                    }, 500);
                } else if (mBleData[1] == BleConstant.RESPONSE_UPGRADE_START) {
                    ToastUtils.showLong(R.string.start_firmware_upgrade);
                    showOperationText.setText(R.string.start_firmware_upgrade);
                    // The device accepted the upgrade start, so the ROM is read and chunk 0 is
                    // sent.
                    doDeviceUpdate();
                } else if (mBleData[1] == BleConstant.RESPONSE_UPGRADE_DATA) {
                    // Each data reply acknowledges the chunk just sent and triggers exactly one
                    // more send, so chunks go out one per reply.
                    continueDeviceUpdate();
                } else if (mBleData[1] == BleConstant.RESPONSE_UPGRADE_COMPLETE) {
                    ToastUtils.showLong(R.string.firmware_upgrade_completed);
                    showOperationText.setText(R.string.firmware_upgrade_completed);
                }
            }
        }

        @Override
        public void onNotifySuccess() {
            LogUtils.i("onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.e("exception");
            ToastUtils.showLong(R.string.connect_device_fail);
        }
    };

    private BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            LogUtils.i(" Send data success! "
                    + "current: " + current
                    + " ; total: " + total
                    + " ; data: " + MAVLinkCRC.bytesToHexString(justWrite)
            );
        }

        @Override
        public void onWriteFailure(BleException exception) {
            LogUtils.e(exception);
            ToastUtils.showShort(R.string.send_data_failed);
        }
    };


    private UpdateControl.DownCallBack mDownCallBack = new UpdateControl.DownCallBack() {

        @Override
        public void onDeviceDownloadSuccess(String romPath) {
            // Stores the path for doDeviceUpdate, then raises the MTU; the reboot request waits
            // until the MTU change succeeds.
            mRomPath = romPath;
            showOperationText.setText(R.string.rom_downloaded);
            ToastUtils.showShort(getString(R.string.rom_downloaded) + mRomPath);
            BleManager.getInstance().setMtu(mBleDevice, 40, new BleMtuChangedCallback() {

                @Override
                public void onSetMTUFailure(BleException exception) {
                    LogUtils.e(exception);
                    // On MTU failure the chain stops here with a toast, and no reboot request is
                    // sent.
                    ToastUtils.showShort(R.string.device_mtu_failed);
                }

                @Override
                public void onMtuChanged(int mtu) {
                    LogUtils.i("onMtuChanged! mtu: " + mtu);
                    // The flag is set after the write is queued. A reply to the reboot request that arrived
                    // before the assignment would not be seen as the reboot reply.
                    sendInstructions(BleConstant.REQUEST_REBOOT);
                    isWaitingReboot = true;
                }
            });
        }
    };

    /**
     * Start upgrading the device
     */
    private void doDeviceUpdate() {
        try {
            // Loads the whole ROM file, splits it into ROM_SUB_PACKAGE_SIZE chunks and sends chunk
            // 0. An empty or unreadable file ends the upgrade with a toast, and nothing is sent.
            byte[] romAllBytes = FileUtils.fileToBytes(mRomPath);
            if (romAllBytes == null || romAllBytes.length <= 0) {
                ToastUtils.showShort(R.string.device_rom_error);
            } else {
                mRomAllBytes = MAVLinkCRC.arrayToTDArray(romAllBytes, ROM_SUB_PACKAGE_SIZE);
                // Resetting the index lets a second upgrade in the same session start again from
                // chunk 0.
                mCurrentRomId = 0;
                sendRomBytes(mRomAllBytes[0]);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            ToastUtils.showShort(R.string.device_rom_error);
        }
    }

    /**
     * continue to upgrading the device
     */
    private void continueDeviceUpdate() {
        // Throws NullPointerException if a chunk is acknowledged before doDeviceUpdate has filled
        // mRomAllBytes.
        mCurrentRomId ++ ;
        // Example with 5 chunks: the reply to chunk 4 raises the index to 5, which fails this
        // test, so the complete request is sent instead of a chunk.
        if ( mCurrentRomId < mRomAllBytes.length) {
            // The percentage uses the incremented index, so it counts chunks already acknowledged
            // out of the total.
            showOperationText.setText(getString(R.string.firmware_sent) + StringUtils.getPercent(mCurrentRomId, mRomAllBytes.length) + "%");
            sendRomBytes(mRomAllBytes[mCurrentRomId]);
        } else {
            showOperationText.setText(R.string.firmware_sent_out);
            // After the last chunk is acknowledged, sends the complete request; the
            // reply reports completion.
            sendInstructions(BleConstant.REQUEST_UPGRADE_COMPLETE);
        }
    }

    /**
     * Establish a sub-package for upgrading data(with serial number)
     *
     * @param romBytes 32Bytes data of this time
     */
    private void sendRomBytes(byte[] romBytes) {
        // The payload holds the four bytes MAVLinkCRC.tolh returns for the current index, followed
        // by the chunk; chunk 2 with 32 bytes gives a 36-byte payload starting with tolh(2).
        byte[] nBytes = MAVLinkCRC.tolh(mCurrentRomId);
        byte[] newRomBytes = new byte[romBytes.length + 4];
        newRomBytes[0] = nBytes[0];
        newRomBytes[1] = nBytes[1];
        newRomBytes[2] = nBytes[2];
        newRomBytes[3] = nBytes[3];
        for (int i = 0; i < romBytes.length; i++) {
            newRomBytes[i + 4] = romBytes[i];
        }
        // Sent with the upgrade-data code; the next chunk waits for a RESPONSE_UPGRADE_DATA
        // notification.
        byte[] mBleData = BluetoothUtils.getBluData(BleConstant.REQUEST_UPGRADE_DATA, newRomBytes);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(mBleData));
        BleManager.getInstance().write(
                mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                mBleData,
                mBleWriteCallback);
    }


    /**
     * Starts this activity with a plain intent; StartActivity and both connect outcomes in
     * ScanDeviceActivity use it.
     */
    public static void start(Context mContext) {
        Intent starter = new Intent(mContext, MainActivity.class);
        mContext.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole app through BaseApplication instead of returning to the previous
        // screen.
        BaseApplication.getInstance().exitApp();
    }
}
