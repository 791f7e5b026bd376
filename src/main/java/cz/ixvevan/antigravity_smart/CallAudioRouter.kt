/*
 * Keeps call audio on the built-in speaker for a bounded time by polling. startSpeakerLoop cancels
 * any earlier loop, runs the first check at once on the caller's thread, then reposts itself on
 * the main-looper handler every intervalMs until the cycles run out or stopSpeakerLoop clears the
 * shared active flag. Each check reroutes only when isOnSpeaker reports that audio has left the
 * speaker.
 */
package cz.ixvevan.antigravity_smart

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Hands-free hovory – po dobu hlídací smyčky drží audio hovoru na vestavěném reproduktoru.
 */
object CallAudioRouter {
    private const val TAG = "CallAudioRouter"

    /**
     * Spusť hlídací smyčku. Volá se při začátku hovoru.
     */
    fun startSpeakerLoop(context: Context, cycles: Int = 50, intervalMs: Long = 400) {
        // The old loop is stopped without resetting audio, so a restart during a call does not
        // drop the speaker route in between.
        stopSpeakerLoop(context, resetToNormal = false)

        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        active = true
        var remaining = cycles   // výchozí hodnoty: 50 cyklů × 400 ms = 20 s
        var applied = 0

        val r = object : Runnable {
            override fun run() {
                if (!active) return
                try {
                    // pokud audio z reproduktoru odešlo, vrať ho tam
                    if (!isOnSpeaker(am)) {
                        routeToSpeaker(am)
                        applied++
                        Log.d(TAG, "Speaker routed (attempt $applied, mode=${am.mode})")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Speaker routing error: ${e.message}")
                }

                // remaining counts every check, including the immediate one: cycles = 3 gives
                // checks at about 0, 400 and 800 ms, and a cycles value of 0 or less still gives
                // the single immediate check.
                remaining--
                if (remaining > 0 && active) {
                    handler.postDelayed(this, intervalMs)
                } else {
                    loop = null
                }
            }
        }
        loop = r
        r.run()
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Přepni na reproduktor – na Androidu 12+ přes setCommunicationDevice, jinak přes setSpeakerphoneOn.
     */
    private fun routeToSpeaker(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = am.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            // Falls through to the speakerphone flag when no built-in speaker is listed or the
            // device switch is refused.
            if (device != null && am.setCommunicationDevice(device)) return
        }

        am.isSpeakerphoneOn = true
    }

    /**
     * Je audio hovoru aktuálně na vestavěném reproduktoru?
     */
    private fun isOnSpeaker(am: AudioManager): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // A null communication device counts as not on speaker, so the loop routes again.
        am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    } else {
        am.isSpeakerphoneOn
    }

    private var loop: Runnable? = null

    private var active = false

    /** Zastav hlídací smyčku a volitelně vrať audio do normálu. */
    fun stopSpeakerLoop(context: Context, resetToNormal: Boolean = true) {
        active = false
        loop?.let { handler.removeCallbacks(it) }
        loop = null

        try {
            if (resetToNormal) {
                val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    // Vyčisti vynucené komunikační zařízení
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice()
                    }
                    am.isSpeakerphoneOn = false
                    // Only communication mode is set back to normal; any other mode is left as it
                    // is.
                    if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
                        am.mode = AudioManager.MODE_NORMAL
                    }
                    Log.d(TAG, "Speaker routing cleared")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Audio reset error: ${e.message}")
        }
    }
}
