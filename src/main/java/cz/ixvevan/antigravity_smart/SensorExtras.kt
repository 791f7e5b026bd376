/*
 * Turns optional phone inputs (screen, headset, Bluetooth, Wi-Fi, calls, step detector,
 * magnetometer, accelerometer, headset media key, location and microphone level) into named events
 * passed to the emit callback. configure starts or stops each input from a flag map and reports
 * what really runs, judged by each input's handle field or flag rather than by the request. Each
 * start returns early when already running or when a permission or sensor is missing, and each
 * stop clears its field so a later start can register again. The step timer, click counting and
 * media session callback run on a main-looper handler, while sound is measured on its own daemon
 * thread.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Volitelné doplňkové senzory. Každý senzor posílá událost přes předaný [emit];
 * [configure] vrátí aktuální stav (které listenery doopravdy běží — některé bez
 * oprávnění/HW nenaběhnou).
 */
class SensorExtras(private val ctx: Context, private val emit: (String, Any?) -> Unit) {
    private val tag = "SensorExtras"
    /**
     * Runs the stillness timer, the click resolver and the media session callback, so all three
     * touch their counters on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // screen
    private var screenReceiver: BroadcastReceiver? = null
    // headset
    private var headsetReceiver: BroadcastReceiver? = null
    // bluetooth
    private var btReceiver: BroadcastReceiver? = null
    // network
    private var connectivity: ConnectivityManager? = null
    /**
     * Non-null means Wi-Fi tracking is registered; configure reports this as the wifi state.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Registration time; the network callback drops events during the first 3 s after it.
     */
    private var wifiStartedAt = 0L
    // call
    private var callCallback: Any? = null
    private var callLegacy: PhoneStateListener? = null
    /**
     * Set only after a listener registered without throwing, so configure reports a real listener.
     */
    private var callListenerActive = false
    /**
     * Last state seen; repeats are dropped and it tells an answered incoming call from an outgoing
     * one.
     */
    private var lastCallState = TelephonyManager.CALL_STATE_IDLE
    // steps / activity
    private var stepListener: SensorEventListener? = null
    /**
     * True between the first detected step and the stillness timeout.
     */
    private var walking = false
    /**
     * Fires 30 s after the last step, and emits only if walking was set, so a timer left over
     * after stopSteps stays silent.
     */
    private val stillRunnable = Runnable {
        if (walking) {
            walking = false
            emit("activity:still", "still")
        }
    }
    // magnet
    private var magnetListener: SensorEventListener? = null
    // fall: surová data akcelerometru ("fall_sample")
    private var fallListener: SensorEventListener? = null
    // button — MediaSession zachytí mediální klávesu sluchátek (viz [isMainButton])
    // a spotřebuje ji (onMediaButtonEvent = true), takže Android na ni nespustí
    // žádné systémové play/pause akce.
    private var mediaSession: MediaSession? = null
    /**
     * Key-up events counted inside the current 400 ms window; the resolver reads it and sets it
     * back to 0.
     */
    private var buttonClicks = 0
    /**
     * Two releases 300 ms apart leave the count at 2, so button:double fires 400 ms after the
     * second one; a count of 0 emits nothing.
     */
    private val resolveClicksRunnable = Runnable {
        val clicks = buttonClicks; buttonClicks = 0
        when {
            clicks == 1 -> emit("button:single", "button")
            clicks == 2 -> emit("button:double", "button")
            clicks >= 3 -> emit("button:triple", "button")
        }
    }
    // sound — hladina zvuku v dB
    @Volatile
    private var soundRunning = false
    /**
     * The current worker thread; an older thread exits once this no longer points to it.
     */
    private var soundThread: Thread? = null
    // location
    private var locationManager: LocationManager? = null
    /**
     * Non-null means location updates are requested; configure reports this as the location state.
     */
    private var locationListener: LocationListener? = null

