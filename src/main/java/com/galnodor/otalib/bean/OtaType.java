package com.galnodor.otalib.bean;

/** MULTIPLE_DEVICES: an upgrade by address, which starts itself once the device is ready. */
public enum OtaType {
    /**
     * startUpgradeMulti takes the address and the file path.
     */
    MULTIPLE_DEVICES
}
