/*
 * Remote-control screen for a robot reached over BLE, and the driver of its firmware upgrade. Each
 * button maps to a command byte, which sendInstructions frames with BluetoothUtils.getBluData and
 * writes to one characteristic. That same characteristic is subscribed for notifications in
 * onCreateView, and replies are dispatched on their second byte. A version reply starts an update
 * check, and a downloaded package then triggers an MTU change, a reboot request, an upgrade-start
 * request, and finally one chunk per device acknowledgement until a completion command is sent.
 * The chunk array, the current chunk index and the reboot flag carry this state between callbacks.
 */
package com.calnerel.robot.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerel.robot.R;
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

/**
 * @desc 包含底部Button, 控制ROBO
 */
public class MainFragment extends Fragment {
    private TextView showOperationText;
    private ImageView bluetoothView;

    /**
     * Looked up once, when the view is created. Every write and the notify subscription target
     * this device.
     */
    private BleDevice mBleDevice;
    private UpdateControl mUpdateControl;
    /**
     * Because it is static, the split package is shared by every instance of this fragment.
     */
    private static byte[][] mRomAllBytes; // 储存ROM，分割后的数据
    private String mRomPath; // 下载后的升级包路径，再分割，不断传
    private final int ROM_SUB_PACKAGE_SIZE = 32; // 升级包分割时每个包的字节数

    /**
     * Also written as the four-byte index in front of each chunk. doDeviceUpdate resets it to 0.
     */
    private int mCurrentRomId = 0; // 在升级中，当前下发到第几个包
    /**
     * Set once the MTU change succeeds and cleared by the next 0x05 reply, so only that reply is
     * treated as the reboot acknowledgement.
     */
    private boolean isWaitingReboot;

