package app.le.calbelio.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import app.calbelio.MiAccessibilityService
import app.calbelio.R

/**
 * Checks the permissions the handles need and opens the system screens that grant them.
 */
object PermissionChecker {
    // Set once `su` has granted root in this process
    private var rootGranted = false

    fun isAccessibilityEnabled(context: Context): Boolean {
        val enabledServices = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(context, MiAccessibilityService::class.java)
        return enabledServices.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    fun isOverlayPermissionGranted(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    // MIUI ships its security center as a system app
    fun isMiuiDevice(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.miui.securitycenter", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun hasRootAccess(activity: Activity): Boolean {
        rootGranted = try {
            val process = Runtime.getRuntime().exec("su")
            process.outputStream.bufferedWriter().use { it.write("exit\n") }
            process.waitFor() == 0
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        return rootGranted
    }

    fun isPermissionGranted(): Boolean = rootGranted

    fun openAccessibilitySettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openOverlaySettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.packageName)))
    }

    fun openAppSettings(activity: Activity?, packageName: String) {
        activity?.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)))
    }

    /**
     * Opens the accessibility settings with a hint on top that names the switch to turn on. Adding
     * the hint throws where the app may not draw over other apps.
     */
    fun showAccessibilityOverlay(layoutInflater: LayoutInflater) {
        val context = layoutInflater.context
        openAccessibilitySettings(context)
        val hint = layoutInflater.inflate(android.R.layout.simple_list_item_1, null) as TextView
        hint.setText(R.string.accessibility_hint)
        hint.setTextColor(context.getColor(android.R.color.white))
        hint.setBackgroundColor(context.getColor(R.color.colorPrimary))
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.BOTTOM
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(hint, params)
        // The hint goes away on its own once the user has had time to read it
        hint.postDelayed({ windowManager.removeView(hint) }, 5000L)
    }
}
