/*
 * Stand-in for the FastBle library (not served here): the members that the app calls, over
 * Android's own Bluetooth LE API. Every answer is posted to the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private Application context;
    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private Runnable scanTimeout;
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, BleWriteCallback> writeCallbacks = new HashMap<>();
    private final Map<String, BleMtuChangedCallback> mtuCallbacks = new HashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    /** Called once by the application as it starts. */
    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        gatts.clear();
        scanCallback = null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        handler.post(() -> callback.onScanStarted(scanner != null));
        if (scanner == null) {
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback current = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                if (name == null && result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                final BleDevice device = new BleDevice(name, result.getDevice().getAddress(), result.getRssi());
                handler.post(() -> {
                    callback.onLeScan(device);
                    for (BleDevice d : found) {
                        if (d.getMac().equals(device.getMac())) {
                            return;
                        }
                    }
                    found.add(device);
                    callback.onScanning(device);
                });
            }
        };
        scanCallback = current;
        scanTimeout = () -> {
            scanner.stopScan(current);
            scanCallback = null;
            callback.onScanFinished(found);
        };
        scanner.startScan(current);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            handler.removeCallbacks(scanTimeout);
            scanCallback = null;
        }
    }

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        handler.post(callback::onStartConnect);
        final String mac = bleDevice.getMac();
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, scanRule.isAutoConnect(), new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    if (gatts.remove(mac) != null) {
                        handler.post(() -> callback.onDisConnected(false, bleDevice, gatt, status));
                    } else {
                        handler.post(() -> callback.onConnectFail(bleDevice, new BleException("connection failed, status " + status)));
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatts.put(mac, gatt);
                    handler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
                } else {
                    gatt.close();
                    handler.post(() -> callback.onConnectFail(bleDevice, new BleException("service discovery failed, status " + status)));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue().clone();
                final BleNotifyCallback cb = notifyCallbacks.get(mac);
                if (cb != null) {
                    handler.post(() -> cb.onCharacteristicChanged(value));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                final BleNotifyCallback cb = notifyCallbacks.get(mac);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handler.post(cb::onNotifySuccess);
                } else {
                    fail(cb, "enabling notifications failed, status " + status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                final BleWriteCallback cb = writeCallbacks.get(mac);
                final byte[] value = characteristic.getValue().clone();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // This stub writes all of data at once and always reports packet 1 of 1.
                    // FastBle's write splits data longer than 20 bytes into packets by default and
                    // calls onWriteSuccess once per packet, with that packet's index and the
                    // total.
                    handler.post(() -> cb.onWriteSuccess(1, 1, value));
                } else {
                    fail(cb, "write failed, status " + status);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                final BleMtuChangedCallback cb = mtuCallbacks.get(mac);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handler.post(() -> cb.onMtuChanged(mtu));
                } else {
                    fail(cb, "MTU change failed, status " + status);
                }
            }
        });
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        return gatts.containsKey(mac);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(bleDevice, uuidService, uuidNotify);
        BluetoothGatt gatt = characteristic == null ? null : gatts.get(bleDevice.getMac());
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            fail(callback, "notify failed: not connected or not notifiable");
            return;
        }
        notifyCallbacks.put(bleDevice.getMac(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            handler.post(callback::onNotifySuccess);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            fail(callback, "notify failed: descriptor not written");
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(bleDevice, uuidService, uuidWrite);
        if (characteristic == null) {
            fail(callback, "write failed: not connected");
            return;
        }
        writeCallbacks.put(bleDevice.getMac(), callback);
        characteristic.setValue(data);
        if (!gatts.get(bleDevice.getMac()).writeCharacteristic(characteristic)) {
            fail(callback, "write failed");
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BluetoothGatt gatt = bleDevice == null ? null : gatts.get(bleDevice.getMac());
        if (gatt == null) {
            fail(callback, "MTU failed: not connected");
            return;
        }
        mtuCallbacks.put(bleDevice.getMac(), callback);
        // Here any mtu goes straight to requestMtu. FastBle instead calls onSetMTUFailure without
        // asking the device when the request is above 512 or below 23.
        if (!gatt.requestMtu(mtu)) {
            fail(callback, "MTU failed");
        }
    }

    private BluetoothGattCharacteristic characteristic(BleDevice bleDevice, String uuidService, String uuidCharacteristic) {
        BluetoothGatt gatt = bleDevice == null ? null : gatts.get(bleDevice.getMac());
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private void fail(final Object callback, String description) {
        final BleException exception = new BleException(description);
        handler.post(() -> {
            if (callback instanceof BleNotifyCallback) {
                ((BleNotifyCallback) callback).onNotifyFailure(exception);
            } else if (callback instanceof BleWriteCallback) {
                ((BleWriteCallback) callback).onWriteFailure(exception);
            } else {
                ((BleMtuChangedCallback) callback).onSetMTUFailure(exception);
            }
        });
    }
}
