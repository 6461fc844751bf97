/* Stand-in for the FastBle library (not served here): why a BLE call failed. */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
