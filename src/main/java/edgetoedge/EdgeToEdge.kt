/*
 * Edge-to-edge system bars on the platform window APIs: the content is laid out behind the status
 * and navigation bars, each bar gets its style's scrim for the current light or dark mode, and
 * the bar icons are drawn to stay readable on it.
 */
package edgetoedge

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

/** A bar's scrim in light and in dark mode, and how dark mode is read from the resources. */
class SystemBarStyle(
    val lightScrim: Int,
    val darkScrim: Int,
    val detectDarkMode: (Resources) -> Boolean,
) {
    fun scrim(isDark: Boolean): Int = if (isDark) darkScrim else lightScrim
}

object EdgeToEdgeDefaults {
    /** Translucent white behind a light navigation bar. */
    val lightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

    /** Translucent near-black behind a dark navigation bar. */
    val darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
}

/** Before API 30: the layout flags of the decor view. */
open class EdgeToEdgeController {
    /** Gives each bar its style's scrim, then lays the content out behind the bars. */
    @Suppress("DEPRECATION")
    fun apply(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        window.statusBarColor = statusBarStyle.scrim(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.scrim(navigationBarIsDark)
        layOut(window, view, statusBarIsDark, navigationBarIsDark)
    }

    /** Content behind both bars, with bar icons dark on a light bar. */
    @Suppress("DEPRECATION")
    protected open fun layOut(window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (!statusBarIsDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (!navigationBarIsDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        view.systemUiVisibility = flags
    }

    /** Lets the content reach into a display cutout on the short edges. */
    open fun configure(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/** API 30 and newer: the window's own insets controller. */
class EdgeToEdgeControllerApi30 : EdgeToEdgeController() {
    override fun layOut(window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        window.setDecorFitsSystemWindows(false)
        val light = (if (statusBarIsDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) or
            (if (navigationBarIsDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        window.insetsController?.setSystemBarsAppearance(
            light,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    }

    override fun configure(window: Window) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}
