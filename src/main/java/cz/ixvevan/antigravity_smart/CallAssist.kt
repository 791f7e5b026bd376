/*
 * Keeps the incoming-call assist state in one process-wide object and drives it from two sides.
 * Flutter calls come in through the method channel set up by register. Phone-state changes come in
 * through onPhoneState: on RINGING it lowers the ring volume, posts a silent call notification,
 * may start an auto-answer countdown and tells Dart "ringing". On OFFHOOK or IDLE, finish undoes
 * those steps, the speakerphone is started or stopped through CallAudioRouter, and Dart gets
 * "ended". The settings written by "configure" are read on each ringing event, and notification
 * buttons reach CallAssistActionReceiver as explicit broadcasts.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Smart call assist: shows incoming-call info, auto-answers after a configurable
 * delay, lowers the ring volume while ringing, and enables the speakerphone
 * once the call is picked up.
 *
 * Answering uses the ANSWER_PHONE_CALLS permission + TelecomManager. Rejecting
 * needs the same permission (API 28+).
 *
 * Bridge "cz.ixvevan.antigravity_smart/callassist":
 *  calls (native -> Dart): ringing {name,number,autoSec}, ended {state}
 *  (Dart -> native): answer / reject / configure{...} / info / restoreRing /
 *                    permissions
 */
object CallAssist {

    private const val CHANNEL = "cz.ixvevan.antigravity_smart/callassist"
    private const val PREFS = "antigravity_callassist"
    private const val TAG = "CallAssist"
    private const val NOTIF_CHANNEL = "call_assist"
    private const val NOTIF_ID = 7101

    /**
     * Main-thread handler used for the auto-answer delay and for every invokeMethod back to Dart,
     * since Flutter channel calls are made on the platform main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null until register runs; the channel?.invokeMethod calls silently drop events raised
     * before that.
     */
    private var channel: MethodChannel? = null
    private var appCtx: Context? = null

    // current call state
    private var lastNumber: String? = null
    /**
     * Kept across repeated RINGING broadcasts of one call and cleared, together with lastNumber,
     * only on IDLE.
     */
    private var lastName: String? = null
    /**
     * True only between a handled RINGING and the next OFFHOOK or IDLE; the auto-answer runnable
     * rechecks it, and it decides whether "ended" is sent to Dart.
     */
    private var ringing = false
    private var answeredByUs = false
    /**
     * Held so finish can remove a countdown that has not fired yet.
     */
    private var autoTask: Runnable? = null
    /**
     * -1 means there is nothing to restore; it holds a real level only after lowerRing actually
     * lowered the stream.
     */
    private var savedRingVolume: Int = -1
    /**
     * Snapshot of the "speaker" setting taken when ringing starts, so answer knows whether to
     * route audio.
     */
    private var wantSpeaker = false

    // pending speakerphone task, if any
    private var speakerTask: Runnable? = null

    var speakerHook: (() -> Unit)? = null

