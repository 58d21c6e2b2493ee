/*
 * Initializes the SDK through LibHelper with the app's files directory and package name.
 */
package de.dalrerex.sdk

import android.content.Context

import kotlin.jvm.JvmStatic

object Core {

    @JvmStatic
    fun init(context: Context) {
        LibHelper.initSDK("YOUR_LICENSE_KEY", context.filesDir.path, context.packageName, 1518)
    }
}
