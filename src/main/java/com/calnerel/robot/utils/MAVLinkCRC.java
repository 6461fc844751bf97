/*
 * Byte helpers that produce hex dumps, split an array into fixed-size rows and write an int as
 * four bytes.
 */
package com.calnerel.robot.utils;

public class MAVLinkCRC {

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits and a space, so {0x3C, 0x02} gives "3C
            // 02" once the trailing space is trimmed; a null array gives an empty string.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * 把一维数组按 size 分割成二维数组，最后一行可能较短
     */
    public static byte[][] arrayToTDArray(byte[] data, int size) {
        // The row count rounds up: ten bytes with size 4 give rows of 4, 4 and 2 bytes. size must
        // be above zero.
        byte[][] result = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < result.length; i++) {
            int len = Math.min(size, data.length - i * size);
            result[i] = new byte[len];
            System.arraycopy(data, i * size, result[i], 0, len);
        }
        return result;
    }

    /**
     * int 转 4 字节，低位在前
     */
    public static byte[] tolh(int n) {
        // For example, 0x12345678 gives the bytes 78 56 34 12.
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }
}
