package com.galnodor.otalib.bean;

/** The kind of device that the discovered services show. */
public enum DeviceType {
    /**
     * Order matters: each type's service UUID is 0xFF01 plus its ordinal.
     */
    DEV_SBH_OTA,
    DEV_SLB,
    DEV_SBH_APP,
    UNKNOWN
}
