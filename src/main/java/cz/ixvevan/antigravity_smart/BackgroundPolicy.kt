package cz.ixvevan.antigravity_smart

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Sdílený přepínač práce na pozadí, který ukládá Dart (shared_preferences, klíč backgroundAllowed).
 */
object BackgroundPolicy {
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"

    fun backgroundAllowed(ctx: Context): Boolean =
        ctx.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE).getBoolean("flutter.backgroundAllowed", true)

    /** PhoneStateReceiver běží jen při povolené práci na pozadí a zapnutém asistentovi hovorů. */
    fun refreshReceivers(ctx: Context) {
        val on = backgroundAllowed(ctx) && CallAssist.isEnabled(ctx)
        ctx.packageManager.setComponentEnabledSetting(
            ComponentName(ctx, PhoneStateReceiver::class.java),
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
