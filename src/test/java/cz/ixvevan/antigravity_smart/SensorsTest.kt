/*
 * Drives the "sensors" method of the "app" channel on a simulated phone and checks what reaches
 * Dart: named events such as "screen:on" on that channel, and data maps sent under methods like
 * fall_sample. The reply maps each requested sensor to whether it really runs. Each call replaces
 * the running set, so tearDown's empty call stops all of them, then pumps 600 ms so queued work
 * finishes before the next test. Timing checks advance the main looper clock with idle, except for
 * wifi, which runs on wall time.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest.permission.*
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.Sensor
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.KeyEvent
import host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val phone = Phone()
    /**
     * Every sensor key the sensors method accepts.
     */
    private val all = listOf("location", "sound", "wifi", "screen", "headset", "bluetooth", "call", "steps", "magnet", "fall", "button")

    @Before fun setUp() { phone.launch() }

    @After fun tearDown() { sensors(); phone.pump(600) }

    /**
     * The permissions the guarded sensors check for.
     */
    private fun grantAll() = shadowOf(phone.app).grantPermissions(ACCESS_FINE_LOCATION, RECORD_AUDIO, READ_PHONE_STATE, ACTIVITY_RECOGNITION, BLUETOOTH_CONNECT)
    private fun sensors(vararg on: String) = phone.call("app", "sensors", on.associateWith { true }).value as Map<*, *>
    /**
     * Messages to Dart are (channel, method, arguments); events are the method names sent on the
     * app channel.
     */
    private fun events() = phone.toDart.filter { it.first == "app" }.map { it.second }
    /**
     * Argument maps of every message with this method name, on any channel.
     */
    private fun data(method: String) = phone.toDart.filter { it.second == method }.map { it.third as Map<*, *> }
    /** Lets time pass on the looper clock only (no real sleep). */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun `sensors reply what really runs - guarded ones need permission, a missing key stops it`() {
        // Without the permissions these five reply false while the rest start.
        val guarded = setOf("location", "sound", "call", "steps", "bluetooth")
        assertEquals(all.associateWith { it !in guarded }, sensors(*all.toTypedArray()))
        grantAll()
        assertEquals(all.associateWith { true }, sensors(*all.toTypedArray()))
        // Leaving screen out of the request stops it even though it was running.
        assertEquals(all.associateWith { it != "screen" }, sensors(*(all - "screen").toTypedArray()))
        phone.broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(events().none { it.startsWith("screen") })
    }

    @Test
    fun `screen, headset and bluetooth broadcasts reach Dart, the sticky headset replay does not`() {
        grantAll()
        // The sticky broadcast is already there when the receiver registers, so its replay must
        // not appear among the events.
        phone.app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        sensors("screen", "headset", "bluetooth")
        // Flushes anything the registration delivered before the broadcasts are sent.
        phone.pump(0)
        for (a in listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED))
            phone.broadcast(Intent(a))
        phone.broadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        phone.broadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertEquals(listOf("screen:on", "screen:off", "screen:unlocked", "bluetooth:connected", "bluetooth:disconnected",
            "headset:disconnected", "headset:connected"), events())
    }

    @Test
    fun `call states become ringing, answered and ended`() {
        grantAll()
        sensors("call")
        for (s in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE))
            // RINGING, OFFHOOK and IDLE map to ringing, answered and ended.
            phone.broadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s))
        assertEquals(listOf("call:ringing", "call:answered", "call:ended"), events())
    }

    @Test
    fun `steps mean walking, still 30 s after the last step`() {
        grantAll()
        sensors("steps")
        phone.sensor(Sensor.TYPE_STEP_DETECTOR, 1f)
        // Steps at 0 s and 20 s; 29 s after the second one the state is still walking, and 30.1 s
        // after it, still.
        idle(20_000)
        phone.sensor(Sensor.TYPE_STEP_DETECTOR, 1f)
        idle(29_000)
        assertEquals(listOf("activity:walking"), events())
        idle(1_100)
        assertEquals(listOf("activity:walking", "activity:still"), events())
    }

    @Test
    fun `magnet needs two big jumps and three quiet samples, fall sends every sample`() {
        sensors("magnet", "fall")
        // The magnitude of (30, 0, 40) is 50, and 150 is a jump of 100 from it.
        phone.sensor(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f) // baseline 50 µT
        phone.sensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 150f)
        assertTrue(events().isEmpty())
        phone.sensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 150f)
        assertEquals(listOf("magnet:detected"), events())
        // Two quiet samples are not enough; the third one clears.
        repeat(2) { phone.sensor(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f) }
        assertEquals(1, events().size)
        phone.sensor(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f)
        assertEquals(listOf("magnet:detected", "magnet:cleared"), events())
        // Magnitudes are 5 for (3, 4, 0) and 9 for (0, 0, 9), and every sample is sent with its
        // axes.
        phone.sensor(Sensor.TYPE_ACCELEROMETER, 3f, 4f, 0f)
        phone.sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        val falls = data("fall_sample")
        assertEquals(listOf(5.0, 9.0), falls.map { it["m"] })
        assertEquals(listOf(3.0, 4.0, 0.0), listOf(falls[0]["x"], falls[0]["y"], falls[0]["z"]))
    }

    @Test
    fun `headset button clicks within 400 ms become single, double and triple`() {
        sensors("button")
        fun clicks(n: Int) {
            // Clicks 300 ms apart, then 200 ms more, so the last click is followed by 500 ms of
            // quiet, past the 400 ms window that ends a group.
            repeat(n) { phone.button(KeyEvent.KEYCODE_HEADSETHOOK); idle(300) }
            idle(200)
        }
        clicks(1); clicks(2); clicks(3)
        assertEquals(listOf("button:single", "button:double", "button:triple"), events())
    }

    @Test
    fun `a location fix from a provider reaches Dart`() {
        grantAll()
        sensors("location")
        val before = System.currentTimeMillis()
        phone.location(50.1, 14.4, 12f)
        // The passive provider hands the same fix on again.
        assertEquals(setOf(mapOf("lat" to 50.1, "lon" to 14.4, "acc" to 12.0)), data("location_fix").map { it - "ts" }.toSet())
        assertTrue(data("location_fix").all { it["ts"] as Long >= before })
    }

    @Test
    fun `sound level is sent in dBFS from the recorded audio`() {
        grantAll()
        // 20 × log10(3277 / 32768) ≈ −20 dBFS.
        phone.microphone(3277)
        sensors("sound")
        // Pumps at most 250 × 10 ms, stopping as soon as a level arrives.
        repeat(250) { if (data("sound_level").isEmpty()) phone.pump(10) }
        assertEquals(-20.0, data("sound_level").first()["db"] as Double, 0.01) // RMS 3277 of 32768
    }

    @Test
    fun `wifi connected and lost reach Dart only after the 3 s grace`() {
        phone.wifi(true)
        sensors("wifi")
        // Lost right after starting, inside the grace period, so nothing is sent.
        phone.wifi(false)
        assertTrue(events().isEmpty())
        phone.pump(3_100) // the grace runs on System.currentTimeMillis, which is wall time here
        phone.wifi(true); phone.wifi(false)
        assertEquals(listOf("wifi:connected", "wifi:disconnected"), events())
    }
}
