/*
 * Remembers the chosen BleDevice as JSON in the private preferences file "Device_v1" and reads it
 * back to ask BleManager whether it is connected. isConnected returns true only after
 * setConnectedDevice has stored a device. getBluData separately builds outgoing command frames.
 */
package com.calnerel.robot.utils;

import android.content.Context;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;

public class BluetoothUtils {

    /**
     * 设置当前使用的设备
     */
    public static boolean setConnectedDevice(Context context, BleDevice bleDevice) {
        // commit() writes synchronously, and its success flag is what this method returns.
        return context.getSharedPreferences("Device_v1", Context.MODE_PRIVATE)
                .edit()
                .putString("ConnectedDevice", new Gson().toJson(bleDevice))
                .commit();
    }

    /**
     * 获取当前使用设备信息
     */
    public static BleDevice getConnectedDevice(Context context) {
        String s = context.getSharedPreferences("Device_v1", Context.MODE_PRIVATE)
                .getString("ConnectedDevice", "");
        LogUtils.d(s);
        try {
            // An empty stored string makes Gson return null, and JSON that does not fit BleDevice
            // is caught, so callers get null in both cases.
            return new Gson().fromJson(s, BleDevice.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 蓝牙是否处于连接状态
     */
    public static boolean isConnected(Context context){
        BleDevice connectedDevice = getConnectedDevice(context);
        if(connectedDevice!=null) {
            return BleManager.getInstance().isConnected(connectedDevice);
        }else {
            return false;
        }
    }

    /**
     * Frame layout is START, operation, length+1, length, checksum, payload; for operation 0x02
     * with no data the frame is 3C 02 01 00 3F, five bytes.
     */
    public static byte[] getBluData(byte operation,byte[] data){
        // Null or empty data becomes a zero-length array, so the frame is just the five header
        // bytes.
        if(data==null||data.length<=0) data=new byte[0];
        byte[] bytes=new byte[data.length+5];
        bytes[0]=BleConstant.START;
        bytes[1]=operation;
        // Lengths are cast to byte, so a 300-byte payload is written as 45 and 44.
        bytes[2]=(byte)(data.length+1);
        bytes[3]=(byte)data.length;
        // checksum: sum of the four header bytes
        for(int i=0;i<4;i++){
            // The byte += wraps modulo 256, and the payload bytes are not part of the sum.
            bytes[4]+=bytes[i];
        }
        System.arraycopy(data,0,bytes,5,data.length);
        return bytes;
    }

}
