/*
 * Drives the "head_overlay" channel of a simulated phone under Robolectric and checks the
 * resulting cursor overlay window, its snapping to clickable nodes, and the taps, gestures and
 * global actions sent through the accessibility service. Helpers turn pixel positions into the
 * nx/ny screen fractions the channel takes. Other helpers read back the window list, drawn circles
 * and dispatched strokes through Robolectric shadows. Every test calls launch before leave or
 * show, because the cursor is only drawn while the app is away. connect switches the service on,
 * which the snap, tap and global-action paths use. hide runs after each test to switch the service
 * off and hide the cursor, so no overlay window leaks into the next test's window counts.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK as BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME as HOME
import android.accessibilityservice.GestureDescription.StrokeDescription
import android.graphics.*
import android.os.Looper
import android.provider.Settings
import android.provider.Settings.Secure
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY as A11Y
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY as APP
import android.view.accessibility.AccessibilityNodeInfo
import host.Phone
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CursorTest {
    private val phone = Phone()
    /**
     * Getters rather than stored values, so every read sees the service, window manager and
     * display as they are at that moment.
     */
    private val svc get() = phone.accessibilityService as RemoteAccessService
    private val wm get() = phone.app.getSystemService(WindowManager::class.java)
    /**
     * getRealMetrics fills in the full display size, and w and h below are taken from it.
     */
    private val real get() = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
    private val w get() = real.widthPixels; private val h get() = real.heightPixels
    private val d get() = phone.app.resources.displayMetrics.density
    /**
     * A point 60 % across and half way down, clear of the dock on the left edge, for clicks that
     * should neither snap nor hit a dock button.
     */
    private val off get() = px(0.6 * w, 0.5 * h)

    @After fun hide() {
        phone.accessibility(false)
        call("update", "show" to false)
    }

    private fun connect() = phone.accessibility(true)
    /**
     * Invokes method m on the overlay channel with the pairs as named arguments and returns only
     * the reply's value.
     */
    private fun call(m: String, vararg a: Pair<String, Any?>) = phone.call("head_overlay", m, mapOf(*a)).value
    /**
     * show and face are put first, so a later pair with the same key wins, because mapOf keeps the
     * last value for a duplicate key; this is how "face" to false is passed in the snap test.
     */
    private fun show(vararg a: Pair<String, Any?>) = call("update", "show" to true, "face" to true, *a) as Map<*, *>
    /**
     * Keeps only the views added through the shadow window manager whose layout type matches, so
     * APP against A11Y tells which kind of overlay carries the cursor.
     */
    private fun windows(type: Int) =
        Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == type }
    /**
     * For example, x = 0.6 × w becomes nx = 0.6; positions are passed as fractions of the real
     * display size.
     */
    private fun px(x: Number, y: Number) = arrayOf<Pair<String, Any?>>("nx" to x.toDouble() / w, "ny" to y.toDouble() / h)
    /** Dock: pause, back, home, app, recenter. */
    private fun dock(i: Int) = px(32 * d, h / 2f + (i - 2) * 54 * d)
    /**
     * Only the first stroke of each gesture is taken, in dispatch order.
     */
    private fun strokes() = shadowOf(svc).gesturesDispatched.map { it.description().getStroke(0) }
    /** Where a stroke starts (or ends), in 1/100 px. */
    private fun at(s: StrokeDescription, end: Boolean = false) =
        shadowOf(s.path).points.let { if (end) it.last() else it.first() }.let { pt(it.x, it.y) }
    /**
     * Rounding to hundredths lets float positions be compared exactly, e.g. 171.67 becomes 17167.
     */
    private fun pt(x: Number, y: Number) = listOf(x, y).map { Math.round(it.toFloat() * 100) }
    /**
     * Builds a node with the given screen bounds and flags, and attaches the children through the
     * shadow so a whole tree can be set as the root.
     */
    private fun node(l: Int, t: Int, r: Int, b: Int, click: Boolean = true, seen: Boolean = true, kids: List<AccessibilityNodeInfo> = listOf()) =
        AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(l, t, r, b)); isClickable = click; isVisibleToUser = seen; kids.forEach { shadowOf(this).addChild(it) }
        }

    @Test fun `update while away shows a clamped cursor, return or show=false hides it`() {
        ShadowSettings.setCanDrawOverlays(true)
        phone.launch(); phone.leave()
        show("nx" to 3.0, "ny" to 0.5, "scale" to 5.0, "scrollZones" to false)
        // Draws the single application overlay into a canvas backed by a bitmap, so the circles it
        // paints can be read back from the shadow canvas.
        val canvas = Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
        windows(APP).single().draw(canvas)
        // nx clamps to 1 and scale to 2: the halo (r + 4 dp) is drawn 44 dp round the right edge.
        val circles = shadowOf(canvas).run { (0 until circlePaintHistoryCount).map { getDrawnCircle(it) } }
        assertTrue(circles.any { it.centerX == w.toFloat() && it.centerY == h / 2f && it.radius == 44 * d })
        // Coming back removes the window and leaving again restores it while show stays set; only
        // show=false removes it for good.
        phone.comeBack()
        assertEquals(0, windows(APP).size)
        phone.leave()
        assertEquals(1, windows(APP).size)
        call("update", "show" to false)
        assertEquals(0, windows(APP).size)
    }

    @Test fun `status and requestOverlayPerm, no overlay without permission or service`() {
        phone.launch()
        // The status reply maps service connected, overlay permission and foreground state.
        val status = { a: Boolean, p: Boolean, f: Boolean -> mapOf("a11y" to a, "overlayPerm" to p, "inForeground" to f) }
        assertEquals(status(false, false, true), call("status"))
        assertEquals(true, call("requestOverlayPerm"))
        val asked = phone.startedActivities.single().run { "$action $dataString" }
        assertEquals("${Settings.ACTION_MANAGE_OVERLAY_PERMISSION} package:${phone.app.packageName}", asked)
        // Without the overlay permission, show adds no window even while the app is away.
        phone.leave(); show()
        assertEquals(0, windows(APP).size)
        ShadowSettings.setCanDrawOverlays(true)
        connect()
        assertEquals(status(true, true, false), call("status"))
        // Once the permission is held, the call still replies true but opens no second settings
        // screen.
        assertEquals(true, call("requestOverlayPerm"))
        assertEquals(1, phone.startedActivities.size)
    }

    @Test fun `service connecting moves the cursor to an accessibility overlay`() {
        ShadowSettings.setCanDrawOverlays(true)
        phone.launch(); phone.leave(); show()
        assertEquals(1, windows(APP).size)
        connect()
        // The application overlay is removed and an accessibility overlay takes its place.
        assertEquals(listOf(0, 1), listOf(APP, A11Y).map { windows(it).size })
    }

    @Test fun `update near a button snaps to it, click taps the anchor, longPress holds it`() {
        phone.launch()
        connect()
        phone.screen(listOf(listOf(200, 200, 280, 240)))
        phone.leave()
        // The button spans 200..280 × 200..240, so its anchor is its centre (240, 220); every
        // value is a fraction of the display.
        val fr = listOf("ax" to 240f / w, "ay" to 220f / h, "l" to 200f / w, "t" to 200f / h, "r" to 280f / w, "b" to 240f / h)
        // The cursor at (190, 220) is 10 px left of the button, and with snapStrength 1 the reply
        // carries the anchor and the button's frame.
        assertEquals(mapOf("snapped" to true) + fr.map { it.first to it.second.toDouble() }, show(*px(190, 220), "snapStrength" to 1.0))
        assertEquals(listOf(true, true), listOf(call("click"), call("longPress")))
        // A click is a 60 ms stroke and a long press an 800 ms one, both at the anchor rather than
        // at the cursor.
        assertEquals(listOf(60L, 800L), strokes().map { it.duration })
        assertEquals(listOf(pt(240, 220), pt(240, 220)), strokes().map { at(it) })
    }

    @Test fun `snap takes the nearest visible clickable small node, and only when it should`() {
        phone.launch()
        // (mdpi) (190, 220) is in a too big root, a hidden and a non-clickable node; 7 px left beats 10 px right.
        val kids = listOf(node(185, 215, 195, 225, seen = false), node(185, 215, 195, 225, click = false),
            node(200, 200, 280, 240), node(150, 200, 183, 240), node(40, 225, 100, 245))
        connect()
        shadowOf(svc).setRootInActiveWindow(node(0, 0, w, h, kids = kids))
        phone.leave()
        // The left node's centre is (150 + 183) / 2 = 166.5.
        assertEquals((166.5f / w).toDouble(), show(*px(190, 220))["ax"])
        // Radius clamps to 16 dp: 14 px snaps, 23 px not.
        assertEquals(true, show(*px(190, 252), "snapRadiusDp" to 5.0)["snapped"])
        assertEquals(false, show(*px(190, 262), "snapRadiusDp" to 5.0)["snapped"])
        // Each of these four settings turns snapping off; the key name is the assertion message.
        for (k in listOf("face" to false, "paused" to true, "hoverZone" to 1, "snapEnabled" to false))
            assertEquals(k.first, false, show(*px(190, 220), k)["snapped"])
        // None over the dock (a button is 8 px away).
        assertEquals(false, show(*dock(2))["snapped"])
        // No stored snap: a fresh lookup, pulled 0.78 of the way; snapEnabled=false taps raw.
        assertEquals(true, call("click", *px(190, 220)))
        show(*px(190, 220), "snapEnabled" to false)
        assertEquals(true, call("click"))
        // The first tap lands at 190 − 23.5 × 0.78 ≈ 171.67, the second at the raw cursor.
        assertEquals(listOf(pt(190f - 23.5f * 0.78f, 220), pt(190, 220)), strokes().map { at(it) })
    }

    @Test fun `dock buttons go to Dart, act globally or open MainActivity, paused refuses other clicks`() {
        phone.launch()
        connect()
        phone.leave(); show("paused" to true)
        // While paused, a click away from the dock is refused but the pause button, dock(0), still
        // works.
        assertEquals(listOf(false, true), listOf(call("click", *off), call("click", *dock(0))))
        show()
        for (i in 1..4) assertEquals(true, call("click", *dock(i)))
        // Pumping lets the messages queued for Dart go out before they are checked.
        phone.pump(0)
        // Pause and recenter go to Dart; back and home become global actions, app opens
        // MainActivity, and no button dispatches a stroke.
        assertEquals(listOf("togglePause", "recenterTap"), phone.toDart.filter { it.second == "dockAction" }.map { it.third })
        assertEquals(listOf(BACK, HOME), shadowOf(svc).globalActionsPerformed)
        assertEquals(MainActivity::class.java.name, phone.startedActivities.single().component!!.className)
        assertTrue(strokes().isEmpty())
    }

    @Test fun `without the service clicks fail with a toast at most every 4 s, sysAction and scroll need it`() {
        phone.launch()
        // Advances the looper clock by ms, makes a failing click and returns the toast count so
        // far.
        val toasts = { ms: Long ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            assertEquals(false, call("click", *off)); ShadowToast.shownToastCount()
        }
        // Toasts at 5 s, none 3 s later, and another 4.1 s after the first, so the gap is measured
        // from the last toast shown.
        assertEquals(listOf(1, 1, 2), listOf(5000L, 3000L, 1100L).map(toasts))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pro klikání mimo aplikaci zapněte"))
        val acts = { listOf("back", "home", "recents").map { call("sysAction", "action" to it) } + call("scroll", "up" to true) }
        assertEquals(listOf(false, false, false, false), acts())
        connect()
        // With the service, back and home are performed as global actions and scroll dispatches
        // one drag.
        assertEquals(listOf(true, true, false, true), acts())
        assertEquals(listOf(BACK, HOME), shadowOf(svc).globalActionsPerformed)
        // Up drags down the middle, 30 % to 70 % of the height.
        val (x, y) = svc.resources.displayMetrics.run { widthPixels / 2f to heightPixels.toFloat() }
        val drag = strokes().single()
        assertEquals(listOf(pt(x, y * 0.3f), pt(x, y * 0.7f)), listOf(at(drag), at(drag, end = true)))
    }

    @Test fun `a click without the service self-enables it only with WRITE_SECURE_SETTINGS`() {
        phone.launch()
        val cr = phone.app.contentResolver
        val key = Secure.ENABLED_ACCESSIBILITY_SERVICES
        val state = { Secure.getString(cr, key) to Secure.getInt(cr, Secure.ACCESSIBILITY_ENABLED, 0) }
        // Without WRITE_SECURE_SETTINGS the click changes no setting.
        call("click", *off)
        assertEquals(null to 0, state())
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Secure.putString(cr, key, "other/.Svc")
        // Two clicks still leave a single entry for this service, appended after the existing one
        // with a colon, and ACCESSIBILITY_ENABLED set to 1.
        repeat(2) { call("click", *off) }
        assertEquals("other/.Svc:${phone.app.packageName}/${RemoteAccessService::class.java.name}" to 1, state())
    }
}
