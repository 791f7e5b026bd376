package cz.ixvevan.antigravity_smart

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAssistTest {
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
                if (uri.lastPathSegment == JANA) addRow(arrayOf("Jana Nováková"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private val phone = Phone()
    private val audio get() = phone.app.getSystemService(AudioManager::class.java)
    private val card get() = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).getNotification(7101)
    private val ring get() = audio.getStreamVolume(AudioManager.STREAM_RING)
    private val call get() = phone.app.getSystemService(TelephonyManager::class.java).callState

    @Before
    fun setUp() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS)
        phone.launch()
    }

    @After
    fun tearDown() = state(TelephonyManager.EXTRA_STATE_IDLE)

    private fun configure(vararg args: Pair<String, Any>) = phone.call("callassist", "configure", mapOf(*args))
    private fun state(s: String, number: String? = null) = phone.broadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, s).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    private fun receiverOn() = phone.app.packageManager.getComponentEnabledSetting(
        ComponentName(phone.app, PhoneStateReceiver::class.java)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    private fun info() = phone.call("callassist", "info").value as Map<*, *>
    private fun sentToDart(method: String) = phone.toDart.filter { it.first == "callassist" && it.second == method }.map { it.third }

    @Test
    fun `configure stores clamped values and switches the phone-state receiver with the background policy`() {
        assertFalse(receiverOn())
        assertEquals(true, configure("enabled" to true, "autoSec" to 300).value)
        val p = phone.app.getSharedPreferences("antigravity_callassist", Context.MODE_PRIVATE)
        assertEquals(120, p.getInt("autoSec", -1))
        assertTrue(p.getBoolean("speaker", false) && p.getBoolean("lowerRing", false) && !p.getBoolean("onlyKnown", true))
        assertTrue(receiverOn())
        configure("enabled" to false)
        assertFalse(receiverOn())
        phone.pref("backgroundAllowed", false)
        configure("enabled" to true)
        assertFalse(receiverOn())
        // With the receiver off, a call goes by unnoticed.
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        assertNull(card)
    }

    @Test
    fun `a ringing call lowers the ring, shows the card, tells Dart, and pick-up and hang-up undo it`() {
        configure("enabled" to true)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        assertEquals(1, ring)
        val n = card
        assertEquals("Volá $JANA", n.extras.getString("android.title"))
        assertEquals(listOf("ZVEDNOUT", "ODMÍTNOUT"), n.actions.map { it.title.toString() })
        assertEquals(listOf(mapOf("name" to null, "number" to JANA, "autoSec" to 0)), sentToDart("ringing"))
        assertEquals(true, info()["ringing"])

        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        assertNull(card)
        assertEquals(5, ring)
        assertEquals(listOf(mapOf("state" to TelephonyManager.EXTRA_STATE_OFFHOOK)), sentToDart("ended"))
        assertEquals(JANA, info()["number"])

        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(audio.communicationDevice)
        assertEquals(1, sentToDart("ended").size)
        assertEquals(mapOf("number" to null, "name" to null, "ringing" to false), info())
    }

    @Test
    fun `the card names a contact, and onlyKnown leaves other callers alone`() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        configure("enabled" to true, "onlyKnown" to true)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        assertEquals("Volá Jana Nováková", card.extras.getString("android.title"))
        assertEquals("Jana Nováková", (sentToDart("ringing").single() as Map<*, *>)["name"])
        state(TelephonyManager.EXTRA_STATE_IDLE)

        state(TelephonyManager.EXTRA_STATE_RINGING, "+420600000000")
        assertNull(card)
        assertEquals(5, ring)
        assertEquals(1, sentToDart("ringing").size)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(1, sentToDart("ended").size)
    }

    @Test
    fun `auto-answer fires after autoSec, but not for a call picked up by hand`() {
        configure("enabled" to true, "autoSec" to 2)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        phone.pump(1900)
        assertEquals(TelephonyManager.CALL_STATE_RINGING, call)
        phone.pump(200)
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, call)
        state(TelephonyManager.EXTRA_STATE_IDLE)

        // The countdown of a call picked up by hand is dropped: it does not answer the next call early.
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        phone.pump(1000)
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        phone.pump(1100)
        assertEquals(TelephonyManager.CALL_STATE_RINGING, call)
    }

    @Test
    fun `the card opens the app on the call, its buttons answer or reject and dismiss it without ended`() {
        configure("enabled" to true)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        phone.tap("Volá")
        assertEquals("incoming_call", phone.call("app", "launchAction").value)
        phone.tap("ZVEDNOUT")
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, call)
        assertNull(card)
        assertEquals(5, ring)
        state(TelephonyManager.EXTRA_STATE_IDLE)

        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        phone.tap("ODMÍTNOUT")
        assertEquals(TelephonyManager.CALL_STATE_IDLE, call)
        assertNull(card)
        assertTrue(sentToDart("ended").isEmpty())
    }

    @Test
    fun `answer, reject, permissions and restoreRing over the channel`() {
        configure("enabled" to true)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        assertEquals(true, phone.call("callassist", "answer").value)
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, call)
        // The second reject finds no call to end.
        assertEquals(listOf(true, false), List(2) { phone.call("callassist", "reject").value })
        assertEquals(TelephonyManager.CALL_STATE_IDLE, call)
        assertEquals(mapOf("answer" to true, "phoneState" to false, "callLog" to false, "contacts" to false,
            "notifications" to true), phone.call("callassist", "permissions").value)
        shadowOf(phone.app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        state(TelephonyManager.EXTRA_STATE_RINGING, JANA)
        assertEquals(listOf(false, false), listOf("answer", "reject").map { phone.call("callassist", it).value })
        assertEquals(TelephonyManager.CALL_STATE_RINGING, call)
        assertEquals(true, phone.call("callassist", "restoreRing").value)
        assertEquals(5, ring)
    }

    private companion object {
        const val JANA = "+420777123456"
    }
}
