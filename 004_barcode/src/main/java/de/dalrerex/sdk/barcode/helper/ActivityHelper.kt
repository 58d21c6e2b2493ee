/*
 * Declares three setup hooks an activity implements: system, UI and activity initialization.
 */
package de.dalrerex.sdk.barcode.helper

interface ActivityHelper {
    fun initSystem()
    fun initUI()
    fun initActivity()
}
