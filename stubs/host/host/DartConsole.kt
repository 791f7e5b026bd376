/*
 * The start: the Dart console. It does the Flutter host's part and no more: launches MainActivity under
 * Robolectric and, line by line from a file (the first argument) or standard input, plays Dart and the
 * phone:
 *   CHANNEL METHOD [JSON]        a call to cz.ixvevan.antigravity_smart/CHANNEL, as Dart makes it
 *   wait MS                      MS milliseconds pass
 *   pref KEY JSON                a value Dart stored with shared_preferences
 *   broadcast ACTION [JSON]      a system broadcast with those extras
 *   pause / resume               the user leaves / returns to the app
 *   # ...                        a comment
 * It prints the replies, every call the app makes into Dart (-> CHANNEL METHOD JSON), the notifications
 * posted and cancelled, toasts, and the services and activities started. The phone's user granted the
 * app every permission it asks for, drawing over other apps included; the phone has an accelerometer, a
 * magnetometer and a step detector, and network location on. The camera's frames come from the folder
 * in the system property camera.frames (see README).
 */
package host

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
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
            val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
            for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_STEP_DETECTOR)) {
                sensors.addSensor(ShadowSensor.newInstance(type))
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            // The phone has been on for a while: its uptime clock does not start at the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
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
}
