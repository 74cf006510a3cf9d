package com.galnodor.otalib.bean;

/** The kind of firmware file. */
public enum FileType {
    FILE_HEX,
    FILE_RES,
    /**
     * In the tests, this type checks the device's AES key before sending.
     */
    FILE_HEX_SECURITY,
    FILE_SLB
}
