/*
 * The host around the app, for the console (the start) and the tests: it plays the phone (starts the
 * services the app asks for, delivers broadcasts, fires due alarms, moves the app to and from the
 * background) and the Flutter host with its Dart side (calls the app's channels, hears what the app
 * calls into Dart). It runs MainActivity under Robolectric, which is the Android host here.
 */
package host

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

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

    private var startId = 0
    private val parkedReceivers = HashMap<String, ShadowApplication.Wrapper>()
    private val shownNotifications = HashMap<Int, String>()
    private var toastsSeen = 0

    fun launch(intent: Intent? = null): Phone {
        ShadowAlarmManager.setAutoSchedule(true)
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

    fun broadcast(intent: Intent) { syncReceivers(); app.sendBroadcast(intent); pump(0) }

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
            left -= step
        } while (left > 0)
    }

    /** The phone's part: start the services asked for, and tell what the user sees. */
    private fun serve() {
        syncReceivers()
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
        }
        shadowApp.nextStoppedService?.let { intent ->
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        if (out == null) return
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

    companion object {
        const val STEP_MS = 10L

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
