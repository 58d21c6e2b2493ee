/*
 * Writes DeviceConfig and logs an error when the write reports failure.
 */
package de.dalrerex.sdk.ui

internal suspend fun FragmentScan.writeDeviceConfig() {
    if (!DeviceConfig.write()) {
        Logger.error("FragmentScan DeviceConfig.write() failed")
    }
}
