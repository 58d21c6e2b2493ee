/*
 * Suspending extension that only delegates to the fragment's closeDueToNoPermission.
 */
package de.dalrerex.sdk.ui

internal suspend fun FragmentScan.closeOnNoPermission(){
    closeDueToNoPermission()
}