    fun register(messenger: BinaryMessenger, ctx: Context) {
        appCtx = ctx.applicationContext
        channel = MethodChannel(messenger, CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "configure" -> {
                            // Missing arguments fall back to the defaults written here, which
                            // match the defaults read in onPhoneState.
                            val p = prefs(ctx).edit()
                            p.putBoolean("enabled", call.argument<Boolean>("enabled") ?: false)
                            // autoSec is clamped to 0..120, so 300 is stored as 120 and -5 as 0,
                            // which disables auto-answer.
                            p.putInt("autoSec", (call.argument<Int>("autoSec") ?: 0).coerceIn(0, 120))
                            p.putBoolean("speaker", call.argument<Boolean>("speaker") ?: true)
                            p.putBoolean("lowerRing", call.argument<Boolean>("lowerRing") ?: true)
                            p.putBoolean("onlyKnown", call.argument<Boolean>("onlyKnown") ?: false)
                            p.apply()
                            // keep the shared receivers' enable-state in sync
                            BackgroundPolicy.refreshReceivers(ctx)
                            result.success(true)
                        }
                        "answer" -> result.success(answer(ctx))
                        "reject" -> result.success(reject(ctx))
                        "restoreRing" -> { restoreRing(ctx); result.success(true) }
                        "info" -> result.success(mapOf(
                            "number" to lastNumber,
                            "name" to lastName,
                            "ringing" to ringing
                        ))
                        "permissions" -> result.success(permissions(ctx))
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "${call.method}: ${e.message}")
                    // Any exception in a handler reaches Dart as a "callassist" error carrying the
                    // message, instead of leaving the call unanswered.
                    result.error("callassist", e.message, null)
                }
            }
        }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

    private fun has(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Notifications count as granted below API 33, where POST_NOTIFICATIONS is not a runtime
     * permission.
     */
    private fun permissions(ctx: Context): Map<String, Boolean> = mapOf(
        "answer" to has(ctx, Manifest.permission.ANSWER_PHONE_CALLS),
        "phoneState" to has(ctx, Manifest.permission.READ_PHONE_STATE),
        "callLog" to has(ctx, Manifest.permission.READ_CALL_LOG),
        "contacts" to has(ctx, Manifest.permission.READ_CONTACTS),
        "notifications" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(ctx, Manifest.permission.POST_NOTIFICATIONS))
    )

    /**
     * Contact name lookup, only when READ_CONTACTS was granted.
     * Returns null for a blank number, a missing permission, no match or an error.
     */
    private fun contactName(ctx: Context, number: String?): String? {
        if (number.isNullOrBlank()) return null
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) return null
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            // Only the first matching row is used, so a number saved under several contacts shows
            // one of their names.
            ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * state is one of TelephonyManager's EXTRA_STATE_* strings; any other value, including null,
     * is ignored.
     */
    fun onPhoneState(ctx: Context, state: String?, number: String?) {
        val app = ctx.applicationContext
        val p = prefs(app)
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                if (!p.getBoolean("enabled", false)) return
                // A RINGING broadcast without a number keeps the number from an earlier broadcast
                // of the same call.
                if (number != null) lastNumber = number
                val name = contactName(app, lastNumber)
                if (name != null) lastName = name
                // A re-fire while already ringing only refreshes the notification,
                // and only when it resolved a contact name.
                if (ringing) {
                    if (name != null) showNotification(app, name, lastNumber)
                    return
                }
                // With "only known contacts" enabled, a known number that is not a
                // contact is left to ring normally.
                if (p.getBoolean("onlyKnown", false) && lastName == null &&
                    has(app, Manifest.permission.READ_CONTACTS) && lastNumber != null
                ) return
                // Set only after the filters above pass, so a rejected call leaves no countdown,
                // notification or lowered volume behind.
                ringing = true
                wantSpeaker = p.getBoolean("speaker", true)

                // lower the ring volume so it isn't blaring
                if (p.getBoolean("lowerRing", true)) lowerRing(app)

                showNotification(app, lastName, lastNumber)
                // auto-answer countdown (0 = notify only, never answer for the user)
                val sec = p.getInt("autoSec", 0)
                // For autoSec 15 the runnable fires after 15000 ms and answers only if the call is
                // still ringing, so a call picked up by hand or hung up earlier is left alone.
                if (sec > 0) {
                    val run = Runnable { if (ringing) answer(app) }
                    autoTask = run
                    main.postDelayed(run, sec * 1000L)
                }
                main.post {
                    channel?.invokeMethod("ringing", mapOf("name" to lastName,
                        "number" to lastNumber, "autoSec" to sec))
                }
            }
            // A call picked up or ended by any means, not only by this assist, arrives here.
            TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE -> {
                // picked up - enable the speaker if wanted
                if (state == TelephonyManager.EXTRA_STATE_OFFHOOK &&
                    (wantSpeaker || p.getBoolean("speaker", true)))
                    startSpeaker(app)
                if (state == TelephonyManager.EXTRA_STATE_IDLE) {
                    stopSpeaker(app)
                    answeredByUs = false
                }
                // Read before finish clears it, so "ended" is sent only for calls that went
                // through the ringing branch; an outgoing call's OFFHOOK sends nothing.
                val was = ringing
                // finish runs on OFFHOOK as well, so the card and the lowered volume go away as
                // soon as the call is answered.
                finish(app)                 // cancels notification + restores ring + clears countdown
                if (was) {
                    main.post {
                        channel?.invokeMethod("ended", mapOf("state" to state))
                    }
                }
                if (state == TelephonyManager.EXTRA_STATE_IDLE) {
                    // Clearing on IDLE only means a RINGING without a number after OFFHOOK would
                    // still see the same call's number.
                    lastNumber = null; lastName = null
                }
            }
        }
    }

    /** Enable the speakerphone through CallAudioRouter's repeating loop. */
    private fun startSpeaker(c: Context) {
        CallAudioRouter.startSpeakerLoop(c)
    }

    private fun stopSpeakerTask() {
        speakerTask?.let { main.removeCallbacks(it) }
        speakerTask = null
    }

    private fun stopSpeaker(c: Context) {
        CallAudioRouter.stopSpeakerLoop(c, true)
    }

    /**
     * Order matters: ringing is cleared first so an auto-answer runnable already queued does
     * nothing, and then the pending countdown is removed.
     */
    private fun finish(c: Context) {
        ringing = false
        autoTask?.let { main.removeCallbacks(it) }; autoTask = null
        try {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        } catch (_: Exception) {}
        restoreRing(c)
    }

    /** Lower the ringer volume to 1 (not silence), remembering the previous level */
    private fun lowerRing(c: Context) {
        try {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val cur = am.getStreamVolume(AudioManager.STREAM_RING)
            // Only a level above 1 is saved and lowered; at 7 the stream goes to 1 and 7 is saved,
            // while at 0 or 1 nothing changes and savedRingVolume stays -1.
            if (cur > 1) {
                savedRingVolume = cur
                am.setStreamVolume(AudioManager.STREAM_RING, 1, 0)
            }
        } catch (e: Exception) { Log.w(TAG, "lowerRing: ${e.message}") }
    }

    /** Restore the user's original ring volume */
    fun restoreRing(c: Context) {
        try {
            // Resetting to -1 afterwards makes a second call, from finish and from Dart's
            // "restoreRing", a no-op instead of overwriting a level the user changed since.
            if (savedRingVolume > 0) {
                val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0)
            }
        } catch (e: Exception) { Log.w(TAG, "restoreRing: ${e.message}") }
        // Reset even when setStreamVolume threw, so a failed restore is not retried later.
        savedRingVolume = -1
    }

    fun answer(c: Context): Boolean {
        try {
            // Without ANSWER_PHONE_CALLS it returns false before touching any state.
            if (!has(c, Manifest.permission.ANSWER_PHONE_CALLS)) return false
            answeredByUs = true
            // Set the speaker route the moment we answer.
            if (wantSpeaker) startSpeaker(c)
            val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            tm.acceptRingingCall() // needs ANSWER_PHONE_CALLS
            return true
        } catch (e: Exception) { Log.w(TAG, "answer: ${e.message}"); return false }
    }

    fun reject(c: Context): Boolean {
        try {
            if (!has(c, Manifest.permission.ANSWER_PHONE_CALLS)) return false
            // Below API 28 no attempt is made and the result is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("DEPRECATION")
                return tm.endCall() // API 28+
            }
            return false
        } catch (e: Exception) { Log.w(TAG, "reject: ${e.message}"); return false }
    }

    private fun showNotification(c: Context, name: String?, number: String?) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once; its sound and vibration are turned off so the card adds
            // no alert of its own on top of the ringtone.
            if (nm.getNotificationChannel(NOTIF_CHANNEL) == null) {
                val ch = NotificationChannel(NOTIF_CHANNEL, "Zvedání hovorů",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null); enableVibration(false)
                }
                nm.createNotificationChannel(ch)
            }
            // Title fallback order: contact name, then raw number, then a fixed "unknown number"
            // text.
            val who = name ?: number ?: "neznámé číslo"
            // tap the card => open the app on the call screen
            val launch = c.packageManager.getLaunchIntentForPackage(c.packageName)
                ?.putExtra("launch_action", "incoming_call")
            // Request code 0 for the content intent and 1 and 2 for the buttons keep the three
            // PendingIntents from replacing one another.
            val contentPi = PendingIntent.getActivity(c, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // explicit broadcast to the app's own action receiver
            fun pi(action: String, code: Int): PendingIntent {
                val intent = Intent(c, CallAssistActionReceiver::class.java).setAction(action)
                return PendingIntent.getBroadcast(c, code, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val notif: Notification = NotificationCompat.Builder(c, NOTIF_CHANNEL)
                .setSmallIcon(c.applicationInfo.icon)
                .setContentTitle("Volá $who")
                .setContentText("Zvednout hovor?")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(contentPi)
                // fullScreenIntent => incoming-call alert that can surface over the lock screen
                .setFullScreenIntent(contentPi, true)
                .addAction(0, "ZVEDNOUT", pi(ACTION_ANSWER, 1))
                .addAction(0, "ODMÍTNOUT", pi(ACTION_REJECT, 2))
                .build()
            // The fixed NOTIF_ID makes a refresh replace the card, and setOnlyAlertOnce keeps that
            // replacement from alerting again.
            nm.notify(NOTIF_ID, notif)
        } catch (e: Exception) { Log.w(TAG, "notifikace: ${e.message}") }
    }

    /**
     * Action strings that CallAssistActionReceiver gets from the notification buttons.
     */
    const val ACTION_ANSWER = "cz.ixvevan.antigravity_smart.CALL_ANSWER"
    const val ACTION_REJECT = "cz.ixvevan.antigravity_smart.CALL_REJECT"

    /**
     * Public entry that runs the same cleanup as a finished call: countdown cancelled, card
     * removed, ring volume restored.
     */
    fun dismiss(c: Context) = finish(c)
}
