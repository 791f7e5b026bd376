package cz.ixvevan.antigravity_smart

import android.Manifest.permission.*
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.os.Looper
import android.os.ResultReceiver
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val phone = Phone()
    private val all = listOf("location", "sound", "wifi", "screen", "headset", "bluetooth", "call", "steps", "magnet", "fall", "button")
    private val sm get() = phone.app.getSystemService(SensorManager::class.java)

    @Before fun setUp() {
        for (t in listOf(Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER))
            shadowOf(sm).addSensor(ShadowSensor.newInstance(t))
        phone.launch()
    }

    @After fun tearDown() { sensors(); phone.pump(300); ShadowAudioRecord.clearSource() }

    private fun grantAll() = shadowOf(phone.app).grantPermissions(ACCESS_FINE_LOCATION, RECORD_AUDIO, READ_PHONE_STATE, ACTIVITY_RECOGNITION, BLUETOOTH_CONNECT)
    private fun sensors(vararg on: String) = phone.call("app", "sensors", on.associateWith { true }).value as Map<*, *>
    private fun events() = phone.toDart.filter { it.first == "app" }.map { it.second }
    private fun data(method: String) = phone.toDart.filter { it.second == method }.map { it.third as Map<*, *> }
    private fun send(type: Int, vararg v: Float) {
        val s = sm.getDefaultSensor(type)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(1).build(), s)
        phone.pump(0)
    }
    /** Lets time pass on the looper clock only (no real sleep). */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun `sensors reply what really runs - guarded ones need permission, a missing key stops it`() {
        val guarded = setOf("location", "sound", "call", "steps", "bluetooth")
        assertEquals(all.associateWith { it !in guarded }, sensors(*all.toTypedArray()))
        grantAll()
        assertEquals(all.associateWith { true }, sensors(*all.toTypedArray()))
        assertEquals(all.associateWith { it != "screen" }, sensors(*(all - "screen").toTypedArray()))
        phone.broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(events().none { it.startsWith("screen") })
    }

    @Test
    fun `screen, headset and bluetooth broadcasts reach Dart, the sticky headset replay does not`() {
        grantAll()
        phone.app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        sensors("screen", "headset", "bluetooth")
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
        val tm = shadowOf(phone.app.getSystemService(TelephonyManager::class.java))
        for (s in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)) {
            tm.setCallState(s); phone.pump(0)
        }
        assertEquals(listOf("call:ringing", "call:answered", "call:ended"), events())
    }

    @Test
    fun `steps mean walking, still 30 s after the last step`() {
        grantAll()
        sensors("steps")
        send(Sensor.TYPE_STEP_DETECTOR, 1f)
        idle(20_000)
        send(Sensor.TYPE_STEP_DETECTOR, 1f)
        idle(29_000)
        assertEquals(listOf("activity:walking"), events())
        idle(1_100)
        assertEquals(listOf("activity:walking", "activity:still"), events())
    }

    @Test
    fun `magnet needs two big jumps and three quiet samples, fall sends every sample`() {
        sensors("magnet", "fall")
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f) // baseline 50 µT
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 150f)
        assertTrue(events().isEmpty())
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 150f)
        assertEquals(listOf("magnet:detected"), events())
        repeat(2) { send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f) }
        assertEquals(1, events().size)
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, 40f)
        assertEquals(listOf("magnet:detected", "magnet:cleared"), events())
        send(Sensor.TYPE_ACCELEROMETER, 3f, 4f, 0f)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        val falls = data("fall_sample")
        assertEquals(listOf(5.0, 9.0), falls.map { it["m"] })
        assertEquals(listOf(3.0, 4.0, 0.0), listOf(falls[0]["x"], falls[0]["y"], falls[0]["z"]))
    }

    @Test
    fun `headset button clicks within 400 ms become single, double and triple`() {
        sensors("button")
        // The system hands a headset key to the session through its ISessionCallback stub.
        fun field(o: Any, c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(o)
        val session = field(field(phone.activity.get(), MainActivity::class.java, "sensors"), SensorExtras::class.java, "mediaSession")
        val stub = field(session, MediaSession::class.java, "mCbStub")
        val onButton = stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, Int::class.java, ResultReceiver::class.java)
        fun clicks(n: Int) {
            repeat(n) {
                for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) onButton.invoke(stub, "android", 1, 1000,
                    Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(a, KeyEvent.KEYCODE_HEADSETHOOK)), 0, null)
                phone.pump(0); idle(300)
            }
            idle(200)
        }
        clicks(1); clicks(2); clicks(3)
        assertEquals(listOf("button:single", "button:double", "button:triple"), events())
    }

    @Test
    fun `a location fix from a provider reaches Dart`() {
        grantAll()
        val lm = shadowOf(phone.app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        sensors("location")
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 50.1; longitude = 14.4; accuracy = 12f; time = 1234L })
        phone.pump(0)
        // The passive provider hands the same fix on again.
        assertEquals(setOf(mapOf("lat" to 50.1, "lon" to 14.4, "acc" to 12.0, "ts" to 1234L)), data("location_fix").toSet())
    }

    @Test
    fun `sound level is sent in dBFS from the recorded audio`() {
        grantAll()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); a.fill(3277, off, off + n); return n
            }
        })
        sensors("sound")
        repeat(100) { if (data("sound_level").isEmpty()) phone.pump(10) }
        assertEquals(-20.0, data("sound_level").first()["db"] as Double, 0.01) // RMS 3277 of 32768
    }

    @Test
    fun `wifi connected and lost reach Dart only after the 3 s grace`() {
        sensors("wifi")
        val cb = shadowOf(phone.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val net = ShadowNetwork.newInstance(1)
        cb.onAvailable(net); cb.onLost(net); phone.pump(0)
        assertTrue(events().isEmpty())
        phone.pump(3_100) // the grace runs on System.currentTimeMillis, which is wall time here
        cb.onAvailable(net); cb.onLost(net); phone.pump(0)
        assertEquals(listOf("wifi:connected", "wifi:disconnected"), events())
    }
}
