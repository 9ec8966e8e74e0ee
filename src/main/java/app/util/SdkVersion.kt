/*
 * Reports whether the device runs API level 35 or newer.
 */
package app.util

import android.os.Build

object SdkVersion {
    @JvmStatic
    fun isApi35OrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
}
