/*
 * Measures the usable display and applies edge-to-edge insets, with the inset handling done only
 * on API 35 and newer. The size helpers read the default display and then subtract navigation bar
 * and cutout insets from the current window metrics. getVisibleFrame trims the visible frame by
 * the cutout insets only when those differ from both the status and the navigation bar insets.
 * setEdgeToEdge installs an insets listener on the decor's root view, which sets the insets as
 * padding and a black InsetColorDrawable. Orientation-lock and manufacturer checks round this out.
 */
package com.ralrerix.android.ui.activity

import app.thread.ThreadUtil
import app.util.SdkVersion
import app.view.InsetColorDrawable
import app.view.ViewUtils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.ralrerix.android.MstrApplication

import java.util.Locale

object DisplayUtils {

    @JvmStatic
    @JvmOverloads
    fun getDisplayMetrics(context: Context? = null): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager =
            (context ?: MstrApplication.getInstance()).getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        if (SdkVersion.isApi35OrAbove()) {
            val insets = windowManager
                .currentWindowMetrics
                .windowInsets
                .getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
            displayMetrics.widthPixels -= insets.left + insets.right
            displayMetrics.heightPixels -= insets.top + insets.bottom
        }
        return displayMetrics
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getDisplaySize(point: Point?, context: Context?): Point {
        val size = point ?: Point(0, 0)
        val windowManager: WindowManager =
            (context ?: MstrApplication.getInstance())
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(size)
        if (SdkVersion.isApi35OrAbove()) {
            val insets = windowManager
                .currentWindowMetrics
                .windowInsets
                .getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
            size.x -= insets.left + insets.right
            size.y -= insets.top + insets.bottom
        }
        return size
    }

    /**
     * Yields cutout insets only when they equal neither the status bar nor the navigation bar
     * insets. A cutout that coincides with a system bar gives null, and so does any level below
     * API 35.
     */
    private fun getSystemInsets(): Insets? {
        if (SdkVersion.isApi35OrAbove()) {
            val windowManager = MstrApplication.getInstance()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayCutoutInsets = windowManager
                .currentWindowMetrics
                .windowInsets
                .getInsets(WindowInsetsCompat.Type.displayCutout())
            val statusBarInsets = windowManager
                .currentWindowMetrics
                .windowInsets
                .getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBarInsets = windowManager
                .currentWindowMetrics
                .windowInsets
                .getInsets(WindowInsetsCompat.Type.navigationBars())
            return if (displayCutoutInsets != statusBarInsets && displayCutoutInsets != navigationBarInsets) {
                displayCutoutInsets
            } else null
        }
        return null
    }

    @JvmStatic
    fun getVisibleFrame(view: View?, result: Rect?) {
        // A null view or rect makes this a no-op and leaves result unchanged.
        if (view == null || result == null) return
        view.getWindowVisibleDisplayFrame(result)
        if (SdkVersion.isApi35OrAbove() && view.isAttachedToWindow) {
            val insets = getSystemInsets()
            if (insets != null) {
                result.left += insets.left
                result.top += insets.top
                result.right -= insets.right
                result.bottom -= insets.bottom
            }
        }
    }

    @JvmStatic
    fun enableEdgeToEdge(activity: Activity) {
        // Uses the default toSetPadding = false, so the full bar, cutout and IME insets become
        // padding on every side.
        setEdgeToEdge(activity)
    }

    @JvmStatic
    fun setEdgeToEdge(activity: Activity, toSetPadding: Boolean = false) {
        if (!SdkVersion.isApi35OrAbove()) {
            return
        }
        // The listener captures this variable and shares it across calls, so repeated identical
        // insets do no work. Each setEdgeToEdge call starts again from null.
        var lastInsets: androidx.core.graphics.Insets? = null
        val decorView =
            activity.window?.decorView
        decorView?.rootView?.let { rootView ->
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
                val insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
                )
                val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
                if (lastInsets != insets) {
                    lastInsets = insets

                    val bottomInset: Int = ime.bottom

                    // With toSetPadding the top is 0 and the IME height comes off the bottom: 800
                    // minus 800 gives 0, and with no keyboard 48 minus 0 gives 48.
                    val paddingInsets = if (toSetPadding)
                        androidx.core.graphics.Insets.of(insets.left, 0, insets.right, insets.bottom - bottomInset)
                    else insets
                    // Apply background + padding
                    ThreadUtil.runOnMainThread(
                        {
                            v.background =
                                InsetColorDrawable(
                                    paddingInsets.left,
                                    paddingInsets.top,
                                    paddingInsets.right,
                                    paddingInsets.bottom,
                                    Color.BLACK,
                                    Color.BLACK,
                                    Color.BLACK,
                                    Color.BLACK
                                )

                            v.setPadding(
                                paddingInsets.left,
                                paddingInsets.top,
                                paddingInsets.right,
                                paddingInsets.bottom
                            )
                        },
                        0
                    )
                }
                // Returning CONSUMED stops the insets from reaching child views, so only the root
                // view applies them.
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    // Function to check orientation
    @JvmStatic
    fun isOrientationMatch(screenLocked: Int, activity: Activity?): Boolean {
        // A missing activity, resources or configuration counts as no match.
        if (activity == null || activity.resources == null || activity.resources!!.configuration == null) {
            return false
        }
        val currentOrientation = activity.resources!!.configuration.orientation
        val isPortraitLocked =
            screenLocked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenLocked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        val isLandscapeLocked =
            screenLocked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenLocked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        // Any lock value other than the two portrait and two landscape constants counts as
        // unlocked and matches; REVERSE_LANDSCAPE matches only ORIENTATION_LANDSCAPE.
        return (isPortraitLocked && currentOrientation == Configuration.ORIENTATION_PORTRAIT
                || isLandscapeLocked && currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                || !isPortraitLocked && !isLandscapeLocked)
    }

    @JvmStatic
    val isGoogleDevice : Boolean
        get() {
            // True only when the device check is enabled, ViewUtils.isSdkAtLeast(S) holds, and the
            // root-locale lowercased manufacturer contains "google".
            return if (MstrApplication.getInstance().isDeviceCheckEnabled() && ViewUtils.isSdkAtLeast(Build.VERSION_CODES.S)) {
                Build.MANUFACTURER.lowercase(Locale.ROOT).contains("google")
            } else false
        }
}
