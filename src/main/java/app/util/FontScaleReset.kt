/*
 * Returns the same Resources after replacing its configuration with a copy whose font scale is
 * 1.0, so text ignores the system font size.
 */
package app.util

import android.content.res.Configuration
import android.content.res.Resources

object FontScaleReset {
    @JvmStatic
    fun resetFontScale(resources: Resources): Resources {
        val configuration = Configuration(resources.configuration).apply {
            fontScale = 1.0f
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }
}
