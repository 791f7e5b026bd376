package cz.ixvevan.antigravity_smart

import android.content.Context
import android.content.Intent
import android.view.WindowManager
import host.Phone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val phone = Phone()

    @Test
    fun `start answers on all four channels and starts the keep-alive service`() {
        phone.launch(Intent(Intent.ACTION_MAIN).putExtra("launch_action", "incoming_call"))
        assertTrue(phone.call("callassist", "permissions").value is Map<*, *>)
        assertEquals("incoming_call", phone.call("app", "launchAction").value)
        assertEquals(false, (phone.call("head_overlay", "status").value as Map<*, *>)["a11y"])
        assertEquals(true, phone.call("watchcam", "stop").value)
        assertEquals("notImplemented", phone.call("app", "nothing").error)
        assertTrue(KeepAliveService::class.java in phone.services)
        assertTrue(phone.app.getSharedPreferences("antigravity_boot", Context.MODE_PRIVATE).getBoolean("was_running", false))
    }

    @Test
    fun `no keep-alive service while background work is off`() {
        phone.pref("backgroundAllowed", false)
        phone.launch()
        assertTrue(phone.services.isEmpty())
    }

    @Test
    fun `keepScreenOn sets the window flag and the user's choice`() {
        phone.launch()
        val flags = { phone.activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        phone.call("app", "keepScreenOn", mapOf("on" to true))
        assertTrue(ScreenKeep.userWantsScreenOn && flags() != 0)
        phone.call("app", "keepScreenOn", mapOf("on" to false))
        assertFalse(ScreenKeep.userWantsScreenOn || flags() != 0)
    }

    @Test
    fun `journal keeps 60 entries, newest first, numbers masked and texts cut`() {
        phone.launch()
        for (i in 1..61) {
            phone.call("app", "journalAdd", mapOf("source" to "voice", "query" to "q$i".padEnd(70, 'x'), "name" to "Jana",
                "number" to "+420 123 456 7$i", "ok" to true, "note" to "n".repeat(120)))
        }
        val log = JSONArray(phone.call("app", "journal").value as String)
        assertEquals(60, log.length())
        val newest = log.getJSONObject(0)
        assertEquals("***761", newest.getString("num"))
        assertEquals(60, newest.getString("q").length)
        assertTrue(newest.getString("q").startsWith("q61"))
        assertEquals(100, newest.getString("note").length)
        assertTrue(log.getJSONObject(59).getString("q").startsWith("q2"))
        phone.call("app", "journalClear")
        assertEquals("[]", phone.call("app", "journal").value)
    }
}
