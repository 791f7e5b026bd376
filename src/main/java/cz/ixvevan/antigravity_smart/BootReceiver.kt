package cz.ixvevan.antigravity_smart

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * Restores protection after a reboot or an app update.
 *
 * When the app is paired, MedCore is rescheduled and synced in the background.
 * If the app had been running before the reboot, KeepAliveService is started
 * again and a notification is posted that reopens the app when tapped.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Ignore broadcasts without an action.
        val action = intent?.action ?: return
        // Follow the shared toggle: while background work is not allowed,
        // a reboot must not bring anything back.
        if (!BackgroundPolicy.backgroundAllowed(context)) return
        // Any other action stops here, after the policy check. MY_PACKAGE_REPLACED covers an app
        // update. QUICKBOOT_POWERON is a fast-boot broadcast sent instead of BOOT_COMPLETED.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON") {
            return
        }

        // Failures in the MedCore step are swallowed so the service restart and reminder below
        // still run.
        try {
            if (MedCore.paired(context)) {
                MedCore.reschedule(context)
                // goAsync keeps the broadcast alive after onReceive returns. finish sits in
                // finally, so the broadcast is released even when sync throws.
                val pending = goAsync()
                Thread {
                    try { MedCore.sync(context) } finally { pending.finish() }
                }.start()
            }
        } catch (_: Exception) {}

        val prefs = context.getSharedPreferences("antigravity_boot", Context.MODE_PRIVATE)
        // Defaults to false, so a device that never recorded a running state gets neither the
        // service nor the reminder.
        val wasRunning = prefs.getBoolean("was_running", false)
        if (!wasRunning) return

        // 1) Bring the foreground service straight back up.
        try {
            val serviceIntent = Intent(context, KeepAliveService::class.java)
                .putExtra("boot", true)
            context.startForegroundService(serviceIntent)
        } catch (_: Exception) {
            // Starting a foreground service can fail here - swallow it rather than
            // crash; the reminder below is still posted.
        }

        // 2) Post a notification they can tap to bring the app back intentionally.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val chan = NotificationChannel(
                CHANNEL_ID, "Obnovení ochrany",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Připomene, že po restartu telefonu je potřeba aplikaci otevřít."
            }
            // Runs on every boot; creating a channel that already exists does not reset its
            // importance.
            nm.createNotificationChannel(chan)

            val launch = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, 1, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle("Klepněte pro obnovení ochrany")
                .setContentText("Telefon se restartoval. Otevřením aplikace se znovu zapne hlídání pádů a SOS.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            nm.notify(NOTIF_ID, notif)
        } catch (_: Exception) {
            // Ignore - a failed reminder must not break the receiver.
        }
    }

    companion object {
        const val CHANNEL_ID = "antigravity_restore"
        /**
         * Fixed id, so the reminder from a later boot replaces the earlier one instead of
         * stacking.
         */
        const val NOTIF_ID = 4712
    }
}
