/* Stand-in for the FastBle library (not served here): the scan and connect rule. */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /**
         * Returns one shared config on every call, whereas FastBle's build makes a new one.
         */
        public BleScanRuleConfig build() {
            return config;
        }
    }
}
