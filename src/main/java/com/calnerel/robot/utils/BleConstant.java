/*
 * Holds the UUIDs of one BLE service and characteristic, plus the one-byte codes of the robot's
 * frame protocol. START is the leading byte that BluetoothUtils.getBluData writes at index 0 of
 * every frame, and a REQUEST_ code is passed there as the operation byte at index 1. The RESPONSE_
 * codes form a second group whose numbers partly overlap the request codes.
 */
package com.calnerel.robot.utils;

public class BleConstant {

    /**
     * The two UUID strings differ only in their first group of hex digits.
     */
    public static final String UUID_SERVICE = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String UUID_CHARACTERISTIC_WRITE_NOTIFY = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * Besides opening each frame, this byte is one of the four values summed into the frame's
     * checksum byte.
     */
    public static final byte START=0x3C;
    public static final byte REQUEST_HEART_BEAT=0x00;
    public static final byte REQUEST_START_STOP=0x01;
    public static final byte REQUEST_FORWARD=0x02;
    public static final byte REQUEST_BACK=0x03;
    public static final byte REQUEST_ROTATE_LEFT=0x04;
    public static final byte REQUEST_ROTATE_RIGHT=0x5;
    public static final byte REQUEST_ROTATE_STOP=0xa;
    public static final byte REQUEST_AUTO_UP=0x07;
    public static final byte REQUEST_AUTO_LEFT=0x08;
    public static final byte REQUEST_AUTO_RIGHT=0x09;
    public static final byte REQUEST_WATER_ONECE=0x0C;
    public static final byte REQUEST_WATER_AUTO=0x0D;
    public static final byte REQUEST_STATUS=0x11;
    public static final byte REQUEST_GET_VERSION_INFO=0x0F;
    public static final byte REQUEST_GET_CONFIG_INFO=0x13;
    public static final byte REQUEST_SET_CONFIG_INFO=0x14;
    /**
     * Codes above 0x7F need a (byte) cast because Java bytes are signed; 0xC8 is stored as -56, so
     * comparisons against raw unsigned ints will not match.
     */
    public static final byte REQUEST_REBOOT=(byte)0xC8;
    public static final byte REQUEST_UPGRADE_START=(byte)0xC9;
    public static final byte REQUEST_UPGRADE_DATA=(byte)0xCD;
    public static final byte REQUEST_UPGRADE_COMPLETE=(byte)0xCB;
    public static final byte REQUEST_UPGRADE_FINISH=(byte)0xCF;

    /**
     * The same number can appear in both groups, for example 0x01 is REQUEST_START_STOP and
     * RESPONSE_HEART_BEAT, so a code is only meaningful together with its direction.
     */
    public static final byte RESPONSE_HEART_BEAT=0x01;
    public static final byte RESPONSE_OVERLOAD=0x02;
    public static final byte RESPONSE_TIEE_OUT=0x03;
    public static final byte RESPONSE_CRC_ERROR=0x04;
    public static final byte RESPONSE_RIGHT=0x05;
    public static final byte RESPONSE_VERSION_INFO=0x10;
    public static final byte RESPONSE_CONFIG_INFO=0x15;
    public static final byte RESPONSE_STATUS=0x12;
    public static final byte RESPONSE_UPGRADE_START=(byte)0xCA;
    public static final byte RESPONSE_UPGRADE_DATA=(byte)0xCE;
    public static final byte RESPONSE_UPGRADE_COMPLETE=(byte)0xCC;
    public static final byte RESPONSE_UPGRADE_FINISH=(byte)0xD0;

}