    /**
     * Permission checked at call time, so a grant made later takes effect on the next configure.
     */
    private fun granted(perm: String) = ContextCompat.checkSelfPermission(ctx, perm) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * A missing key or false both count as off, so a partial map stops every input it leaves out.
     */
    private fun isOn(map: Map<String, Boolean>, key: String) = map[key] == true

    /** Sjednotí běžící senzory s mapou [o] a vrátí, které reálně běží. */
    fun configure(o: Map<String, Boolean>): Map<String, Boolean> {
        if (isOn(o, "location")) startLocation() else stopLocation()
        if (isOn(o, "sound")) startSound() else stopSound()
        if (isOn(o, "wifi")) startWifi() else stopWifi()
        if (isOn(o, "screen")) startScreen() else stopScreen()
        if (isOn(o, "headset")) startHeadset() else stopHeadset()
        if (isOn(o, "bluetooth")) startBluetooth() else stopBluetooth()
        if (isOn(o, "call")) startCall() else stopCall()
        if (isOn(o, "steps")) startSteps() else stopSteps()
        if (isOn(o, "magnet")) startMagnet() else stopMagnet()
        if (isOn(o, "fall")) startFall() else stopFall()
        if (isOn(o, "button")) startButton() else stopButton()
        // Built from handle fields after the calls, so an input that returned early for lack of
        // permission or hardware reports false.
        return mapOf(
            "location" to (locationListener != null),
            "sound" to soundRunning,
            "wifi" to (networkCallback != null),
            "screen" to (screenReceiver != null),
            "headset" to (headsetReceiver != null),
            "bluetooth" to (btReceiver != null),
            "call" to callListenerActive,
            "steps" to (stepListener != null),
            "magnet" to (magnetListener != null),
            "fall" to (fallListener != null),
            "button" to (mediaSession != null),
        )
    }