    private Context context;

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_main, container, false);
        context = container.getContext();
        showOperationText = v.findViewById(R.id.showOperationText);

        // 蓝牙操作
        v.findViewById(R.id.bluetoothBtn).setOnClickListener(mOnClickListener);
        // 更多操作
        v.findViewById(R.id.auto_left).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.auto_up).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.auto_right).setOnClickListener(mOnClickListener);
        // 上下OK
        v.findViewById(R.id.up).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.down).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.ok).setOnClickListener(mOnClickListener);
        // 左右
        v.findViewById(R.id.right).setOnTouchListener(mLeftRightTouchListener);
        v.findViewById(R.id.left).setOnTouchListener(mLeftRightTouchListener);
        // 喷水
        v.findViewById(R.id.water_left).setOnClickListener(mOnClickListener);
        v.findViewById(R.id.water_right).setOnClickListener(mOnClickListener);
        // If no device is connected, the user is warned but setup still continues.
        mBleDevice = BluetoothUtils.getConnectedDevice(context);
        if (mBleDevice == null || !BluetoothUtils.isConnected(context)) {
            ToastUtils.showLong(R.string.no_device_connected);
        }
        // ROBO接受数据
        BleManager.getInstance().notify(mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                mBleNotifyCallback);
        return v;
    }

    private View.OnTouchListener blueToothListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    private View.OnTouchListener mLeftRightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Rotation starts on press; release sends the stop command.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (R.id.left == v.getId()) {
                        ToastUtils.showShort("left");
                        sendInstructions(BleConstant.REQUEST_ROTATE_LEFT);
                    } else if (R.id.right == v.getId()) {
                        ToastUtils.showShort("right");
                        sendInstructions(BleConstant.REQUEST_ROTATE_RIGHT);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Any release over either button sends a single stop command, whichever
                    // direction was started.
                    if (R.id.left == v.getId() || R.id.right == v.getId()) {
                        ToastUtils.showShort("stop rotate");
                        sendInstructions(BleConstant.REQUEST_ROTATE_STOP);
                    }
                    break;
                }
            }
            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.bluetoothBtn == v.getId()) {
                // 蓝牙按钮暂无操作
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

    /**************************  Setup Bluetooth Events ****************************************/
    private BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            LogUtils.i("onNotifySuccess");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            LogUtils.e("exception");
            ToastUtils.showLong(R.string.connect_device_fail);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            LogUtils.d("Notify Hex is: " + MAVLinkCRC.bytesToHexString(data));

            // The response command sits in data[1], so at least two bytes are needed.
            if (data == null || data.length <= 1) {// 为空，忽略
                return;
            }

            if (data[1] == BleConstant.RESPONSE_VERSION_INFO) { // 1、查询RoBot版本信息
                versionInfo(data);
            } else if (data[1] == BleConstant.RESPONSE_RIGHT && isWaitingReboot) { // 5、重启设备
                LogUtils.d("Correct response and restart");
                isWaitingReboot = false;
                // Waits 500 ms on a handler bound to the current thread's looper, then requests
                // the upgrade start.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(R.string.prepare_firmware_upgrade);
                        showOperationText.setText(R.string.prepare_firmware_upgrade);
                        sendInstructions(BleConstant.REQUEST_UPGRADE_START);
                    }
                }, 500);
            } else if (data[1] == BleConstant.RESPONSE_UPGRADE_START) { // 设备通知开始升级，发送第一包
                ToastUtils.showLong(R.string.start_firmware_upgrade);
                showOperationText.setText(R.string.start_firmware_upgrade);
                // doDeviceUpdate splits the package and sends chunk 0.
                doDeviceUpdate();
            } else if (data[1] == BleConstant.RESPONSE_UPGRADE_DATA) { // 设备回复升级包第N个包收到，手机发送第N+1个包
                // Each acknowledgement advances exactly one chunk, so the device sets the pace and
                // only one chunk is ever outstanding.
                continueDeviceUpdate();
            } else if (data[1] == BleConstant.RESPONSE_UPGRADE_COMPLETE) { // 设备回复升级完成
                ToastUtils.showLong(R.string.firmware_upgrade_completed);
                showOperationText.setText(R.string.firmware_upgrade_completed);
            }
        }
    };

    /**
     * @desc notify CMD 0x10, get version
     */
    private void versionInfo(byte[] data) {
        try {
            // Joins bytes 3 to 5 as decimal text: bytes 1, 2, 3 give 123, while 1, 12, 3 give
            // 1123. A short array, or a negative second or third byte (which puts a minus sign
            // mid-string), throws and is caught below.
            int romVersionCode = Integer.valueOf("" + data[3] + data[4] + data[5]);
            showOperationText.setText(getString(R.string.current_rom_version) + romVersionCode);

            mUpdateControl = new UpdateControl(context, true); // 参数是，是否下载。
            // The version parsed above is passed to the update check. mDownCallBack is what
            // continues the upgrade once a package path arrives.
            mUpdateControl.setDownCallBack(mDownCallBack).checkDeviceUpdates(romVersionCode);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * @desc 发送不带数据的指令
     */
    private void sendInstructions(byte cmd) {
        // A null body makes getBluData frame the command on its own.
        sendInstructions(cmd, null);
    }

    /**
     * @desc Write
     */
    private void sendInstructions(byte cmd, byte[] bodyData) {
        // Writes go to the same characteristic that notifications come from. The outcome is only
        // logged or shown as a toast; nothing is retried.
        byte[] bleData = BluetoothUtils.getBluData(cmd, bodyData);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(bleData));
        BleManager.getInstance().write(mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                bleData, mBleWriteCallback);
    }

    /**
     * Shared by commands and chunks. A failed chunk write is neither resent nor counted, so the
     * transfer moves on only when the device replies.
     */
    private BleWriteCallback mBleWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            LogUtils.i(" Send data success! current: "
                    + current + " ; total: " + total + " ; data: " + MAVLinkCRC.bytesToHexString(justWrite));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            LogUtils.e(exception);
            ToastUtils.showShort(R.string.send_data_failed);
        }
    };

    /**************************  Update Firmware ****************************************/
    private UpdateControl.DownCallBack mDownCallBack = new UpdateControl.DownCallBack() {
        @Override
        public void onDeviceDownloadSuccess(String path) { // 获取升级包，全路径
            // Kept for doDeviceUpdate, which reads the file only after the device confirms the
            // upgrade start.
            mRomPath = path;
            showOperationText.setText(R.string.rom_downloaded);
            ToastUtils.showShort(getString(R.string.rom_downloaded) + mRomPath);

            // 第一步，设置MTU
            BleManager.getInstance().setMtu(mBleDevice, 40, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    // On failure the sequence stops here and no reboot request is sent.
                    LogUtils.e(exception);
                    ToastUtils.showShort(R.string.device_mtu_failed);
                }

                @Override
                public void onMtuChanged(int mtu) {
                    LogUtils.i("onMtuChanged! mtu: " + mtu);
                    // 设置MTU成功后，进行第二步，预备升级
                    sendInstructions(BleConstant.REQUEST_REBOOT);
                    // 标记：等待设备回复重启
                    isWaitingReboot = true;
                }
            });
        }
    };

    /**
     * @desc 设备OTA 升级操作
     */
    private void doDeviceUpdate() {
        try {
            // Reads the whole package into memory; a missing or empty file shows the ROM error and
            // nothing is sent.
            byte[] romBytes = FileUtils.fileToBytes(mRomPath);
            if (romBytes != null && romBytes.length > 0) {
                // Splits the package into chunks of ROM_SUB_PACKAGE_SIZE bytes; their count bounds
                // continueDeviceUpdate.
                mRomAllBytes = MAVLinkCRC.arrayToTDArray(romBytes, ROM_SUB_PACKAGE_SIZE);
                // Resetting the index lets a repeated upgrade start again from chunk 0.
                mCurrentRomId = 0;
                // 发送第0个包
                sendRomBytes(mRomAllBytes[mCurrentRomId]);
            } else {
                ToastUtils.showShort(R.string.device_rom_error);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            ToastUtils.showShort(R.string.device_rom_error);
        }
    }

    /**
     * @desc 设备OTA 升级操作, 一直发包，直到发完为止
     */
    private void continueDeviceUpdate() {
        // Incremented before the check. With 4 chunks, the replies to chunks 0, 1 and 2 send
        // chunks 1, 2 and 3; the reply to chunk 3 raises the index to 4 and sends the completion
        // command instead.
        mCurrentRomId++;
        if (mCurrentRomId < mRomAllBytes.length) {
            // The percentage compares the index of the chunk about to be sent with the total
            // number of chunks.
            showOperationText.setText(getString(R.string.firmware_sent)
                    + StringUtils.getPercent(mCurrentRomId, mRomAllBytes.length) + "%");
            sendRomBytes(mRomAllBytes[mCurrentRomId]);
        } else { // 边界值
            showOperationText.setText(R.string.firmware_sent_out);
            // RomByte发送完毕，之后发送：所有分包发送完毕的CMD
            sendInstructions(BleConstant.REQUEST_UPGRADE_COMPLETE);
        }
    }

    /**
     * @desc 发送升级数据
     */
    private void sendRomBytes(byte[] romBytes) {
        // Prefixes each chunk with its index as four bytes from MAVLinkCRC.tolh, so a 32-byte
        // chunk becomes a 36-byte body before framing.
        byte[] firByte = MAVLinkCRC.tolh(mCurrentRomId); // ROM编号，4个字节
        byte[] newRomBytes = new byte[4 + romBytes.length];
        System.arraycopy(firByte, 0, newRomBytes, 0, 4);
        // Copy the second array
        System.arraycopy(romBytes, 0, newRomBytes, 4, romBytes.length);

        byte[] bleData = BluetoothUtils.getBluData(BleConstant.REQUEST_UPGRADE_DATA, newRomBytes);
        LogUtils.d("BleData hex is: " + MAVLinkCRC.bytesToHexString(bleData));
        BleManager.getInstance().write(mBleDevice,
                BleConstant.UUID_SERVICE,
                BleConstant.UUID_CHARACTERISTIC_WRITE_NOTIFY,
                bleData, mBleWriteCallback);
    }

}
