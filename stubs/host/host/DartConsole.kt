/*
 * The start: the Dart console. It does the Flutter host's part and no more: launches MainActivity under
 * Robolectric and, line by line from a file (the first argument) or standard input, plays Dart and the
 * phone:
 *   CHANNEL METHOD [JSON]        a call to cz.ixvevan.antigravity_smart/CHANNEL, as Dart makes it
 *   wait MS                      MS milliseconds pass
 *   pref KEY JSON                a value Dart stored with shared_preferences
 *   broadcast ACTION [JSON]      a system broadcast with those extras
 *   pause / resume               the user leaves / returns to the app
 *   tap TEXT                     the user taps the action button TEXT, or the notification titled so
 *   accessibility on|off         the user's switch for the app's accessibility service
 *   screen JSON                  the controls of the app in front, [[l,t,r,b],...] in px
 *   alarm                        the next armed alarm's time comes
 *   sensor accelerometer|magnetic X Y Z, sensor step, button KEY, location LAT LON ACCURACY,
 *   microphone LEVEL, wifi on|off  what the phone senses
 *   # ...                        a comment
 * It prints the replies, every call the app makes into Dart (-> CHANNEL METHOD JSON), the notifications
 * posted and cancelled, toasts, the services and activities started, and what the phone does (see
 * Phone). The phone's user granted the app every permission it asks for, drawing over other apps
 * included. The camera's frames come from the folder in the system property camera.frames, and the
 * medication server's schedules from the one in med.folder (see README).
 */
package host

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Looper
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object DartConsole {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("console.script", args.firstOrNull().orEmpty())
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            val app = RuntimeEnvironment.getApplication()
            val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            shadowOf(app).grantPermissions(*asked.orEmpty())
            ShadowSettings.setCanDrawOverlays(true)
            // The phone has been on for a while: its uptime clock does not start at the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            // The medication server, when a folder of schedules is given, on this machine's port 8765.
            System.getProperty("med.folder").orEmpty().ifEmpty { null }?.let { MedServer(File(it), 8765) }
            val phone = Phone { println(it) }.launch()
            val script = System.getProperty("console.script").orEmpty()
            val input = if (script.isEmpty()) System.`in`.bufferedReader() else File(script).bufferedReader()
            input.useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                println("> $line")
                if (!line.startsWith("#")) {
                    try { run(phone, line) } catch (e: Exception) { println("error: $e") }
                }
            } }
        }

        private fun run(phone: Phone, line: String) {
            val (word, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (word) {
                "wait" -> phone.pump(rest.toLong())
                "pause" -> phone.leave()
                "resume" -> phone.comeBack()
                "tap" -> phone.tap(rest)
                "accessibility" -> phone.accessibility(rest == "on")
                "screen" -> phone.screen((Phone.parse(rest) as List<*>).map { b -> (b as List<*>).map { (it as Number).toInt() } })
                "alarm" -> phone.alarm()
                "sensor" -> rest.split(Regex("\\s+")).let { a ->
                    phone.sensor(SENSORS.getValue(a[0]), *(a.drop(1).map { it.toFloat() }.ifEmpty { listOf(1f) }).toFloatArray())
                }
                "button" -> phone.button(KEYS.getValue(rest))
                "location" -> rest.split(Regex("\\s+")).let { phone.location(it[0].toDouble(), it[1].toDouble(), it[2].toFloat()) }
                "microphone" -> phone.microphone(rest.toInt())
                "wifi" -> phone.wifi(rest == "on")
                "pref" -> rest.split(Regex("\\s+"), 2).let { phone.pref(it[0], Phone.parse(it[1])) }
                "broadcast" -> {
                    val (action, extras) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrNull(1) }
                    val intent = Intent(action)
                    (extras?.let { Phone.parse(it) } as? Map<*, *>)?.forEach { (k, v) ->
                        when (v) {
                            is Int -> intent.putExtra(k.toString(), v)
                            is Long -> intent.putExtra(k.toString(), v)
                            is Double -> intent.putExtra(k.toString(), v)
                            is Boolean -> intent.putExtra(k.toString(), v)
                            else -> intent.putExtra(k.toString(), v?.toString())
                        }
                    }
                    phone.broadcast(intent)
                }
                else -> {
                    val (method, json) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrNull(1) }
                    println("<- $word $method ${phone.call(word, method, json?.let { Phone.parse(it) })}")
                }
            }
        }
    }

    private val SENSORS = mapOf("accelerometer" to Sensor.TYPE_ACCELEROMETER, "magnetic" to Sensor.TYPE_MAGNETIC_FIELD,
        "step" to Sensor.TYPE_STEP_DETECTOR)
    private val KEYS = mapOf("headsethook" to KeyEvent.KEYCODE_HEADSETHOOK, "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE)
}
