/*
 * Holds the name, address and message of a failed device; the three fields are final, set once by
 * the constructor and only read afterwards.
 */
package com.galnodor.otalib.bean;

/** The device that failed and why, handed to UpgradeCallback.onFailed. */
public class BasePhyDevice {
    private final String mName;
    private final String mAddress;
    private final String mMessage;

    public BasePhyDevice(String name, String address, String message) {
        mName = name;
        mAddress = address;
        mMessage = message;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getMessage() {
        return mMessage;
    }
}