    /**
     * Same teardown as configure with every flag off; safe to call when nothing runs, since each
     * stop handles null fields.
     */
    fun stop() {
        stopLocation(); stopSound(); stopWifi()
        stopScreen(); stopHeadset(); stopBluetooth()
        stopCall(); stopSteps(); stopMagnet()
        stopFall(); stopButton()
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Not exported, so only system broadcasts and this app reach the receivers.
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun unregister(receiver: BroadcastReceiver?) {
        if (receiver != null) {
            // Errors are swallowed, for example when the receiver was never registered.
            try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }

    // --- screen ---

    private fun startScreen() {
        // Already registered; a second registration would double every event.
        if (screenReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON -> emit("screen:on", "screen")
                    Intent.ACTION_SCREEN_OFF -> emit("screen:off", "screen")
                    // Sent after the user gets past the lock screen, so it can follow screen:on.
                    Intent.ACTION_USER_PRESENT -> emit("screen:unlocked", "screen")
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        register(r, filter)
        screenReceiver = r
    }

    private fun stopScreen() { unregister(screenReceiver); screenReceiver = null }

    // --- headset ---

    private fun startHeadset() {
        if (headsetReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                // The headset broadcast is sticky and is delivered right at registration; skipping
                // that first copy avoids a false plug event on start.
                if (intent?.action == Intent.ACTION_HEADSET_PLUG && !isInitialStickyBroadcast) {
                    emit(
                        if (intent.getIntExtra("state", 0) == 1) "headset:connected"
                        else "headset:disconnected",
                        "headset",
                    )
                }
            }
        }
        register(r, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        headsetReceiver = r
    }

    private fun stopHeadset() { unregister(headsetReceiver); headsetReceiver = null }

    // --- bluetooth ---

    private fun startBluetooth() {
        if (btReceiver != null) return
        // On Android 12 and later, missing BLUETOOTH_CONNECT leaves btReceiver null, so configure
        // reports bluetooth off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !granted(Manifest.permission.BLUETOOTH_CONNECT)
        ) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                // Generická ACL událost pro všechna BT zařízení, bez filtru podle profilu.
                when (intent?.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> emit("bluetooth:connected", "bluetooth")
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> emit("bluetooth:disconnected", "bluetooth")
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        register(r, filter)
        btReceiver = r
    }

    private fun stopBluetooth() { unregister(btReceiver); btReceiver = null }

    // --- call ---

    private fun handleCallState(state: Int) {
        // Dropping repeated states keeps each event firing once per real change.
        if (state == lastCallState) return
        val prev = lastCallState
        lastCallState = state
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> emit("call:ringing", "call")
            // OFFHOOK after RINGING is an answered incoming call; OFFHOOK from IDLE, an outgoing
            // call, emits nothing. A missed call gives ringing then ended.
            TelephonyManager.CALL_STATE_OFFHOOK ->
                if (prev == TelephonyManager.CALL_STATE_RINGING) emit("call:answered", "call")
            TelephonyManager.CALL_STATE_IDLE -> emit("call:ended", "call")
        }
    }

    private fun startCall() {
        // Without READ_PHONE_STATE nothing registers and callListenerActive stays false.
        if (callListenerActive || !granted(Manifest.permission.READ_PHONE_STATE)) return
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = handleCallState(state)
                }
                // Main executor, so callbacks share the thread of the handler-driven code.
                tm.registerTelephonyCallback(ContextCompat.getMainExecutor(ctx), cb)
                callCallback = cb
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                        handleCallState(state)
                }
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                callLegacy = listener
            }
            // Resets the state left from an earlier session, so the first real change is compared
            // against idle.
            lastCallState = TelephonyManager.CALL_STATE_IDLE
            callListenerActive = true
        } catch (e: Exception) {
            // On failure callListenerActive stays false and configure reports call off.
            Log.e(tag, "startCall: ${e.message}")
        }
    }

    private fun stopCall() {
        // Runs even if start failed; null fields turn the unregister calls into no-ops.
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (callCallback as? TelephonyCallback)?.let { tm.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                callLegacy?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
            }
        } catch (_: Exception) {}
        callCallback = null
        callLegacy = null
        // Cleared last, so a later startCall registers again.
        callListenerActive = false
    }

    // --- steps (druh aktivity) ---

    private fun sm(): SensorManager =
        sensorManager ?: (ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager).also { sensorManager = it }
    /**
     * Filled lazily by sm() and reused by steps, magnet and fall.
     */
    private var sensorManager: SensorManager? = null

    private fun startSteps() {
        if (stepListener != null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !granted(Manifest.permission.ACTIVITY_RECOGNITION)
        ) return
        // No step detector on the device leaves stepListener null and steps reported off.
        val sensor = sm().getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) ?: return
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                // Only the first step after stillness emits walking.
                if (!walking) {
                    walking = true
                    emit("activity:walking", "walking")
                }
                handler.removeCallbacks(stillRunnable)
                // Each step pushes the timer out again; steps at 0 s and 20 s give activity:still
                // at 50 s.
                handler.postDelayed(stillRunnable, 30_000L) // 30 s bez kroku = klid
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm().registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        stepListener = listener
    }

    private fun stopSteps() {
        stepListener?.let { sm().unregisterListener(it) }
        stepListener = null
        handler.removeCallbacks(stillRunnable)
        // Reset without emitting still, so a restart begins from a clean still state.
        walking = false
    }

    // --- magnet ---

    private fun startMagnet() {
        if (magnetListener != null) return
        val sensor = sm().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ?: return
        val listener = object : SensorEventListener {
            // Kalibrace výchozí hodnoty zemského pole, detekce skoku |B| nad prahem
            // nebo pomalá EMA, hystereze při úniku.
            private var baseline = -1.0
            // True between magnet:detected and magnet:cleared; selects entry or exit rules below.
            private var magnetActive = false
            // Consecutive-sample counter shared by both phases: 2 hits to enter, 3 to leave, reset
            // on each switch.
            private var hits = 0
            override fun onSensorChanged(event: SensorEvent?) {
                val v = event?.values ?: return
                // Field magnitude in µT from the three axes.
                val mag = sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble())
                // The -1 sentinel makes the first sample the baseline without testing it.
                if (baseline < 0) { baseline = mag; return } // kalibrační vzorek
                val jump = kotlin.math.abs(mag - baseline)
                if (!magnetActive) {
                    // Baseline 45 µT and reading 120 µT give a jump of 75, a hit; a second such
                    // sample in a row emits detected with 120.
                    if (jump > 60) {
                        // Skok nad 60 µT musí trvat dva vzorky za sebou.
                        hits++
                        if (hits >= 2) {
                            magnetActive = true
                            hits = 0
                            emit("magnet:detected", mapOf("ut" to mag))
                        }
                    } else {
                        // Any quiet sample breaks the streak. The baseline moves 2% toward it, 45
                        // and 50 giving 45.1, and stays fixed while a magnet is present.
                        hits = 0
                        // sebírání: pomalá EMA
                        baseline = baseline * 0.98 + mag * 0.02
                    }
                } else {
                    // únik: pole se vrátilo k pozadí po třech snímcích za sebou
                    if (jump < 20) {
                        // Only a jump under 20 counts; samples between 20 and 60 keep the state
                        // and reset the streak, so the state does not flicker near one threshold.
                        hits++
                        if (hits >= 3) { magnetActive = false; hits = 0; emit("magnet:cleared", "magnet") }
                    } else hits = 0
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Runs at the normal rate, so the 2- and 3-sample streaks span that many sensor periods.
        sm().registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        magnetListener = listener
    }

    private fun stopMagnet() {
        magnetListener?.let { sm().unregisterListener(it) }
        magnetListener = null
    }

    // --- button (tři kliknutí → button:triple) ---

    private fun handleButtonKey(ev: KeyEvent) {
        // Counting only key-up makes one press-and-release one click.
        if (ev.action != KeyEvent.ACTION_UP) return
        buttonClicks++
        handler.removeCallbacks(resolveClicksRunnable)
        // Each click restarts the 400 ms window; three presses each under 400 ms apart give
        // triple, and four or more also give triple.
        handler.postDelayed(resolveClicksRunnable, 400L)
    }

    private fun startButton() {
        if (mediaSession != null) return
        try {
            // Creation errors are caught below, leaving mediaSession null and button reported off.
            val session = MediaSession(ctx, "AntiGravityButton")
            session.setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    // Android 13 and later use the typed getter; older versions fall back to the
                    // untyped one.
                    val ev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    else
                        @Suppress("DEPRECATION")
                        mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Missing events and other keys go to the default handling, which is not
                    // consumed here.
                    if (ev == null || !isMainButton(ev.keyCode)) return super.onMediaButtonEvent(mediaButtonIntent)
                    handleButtonKey(ev)
                    return true // odchyceno tady — nepropustit, Android by jinak spustil play/pause
                }
            }, handler)
            // Declares a playing state with play/pause actions; the platform uses state and
            // actions when picking the active session for media keys.
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                    .build()
            )
            // The session receives media keys only while active.
            session.isActive = true
            mediaSession = session
        } catch (e: Exception) {
            Log.e(tag, "startButton: ${e.message}")
        }
    }

    private fun stopButton() {
        // Cancels a pending resolution, so clicks in progress emit nothing.
        handler.removeCallbacks(resolveClicksRunnable)
        try {
            mediaSession?.isActive = false
            mediaSession?.release()
        } catch (_: Exception) {}
        // Cleared even if release throws, so a later start builds a new session.
        mediaSession = null
    }

    // --- fall (průběh |g|) ---

    private fun startFall() {
        if (fallListener != null) return
        // No accelerometer leaves fallListener null and fall reported off.
        val sensor = sm().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                val v = event?.values ?: return
                // Každý vzorek s časem, velikostí |a| a složkami.
                emit(
                    "fall_sample", mapOf(
                        "t" to System.currentTimeMillis(),
                        "m" to sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()),
                        "x" to v[0].toDouble(),
                        "y" to v[1].toDouble(),
                        "z" to v[2].toDouble(),
                    )
                )
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // The game rate is faster than the other sensors here, and every sample is emitted, so
        // this input sends the most events.
        sm().registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        fallListener = listener
    }

    private fun stopFall() {
        fallListener?.let { sm().unregisterListener(it) }
        fallListener = null
    }

    // --- location / GPS ---

    private fun startLocation() {
        if (locationListener != null) return
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough; without both, location stays off.
        if (!fine && !coarse) return
        try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listener = LocationListener { loc -> emitFix(loc) }
            // Both fields are set before any request so stopLocation can remove updates if a later
            // step throws.
            locationManager = lm
            locationListener = listener
            var anyUpdates = false
            // network: první známý fix se pošle hned.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // At most one update per 60 s and only after 25 m of movement.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60_000L, 25f, listener, Looper.getMainLooper())
                anyUpdates = true
                // The last known fix may be old; its own time goes out in ts.
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { emitFix(it) }
            }
            // passive = fixy, které získá někdo jiný (mapy v telefonu) — běží zadarmo.
            if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                // Same limits as the network provider; both feed one listener, so fixes from
                // either arrive as the same event.
                lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60_000L, 25f, listener, Looper.getMainLooper())
                anyUpdates = true
            }
            // Žádný poskytovatel neběží → listener uvolnit, ať configure hlásí skutečný stav.
            if (!anyUpdates) stopLocation()
        } catch (e: Exception) {
            // Any failure, such as revoked permission, tears down through stopLocation so
            // configure reports off.
            Log.e(tag, "startLocation: ${e.message}")
            stopLocation()
        }
    }

    /**
     * acc is the reported accuracy in metres; ts is the fix time in milliseconds, not the emit
     * time.
     */
    private fun emitFix(loc: Location) = emit(
        "location_fix",
        mapOf("lat" to loc.latitude, "lon" to loc.longitude, "acc" to loc.accuracy.toDouble(), "ts" to loc.time)
    )

    private fun stopLocation() {
        try {
            // Errors are swallowed so the fields below are always cleared.
            locationListener?.let { locationManager?.removeUpdates(it) }
        } catch (_: Exception) {}
        locationListener = null
        locationManager = null
    }

    // --- sound / sound_level ---

    private fun startSound() {
        // Guards against a second thread while one runs.
        if (soundRunning) return
        if (!granted(Manifest.permission.RECORD_AUDIO)) return
        // Set before the thread starts, so a quick second configure sees it running.
        soundRunning = true
        soundThread = Thread {
            try {
                // 8 kHz mono 16-bit.
                val rate = 8000
                val rec = try {
                    // The buffer is at least 8000 bytes, 4000 samples or 0.5 s, even when the
                    // platform minimum is smaller.
                    val buf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    AudioRecord(
                        MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, max(buf, rate)
                    )
                } catch (e: Exception) {
                    // Returning from the thread still runs the outer finally, which clears the
                    // flag.
                    Log.e(tag, "sound: ${e.message}"); return@Thread
                }
                try {
                    // A recorder that failed to initialise ends the thread before recording
                    // starts.
                    if (rec.state != AudioRecord.STATE_INITIALIZED) {
                        Log.e(tag, "AudioRecord se nepodařilo inicializovat"); return@Thread
                    }
                    rec.startRecording()
                    // 4000 samples, half a second at 8 kHz.
                    val shorts = ShortArray(rate / 2) // ~0,5 s
                    // The identity check makes a stopped or replaced thread exit after its current
                    // read.
                    while (soundRunning && soundThread === Thread.currentThread()) {
                        // dBFS z RMS přes dva chunky (~1 s).
                        var sum = 0.0; var n = 0; var chunks = 0
                        // Two chunks make about 1 s; a read returning 0 or an error code waits 200
                        // ms and retries.
                        while (soundRunning && soundThread === Thread.currentThread() && chunks < 2) {
                            val r = rec.read(shorts, 0, shorts.size)
                            if (r > 0) { for (i in 0 until r) { sum += shorts[i].toDouble()*shorts[i] }; n += r; chunks++ }
                            else Thread.sleep(200)
                        }
                        // Fewer than two chunks only when stop was requested mid-window; the
                        // partial window is dropped.
                        if (chunks < 2) break
                        val rms = sqrt(sum / max(n,1))
                        // Level against full scale 32768: RMS 3277 gives about -20 dB and full
                        // scale gives 0; RMS under 1 is pinned to -90 to avoid log of zero.
                        val db = if (rms < 1.0) -90.0 else 20.0 * log10(rms / 32768.0)
                        emit("sound_level", mapOf("db" to db))
                    }
                } catch (e: Exception) {
                    Log.e(tag, "sound: ${e.message}")
                } finally {
                    // Stop and release run on every exit after construction, each guarded
                    // separately so one failure does not skip the other.
                    try { rec.stop() } catch (_: Exception) {}
                    try { rec.release() } catch (_: Exception) {}
                }
            } finally {
                // Every exit path of the current thread clears the flag, whether it stopped, failed
                // to initialise or threw. configure then reports sound as off, and startSound can
                // start a new thread. A thread that a newer one replaced leaves the flag to it.
                if (soundThread === Thread.currentThread()) soundRunning = false // po skončení vlákna spadne příznak
            }
        }.apply { isDaemon = true; soundThread = this; start() }
    }

    /**
     * Clearing soundThread makes the worker's identity check fail; it stops after its current read
     * and releases the recorder itself. A start right after this launches a new thread, and the
     * old one leaves the flag alone.
     */
    private fun stopSound() {
        soundRunning = false
        soundThread = null
    }

    // --- wifi ---

    private fun startWifi() {
        // Already registered; a second callback would double events.
        if (networkCallback != null) return
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Events within 3 s of registration are dropped: a network reported at 1.2 s is
                // ignored, one at 5 s emits connected. A real change inside that window is lost
                // too.
                override fun onAvailable(network: Network) {
                    // Callback hned po registraci ohlásí už připojenou síť — první 3 s
                    // se události ignorují, aby se to nehlásilo jako nové připojení.
                    if (System.currentTimeMillis() - wifiStartedAt > 3000) {
                        emit("wifi:connected", "wifi")
                    }
                }
                // Same 3 s window as onAvailable, so a drop right after start is not reported.
                override fun onLost(network: Network) {
                    if (System.currentTimeMillis() - wifiStartedAt > 3000) {
                        emit("wifi:disconnected", "wifi")
                    }
                }
            }
            // Set before registering so the early callback is measured from this moment.
            wifiStartedAt = System.currentTimeMillis()
            // Limited to Wi-Fi transport, so mobile data changes emit nothing.
            cm.registerNetworkCallback(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), cb)
            connectivity = cm
            networkCallback = cb
        } catch (e: Exception) {
            Log.e(tag, "startWifi: ${e.message}")
        }
    }

    private fun stopWifi() {
        try {
            networkCallback?.let { connectivity?.unregisterNetworkCallback(it) }
        } catch (_: Exception) {}
        // Cleared even if unregistering throws, so configure reports off and a later start
        // registers again.
        networkCallback = null
        connectivity = null
    }

    /**
     * The headset hook and the three play/pause codes count as the button; every other media key
     * goes to default handling.
     */
    private fun isMainButton(code: Int) =
        code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE

}
