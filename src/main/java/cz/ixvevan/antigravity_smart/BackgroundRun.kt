package cz.ixvevan.antigravity_smart

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

object BackgroundRun {
    /**
     * S oprávněním WRITE_SECURE_SETTINGS (udělené přes adb) zapne RemoteAccessService
     * v Nastavení → Přístupnost; bez něj nedělá nic.
     */
    fun trySelfEnableAccessibility(ctx: Context) {
        if (ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) return
        val cr = ctx.contentResolver
        val me = ComponentName(ctx, RemoteAccessService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        if (enabled.split(':').none { it.equals(me, ignoreCase = true) }) {
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                if (enabled.isBlank()) me else "$enabled:$me")
        }
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    }
}
