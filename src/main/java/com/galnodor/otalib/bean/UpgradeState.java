package com.galnodor.otalib.bean;

/** Where an upgrade stands; it decides what a disconnect means. */
public enum UpgradeState {
    INIT,
    SCAN_DEVICE,
    IN_UPGRADE,
    REBOOT
}
