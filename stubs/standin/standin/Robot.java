/*
 * Stand-in for the robot (a device, not rebuilt): a BLE peripheral on Robolectric's Bluetooth
 * shadows. A scan finds it by name and MAC; it accepts the connection, offers the service
 * 6E400001-... with the write/notify characteristic 6E400002-..., keeps every frame the app
 * writes, answers the firmware upgrade and sends notification frames.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Robot {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CHARACTERISTIC = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    /** The ROM chunks of an upgrade, by their index. */
    public final Map<Integer, byte[]> romChunks = new TreeMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;

    public Robot(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    /** Puts the robot in range of an enabled adapter: scans find it, with this RSSI. */
    public Robot advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                frames.add(frame);
                app.onCharacteristicWrite(g, c, status);
                answer(frame);
            }
        });
        shadow.notifyConnection(mac);
    }

    private void answer(byte[] frame) {
        switch (frame[1]) {
            case (byte) 0xC8:
                send((byte) 0x05);
                break;
            case (byte) 0xC9:
                send((byte) 0xCA);
                break;
            case (byte) 0xCD:
                int index = (frame[5] & 0xFF) | (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF) << 16 | (frame[8] & 0xFF) << 24;
                romChunks.put(index, Arrays.copyOfRange(frame, 9, 5 + (frame[3] & 0xFF)));
                send((byte) 0xCE);
                break;
            case (byte) 0xCB:
                send((byte) 0xCC);
                break;
            default:
                break;
        }
    }

    /** Sends a frame with this command code and no body. */
    public void send(byte code) {
        notifyApp(new byte[]{0x3C, code, 1, 0, (byte) (0x3C + code + 1)});
    }

    /** Sends the 0x10 version notification, the version's digits in bytes 3..5. */
    public void sendVersion(int a, int b, int c) {
        notifyApp(new byte[]{0x3C, 0x10, 4, (byte) a, (byte) b, (byte) c});
    }

    private void notifyApp(byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The ROM as the robot received it: its chunks in index order. */
    public byte[] rom() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : romChunks.values()) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }
}
