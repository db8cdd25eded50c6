package com.cylalix.smartpos.tysmartposapi.pos.deviceupdate;

/**
 * Handed to a security-chip upgrade (TYSmartPosApi.upgradeDevice).
 */
public interface HardwareUpgradeListener {
}
