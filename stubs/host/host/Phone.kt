/*
 * The host around the app, for the console (the start) and the tests: it plays the phone (starts the
 * services the app asks for, delivers broadcasts and the intents aimed at MainActivity, rings and
 * answers calls, binds the accessibility service the user switched on, fires due alarms, hands on
 * what its sensors, headset button, location, microphone and Wi-Fi sense, moves the app to and from
 * the background, and lets the user tap notifications) and the Flutter host with its Dart side (calls
 * the app's channels, hears what the app calls into Dart). It runs MainActivity under Robolectric,
 * which is the Android host here; Telecom and Sessions below are its shadows (robolectric.properties).
 */
package host

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.Settings.Secure
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import cz.ixvevan.antigravity_smart.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Collections
import java.util.Date

class Phone(private val out: ((String) -> Unit)? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    val dart: DartExecutor get() = activity.get().flutterEngine!!.dartExecutor

    /** Every call the app made into Dart: channel (last part of its name), method, arguments. */
    val toDart: MutableList<Triple<String, String, Any?>> = Collections.synchronizedList(ArrayList())
    /** Every activity and service the app asked the phone to start. */
    val startedActivities = ArrayList<Intent>()
    val startedServices = ArrayList<Intent>()
    val services = LinkedHashMap<Class<out Service>, ServiceController<out Service>>()
    /** The accessibility service the phone has bound, while the user's setting lists it. */
    val accessibilityService: AccessibilityService? get() = a11y?.get()

    private var startId = 0
    private val parkedReceivers = HashMap<String, ShadowApplication.Wrapper>()
    private val shownNotifications = HashMap<Int, String>()
    private var toastsSeen = 0
    private var call = TelephonyManager.EXTRA_STATE_IDLE
    private var ring = -1
    private var speaker = false
    private var a11y: ServiceController<out AccessibilityService>? = null
    private var screen: AccessibilityNodeInfo? = null
    private var gesturesSeen = 0
    private var actionsSeen = 0
    private val alarmsArmed = HashSet<String>()
    private var wifiOn = false
    private val wifiTold = HashSet<ConnectivityManager.NetworkCallback>()
    @Volatile private var micLevel = 0

    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    fun launch(intent: Intent? = null): Phone {
        current = this
        Sessions.all.clear()
        ShadowAlarmManager.setAutoSchedule(false)
        // The phone: its sensors, network location, a ring volume above 1, a built-in speaker, and a
        // microphone that hears silence until told otherwise.
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_STEP_DETECTOR)) {
            if (sensors.getDefaultSensor(type) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setLocationEnabled(true); setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        ring = 5
        ShadowAudioRecord.setSourceProvider { record -> object : ShadowAudioRecord.AudioRecordSource {
            // A read returns once its samples have been heard: a tone at the level the microphone hears.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(n * 1000L / (record.sampleRate * record.channelCount))
                val level = micLevel
                for (i in 0 until n) a[off + i] = (if (i % 2 == 0) level else -level).toShort()
                return n
            }
        } }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        dart.dartListener = { channel, method, args ->
            val name = channel.substringAfterLast('/')
            toDart.add(Triple(name, method, args))
            out?.invoke("-> $name $method ${json(args)}")
        }
        activity.start().postCreate(null).resume().visible()
        pump(0)
        return this
    }

    /** The user leaves the app, and comes back to it. */
    fun leave() { activity.pause().stop(); pump(0) }
    fun comeBack() { activity.restart().resume(); pump(0) }

    /** A call from Dart; its reply is awaited for up to waitMs while the phone runs. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 2000): Reply {
        val reply = Reply()
        dart.invokeFromDart("cz.ixvevan.antigravity_smart/$channel", method, args, reply)
        pump(0)
        var waited = 0L
        while (!reply.done && waited < waitMs) { pump(STEP_MS); waited += STEP_MS }
        return reply
    }

    /** A value that Dart stored with shared_preferences (ints are stored as Long, as Flutter does). */
    fun pref(key: String, value: Any?) {
        val e = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        when (value) {
            null -> e.remove("flutter.$key")
            is Boolean -> e.putBoolean("flutter.$key", value)
            is Int -> e.putLong("flutter.$key", value.toLong())
            is Long -> e.putLong("flutter.$key", value)
            else -> e.putString("flutter.$key", value.toString())
        }
        e.commit()
    }

    /** A system broadcast; a PHONE_STATE one also moves the phone's call, whose listeners hear it. */
    fun broadcast(intent: Intent) {
        if (intent.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) callState(intent)
        syncReceivers(); app.sendBroadcast(intent); pump(0)
    }

    private fun callState(intent: Intent) {
        call = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: TelephonyManager.EXTRA_STATE_IDLE
        val code = when (call) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            else -> TelephonyManager.CALL_STATE_IDLE
        }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(code, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
        out?.invoke("call state: $call")
    }

    /** Telecom's part: the ringing call is answered, a ringing or going call ended, a moment later. */
    private fun answerCall() {
        if (call != TelephonyManager.EXTRA_STATE_RINGING) return
        out?.invoke("call answered"); moveCall(TelephonyManager.EXTRA_STATE_OFFHOOK)
    }

    private fun endCall(): Boolean {
        if (call == TelephonyManager.EXTRA_STATE_IDLE) return false
        out?.invoke("call ended"); moveCall(TelephonyManager.EXTRA_STATE_IDLE)
        return true
    }

    private fun moveCall(state: String) = Handler(Looper.getMainLooper()).post {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
        callState(intent); app.sendBroadcast(intent)
    }

    /** The user taps the action button titled text, or else the notification whose title holds text. */
    fun tap(text: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        val shown = nm.activeNotifications
        val action = shown.flatMap { it.notification.actions.orEmpty().asIterable() }.firstOrNull { it.title.toString() == text }
        if (action != null) action.actionIntent.send()
        else {
            val card = shown.firstOrNull { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.contains(text) == true }
                ?: return out?.invoke("nothing to tap: $text") ?: Unit
            card.notification.contentIntent?.send()
            if (card.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
                nm.cancel(card.tag, card.id)
            }
        }
        pump(0)
    }

    /** The user's switch for the app's accessibility service in Settings → Accessibility. */
    fun accessibility(on: Boolean) {
        val cr = app.contentResolver
        val others = enabledServices().filter { ComponentName.unflattenFromString(it) != a11yComponent }
        val list = if (on) others + a11yComponent!!.flattenToString() else others
        Secure.putString(cr, Secure.ENABLED_ACCESSIBILITY_SERVICES, list.joinToString(":"))
        Secure.putInt(cr, Secure.ACCESSIBILITY_ENABLED, if (list.isEmpty()) 0 else 1)
        pump(0)
    }

    /** The app in front shows these clickable, visible controls ([left, top, right, bottom] in px). */
    fun screen(boxes: List<List<Int>>) {
        val size = DisplayMetrics().also { app.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it) }
        screen = AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(0, 0, size.widthPixels, size.heightPixels)); isVisibleToUser = true
            for (b in boxes) shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply {
                setBoundsInScreen(Rect(b[0], b[1], b[2], b[3])); isClickable = true; isVisibleToUser = true
            })
        }
        accessibilityService?.let { shadowOf(it).setRootInActiveWindow(screen) }
    }

    private fun enabledServices() =
        Secure.getString(app.contentResolver, Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty().split(':').filter { it.isNotEmpty() }

    private val a11yComponent: ComponentName? by lazy {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
            .firstOrNull { it.permission == android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE }?.let { ComponentName(app, it.name) }
    }

    /** Binds the accessibility service while the setting lists it, whoever wrote it, and unbinds it when dropped. */
    private fun syncAccessibility() {
        val listed = enabledServices().any { ComponentName.unflattenFromString(it) == a11yComponent }
        if (listed && a11y == null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(a11yComponent!!.className) as Class<out AccessibilityService>
            val ctl = Robolectric.buildService(cls).create()
            a11y = ctl; gesturesSeen = 0; actionsSeen = 0
            screen?.let { shadowOf(ctl.get()).setRootInActiveWindow(it) }
            ReflectionHelpers.callInstanceMethod<Unit>(ctl.get(), "onServiceConnected")
            out?.invoke("accessibility service bound: ${cls.simpleName}")
        } else if (!listed && a11y != null) {
            val ctl = a11y!!
            a11y = null
            ctl.get().onUnbind(Intent()); ctl.destroy()
            out?.invoke("accessibility service unbound")
        }
    }

    /** Prints each gesture the accessibility service dispatched and each global action. */
    private fun showAccessibility(service: AccessibilityService) {
        val shadow = shadowOf(service)
        for (g in shadow.gesturesDispatched.drop(gesturesSeen)) {
            val s = g.description().getStroke(0)
            val points = shadowOf(s.path).points
            fun at(p: org.robolectric.shadows.ShadowPath.Point) = "(${Math.round(p.x)}, ${Math.round(p.y)})"
            out?.invoke("gesture: ${at(points.first())} -> ${at(points.last())} in ${s.duration} ms")
        }
        gesturesSeen = shadow.gesturesDispatched.size
        for (a in shadow.globalActionsPerformed.drop(actionsSeen)) {
            out?.invoke("global action: ${GLOBAL_ACTIONS[a] ?: a}")
        }
        actionsSeen = shadow.globalActionsPerformed.size
    }

    /** The next armed alarm's time comes: it fires now. */
    fun alarm() {
        val next = alarms.scheduledAlarms.minByOrNull { wallTime(it) } ?: return out?.invoke("no alarm armed") ?: Unit
        fire(next)
        pump(0)
    }

    private fun wallTime(a: ShadowAlarmManager.ScheduledAlarm) =
        if (a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP) a.triggerAtTime
        else System.currentTimeMillis() + a.triggerAtTime - SystemClock.elapsedRealtime()

    private fun describe(a: ShadowAlarmManager.ScheduledAlarm) =
        SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(wallTime(a))) + (a.operation?.let { extras(shadowOf(it).savedIntent) } ?: "")

    private fun fire(a: ShadowAlarmManager.ScheduledAlarm) {
        out?.invoke("alarm fired: ${describe(a)}")
        alarms.fireAlarm(a)
    }

    /** Prints each alarm the app arms, and fires those whose time has come. */
    private fun serveAlarms() {
        val now = alarms.scheduledAlarms.map { it to describe(it) }
        for ((_, text) in now) if (alarmsArmed.add(text)) out?.invoke("alarm armed: $text")
        alarmsArmed.retainAll(now.map { it.second }.toSet())
        for ((a, _) in now) if (wallTime(a) <= System.currentTimeMillis()) fire(a)
    }

    /** A reading of the phone's sensor of this type. */
    fun sensor(type: Int, vararg values: Float) {
        val s = sensors.getDefaultSensor(type)!!
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s)
        pump(0)
    }

    /** A press of the headset button with this key code, delivered to the active media session. */
    fun button(keyCode: Int) {
        val session = Sessions.all.lastOrNull { it.isActive } ?: return out?.invoke("no media session") ?: Unit
        // The system hands a media key to the session through its ISessionCallback stub.
        val stub = ReflectionHelpers.getField<Any>(session, "mCbStub")
        val onButton = stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, Int::class.java, ResultReceiver::class.java)
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) onButton.invoke(stub, "android", 1, 1000,
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(a, keyCode)), 0, null)
        pump(0)
    }

    /** A network location fix. */
    fun location(lat: Double, lon: Double, accuracy: Float) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        pump(0)
    }

    /** What the microphone hears from now on (0..32767). */
    fun microphone(level: Int) { micLevel = level.coerceIn(0, 32767) }

    /** Wi-Fi connects or drops; a callback registered while it is on hears it at once, as on a phone. */
    fun wifi(on: Boolean) {
        wifiOn = on
        wifiTold.clear()
        if (!on) shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(WIFI) }
        pump(0)
    }

    private fun serveWifi() {
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        wifiTold.retainAll(callbacks)
        if (wifiOn) for (cb in callbacks) if (wifiTold.add(cb)) cb.onAvailable(WIFI)
    }

    /**
     * Robolectric registers every manifest receiver for good; a phone delivers only to the enabled
     * ones, so disabled receivers are parked until they are enabled again.
     */
    private fun syncReceivers() {
        val pm = app.packageManager
        val flags = PackageManager.GET_RECEIVERS or PackageManager.MATCH_DISABLED_COMPONENTS
        for (info in pm.getPackageInfo(app.packageName, flags).receivers.orEmpty()) {
            val state = pm.getComponentEnabledSetting(ComponentName(app, info.name))
            val on = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled)
            val registered = shadowOf(app).registeredReceivers.find { it.broadcastReceiver.javaClass.name == info.name }
            if (!on && registered != null) {
                parkedReceivers[info.name] = registered
                app.unregisterReceiver(registered.broadcastReceiver)
            } else if (on && registered == null) {
                parkedReceivers.remove(info.name)?.let { app.registerReceiver(it.broadcastReceiver, it.intentFilter, it.flags) }
            }
        }
    }

    /** Lets ms pass: real time for the app's threads, the main looper idled in steps on the same clock. */
    fun pump(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, STEP_MS)
            if (step > 0) Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            serve()
            // What the phone's part set going (a service started, an intent, a bound service) runs too.
            shadowOf(Looper.getMainLooper()).idle()
            left -= step
        } while (left > 0)
    }

    /** The phone's part: start the services asked for, and tell what the user sees. */
    private fun serve() {
        syncReceivers()
        syncAccessibility()
        serveAlarms()
        serveWifi()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Service>
            startedServices.add(intent)
            out?.invoke("service started: ${cls.simpleName}${extras(intent)}")
            val ctl = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            ctl.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            startedActivities.add(intent)
            out?.invoke("activity started: ${intent.component?.shortClassName ?: intent.action}${extras(intent)}")
            // MainActivity is singleTop: the running one gets the intent.
            if (intent.component?.className == MainActivity::class.java.name) activity.newIntent(intent)
        }
        shadowApp.nextStoppedService?.let { intent ->
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        if (out == null) return
        accessibilityService?.let { showAccessibility(it) }
        audio.getStreamVolume(AudioManager.STREAM_RING).let { if (it != ring) { ring = it; out.invoke("ring volume: $it") } }
        val onSpeaker = audio.isSpeakerphoneOn || audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        if (onSpeaker != speaker) { speaker = onSpeaker; out.invoke("speakerphone: ${if (onSpeaker) "on" else "off"}") }
        val nm = app.getSystemService(NotificationManager::class.java)
        val now = nm.activeNotifications.associate { it.id to describe(it.notification) }
        for ((id, text) in now) if (shownNotifications[id] != text) out.invoke("notification posted: $text")
        for (id in shownNotifications.keys - now.keys) out.invoke("notification cancelled: ${shownNotifications[id]}")
        shownNotifications.clear(); shownNotifications.putAll(now)
        val toasts = shadowApp.shownToasts
        if (toasts.size > toastsSeen) { toastsSeen = toasts.size; out.invoke("toast: ${ShadowToast.getTextOfLatestToast()}") }
    }

    private fun describe(n: Notification): String {
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = n.extras.getCharSequence(Notification.EXTRA_TEXT)
        val actions = n.actions?.joinToString(", ", " [", "]") { it.title } ?: ""
        return "\"$title\" \"$text\"$actions"
    }

    private fun extras(intent: Intent) = intent.extras?.let { b -> " " + json(b.keySet().associateWith { b.get(it) }) } ?: ""

    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = "$errorCode: $errorMessage"; done = true }
        override fun notImplemented() { error = "notImplemented"; done = true }
        override fun toString() = if (!done) "(no reply)" else error?.let { "error $it" } ?: json(value)
    }

    /** The phone's telecom service: it answers and ends the phone's call. */
    @Implements(TelecomManager::class)
    class Telecom : ShadowTelecomManager() {
        @Implementation override fun acceptRingingCall() { current?.answerCall() }
        @Implementation override fun endCall(): Boolean = current?.endCall() ?: false
    }

    /** Keeps the media sessions apps create, for the headset button to reach. */
    @Implements(MediaSession::class)
    class Sessions : ShadowMediaSession() {
        @RealObject private lateinit var session: MediaSession
        @Implementation override fun __constructor__(context: Context, tag: String) {
            super.__constructor__(context, tag)
            all.add(session)
        }
        companion object { val all: MutableList<MediaSession> = Collections.synchronizedList(ArrayList()) }
    }

    companion object {
        const val STEP_MS = 10L
        private var current: Phone? = null
        private val WIFI = ShadowNetwork.newInstance(1)
        private val GLOBAL_ACTIONS = mapOf(AccessibilityService.GLOBAL_ACTION_BACK to "back",
            AccessibilityService.GLOBAL_ACTION_HOME to "home", AccessibilityService.GLOBAL_ACTION_RECENTS to "recents")

        /** JSON as Dart sends it: objects become Maps, arrays Lists, 1 an Integer and 1.0 a Double. */
        fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

        private fun fromJson(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }

        fun json(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v)
            is Number, is Boolean -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
            is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
            else -> JSONObject.quote(v.toString())
        }
    }
}
