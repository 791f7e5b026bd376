/*
 * Drives the "watchcam" channel on a simulated phone, whose camera reads frames as PNG files from
 * a temporary folder named by the camera.frames system property, and checks the detections sent to
 * Dart. frame writes a picture, plus a JSON file next to it with what the models should report.
 * Detections arrive asynchronously from analysis, so firstDetect polls by pumping the phone.
 * settle discards the result of the frame that was already in analysis when the scene or the modes
 * changed. setUp grants the camera permission, moves the clock forward and launches the app;
 * tearDown stops the camera and clears the property.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.WindowManager
import androidx.camera.core.VirtualCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import host.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.time.Duration
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WatchCamTest {
    /**
     * A fresh folder for each test, deleted afterwards, so frames of one test never reach another.
     */
    @get:Rule val folder = TemporaryFolder()
    private val phone = Phone()

    @Before
    fun setUp() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA)
        // The detectors' rate limits run on the uptime clock, which starts over with each test while
        // WatchCam keeps its last times: each test starts an hour later than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++tests))
        System.setProperty("camera.frames", folder.root.path)
        phone.launch()
    }

    @After
    fun tearDown() {
        phone.call("watchcam", "stop")
        System.clearProperty("camera.frames")
    }

    /** A frame of the camera: a white picture, a QR code on it if given, and what the models see in it. */
    private fun frame(name: String, w: Int = 640, h: Int = 480, qr: String? = null, seen: String? = null) {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val code = qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
        // White everywhere except the QR code's dark modules, drawn black in the top-left 240 ×
        // 240 square.
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, if (code != null && x < 240 && y < 240 && code[x, y]) 0 else 0xFFFFFF)
        // The JSON shares the frame's name; a frame with no JSON gets none written.
        seen?.let { folder.root.resolve("$name.json").writeText(it) }
        // The camera may be reading the folder: the picture is swapped in whole.
        val tmp = folder.newFile()
        ImageIO.write(img, "png", tmp)
        // REPLACE_EXISTING lets a test rewrite the frame under the same name.
        Files.move(tmp.toPath(), folder.root.resolve("$name.png").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun detects() = phone.toDart.filter { it.first == "watchcam" && it.second == "detect" }.map { it.third as Map<*, *> }

    /** The first detect sent to Dart that holds key. */
    private fun firstDetect(key: String): Map<*, *> {
        // Polls for up to 300 pumps of 10 ms; the return leaves firstDetect itself, since repeat
        // is inline.
        repeat(300) { detects().firstOrNull { key in it }?.let { return it }; phone.pump(10) }
        throw AssertionError("no detect with $key")
    }

    /** Drops what Dart got so far, and the result of the frame that was in analysis when the scene or the modes changed. */
    private fun settle() {
        phone.toDart.clear()
        // Waits for one more detect, the one from the old frame, then clears; if none comes within
        // 300 pumps, it gives up without error.
        repeat(300) { if (detects().isNotEmpty()) return phone.toDart.clear(); phone.pump(10) }
    }

    /**
     * Infix and binds tighter than !=, so the flag is masked before the comparison.
     */
    private fun keepScreenOn() = phone.activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun `start replies with the preview texture, or headless with the camera service, and needs the camera permission`() {
        frame("a", 640, 480, seen = """{"rotation":90}""")
        val preview = phone.call("watchcam", "start", mapOf("qr" to true)).value as Map<*, *>
        // Width and height come from the frame, rotation from its JSON.
        assertEquals(listOf(640, 480, 90), listOf(preview["width"], preview["height"], preview["rotation"]))
        assertTrue((preview["textureId"] as Long) >= 0)
        assertTrue(keepScreenOn())

        val headless = phone.call("watchcam", "start", mapOf("headless" to true, "face" to true)).value as Map<*, *>
        // Headless start has no preview texture and runs the camera in KeepAliveService, started
        // with the camera extra and the camera foreground type.
        assertEquals(-1, headless["textureId"])
        assertTrue(phone.startedServices.last().getBooleanExtra("camera", false))
        val service = phone.services.getValue(KeepAliveService::class.java).get()
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0)

        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA)
        // Without the permission start fails with an error whose code is "permission".
        assertEquals("permission: Chybí oprávnění ke kameře.", phone.call("watchcam", "start", mapOf("qr" to true)).error)
    }

    @Test
    fun `a QR code in the picture is read`() {
        frame("qr", qr = "SOS:+420777123456")
        phone.call("watchcam", "start", mapOf("qr" to true, "headless" to true))
        // Decoded codes come back as a list of strings.
        assertEquals(listOf("SOS:+420777123456"), firstDetect("qr")["qr"])
    }

    @Test
    fun `text, labels over the threshold and the face, measured in the upright picture`() {
        frame("face", seen = """{"rotation":90,"text":"Ibalgin 400","labels":[{"text":"Cup","confidence":0.8},{"text":"Table","confidence":0.4}],
            "faces":[{"box":[100,120,260,320],"yaw":12.5,"pitch":-3,"roll":1,"leftEyeOpen":0.9,"rightEyeOpen":0.8,"smiling":0.25,
            "contours":{"UPPER_LIP_BOTTOM":[[170,280],[180,282],[190,280]],"LOWER_LIP_TOP":[[170,290],[180,296],[190,290]]}}]}""")
        phone.call("watchcam", "start", mapOf("text" to true, "labels" to true, "face" to true, "headless" to true))
        val all = firstDetect("text")
        assertEquals("Ibalgin 400", all["text"])
        // Only the label at 0.8 passes; the one at 0.4 is dropped. Confidences are floats widened
        // to double, hence 0.8f.
        assertEquals(listOf(mapOf("t" to "Cup", "c" to 0.8f.toDouble())), all["labels"])
        val face = all["face"] as Map<*, *>
        assertEquals(listOf(12.5, -3.0, 1.0, 0.9f.toDouble(), 0.8f.toDouble(), 0.25), listOf("yaw", "pitch", "roll", "l", "r", "smile").map { face[it] })
        // Upright 480 × 640: centre (180, 220), width 160; lips 14 px apart in a face 200 px high.
        listOf(0.375, 0.34375, 1 / 3.0, (14 / 200.0 - 0.02) / 0.085).zip(listOf("cx", "cy", "size", "mouth"))
            .forEach { (want, key) -> assertEquals(key, want, face[key] as Double, 1e-6) }
        assertTrue(face["ts"] is Long)

        frame("face", seen = """{"text":"Ibalgin 400"}""")
        phone.call("watchcam", "modes", mapOf("face" to true))
        settle()
        // A frame whose JSON lists no faces reports face as an empty map rather than leaving the
        // key out.
        assertEquals(emptyMap<String, Any>(), firstDetect("face")["face"])
    }

    @Test
    fun `modes switch detectors live, the face interval sets the face rate, torch follows, stop ends it all`() {
        frame("qr", qr = "dveře", seen = """{"text":"Vchod","faces":[{"box":[0,0,400,400]}]}""")
        phone.call("watchcam", "start", mapOf("qr" to true, "headless" to true))
        firstDetect("qr")
        phone.call("watchcam", "modes", mapOf("text" to true))
        settle()
        firstDetect("text")
        // Switching modes replaces the detectors, so QR results stop.
        assertTrue(detects().none { "qr" in it })

        phone.call("watchcam", "modes", mapOf("face" to true))
        fun facesIn(ms: Long): Int { phone.toDart.clear(); phone.pump(ms); return detects().count { "face" in it } }
        phone.call("watchcam", "setFaceInterval", mapOf("faceMs" to 1000))
        // At a 1000 ms interval a second of pumping yields at most two faces; at 25 ms, at least
        // four.
        assertTrue(facesIn(1000) <= 2)
        phone.call("watchcam", "setFaceInterval", mapOf("faceMs" to 25))
        assertTrue(facesIn(1000) >= 4)

        assertEquals(true, phone.call("watchcam", "torch", mapOf("on" to true)).value)
        assertTrue(VirtualCamera.torchOn)
        phone.call("app", "keepScreenOn", mapOf("on" to true))
        phone.call("watchcam", "stop")
        assertFalse(VirtualCamera.torchOn)
        phone.pump(500) // the frame in analysis at the stop still reports
        assertEquals(0, facesIn(300))
        // keepScreenOn from the app channel keeps the flag after the camera stops; it only clears
        // once neither the camera nor the app asks for it.
        assertTrue(keepScreenOn())
        phone.call("watchcam", "start", mapOf("face" to true))
        phone.call("app", "keepScreenOn", mapOf("on" to false))
        assertTrue(keepScreenOn())
        phone.call("watchcam", "stop")
        assertFalse(keepScreenOn())

        // A stop that comes before the camera is ready leaves the camera off.
        val starting = Phone.Reply()
        phone.dart.invokeFromDart("cz.ixvevan.antigravity_smart/watchcam", "start", mapOf("qr" to true, "headless" to true), starting)
        phone.call("watchcam", "stop")
        assertFalse(WatchCam.running)
        assertEquals("watchcam: Spuštění kamery bylo zrušeno.", starting.error)
    }

    @Test
    fun `gaze features come from the face mesh of the turned picture, and a short mesh is no face`() {
        // 478 points all at the centre; put on an index below replaces the point there with a
        // landmark position.
        val mesh = JSONArray((0 until 478).map { JSONArray(listOf(0.5, 0.5)) })
        mapOf(33 to (0.30 to 0.40), 133 to (0.40 to 0.40), 468 to (0.37 to 0.40), 234 to (0.30 to 0.5), 454 to (0.70 to 0.5),
            1 to (0.52 to 0.5), 10 to (0.5 to 0.2), 152 to (0.5 to 0.8)).forEach { (i, p) -> mesh.put(i, JSONArray(listOf(p.first, p.second))) }
        val seen = JSONObject().put("rotation", 90).put("mesh", mesh).put("blendshapes", JSONObject().put("eyeBlinkLeft", 0.75).put("eyeLookInRight", 0.5))
        frame("gaze", 480, 360, seen = seen.toString())
        phone.call("watchcam", "start", mapOf("gaze" to true, "headless" to true))
        val gaze = firstDetect("gaze")["gaze"] as Map<*, *>
        val f = (gaze["f"] as List<*>).map { it as Double }
        assertEquals(16, f.size)
        assertEquals(0.7, f[0], 1e-6)
        assertEquals(0.5, f[4], 1e-6)
        assertEquals(0.05, f[12], 1e-6)
        assertEquals(0.75, gaze["bl"] as Double, 1e-6)
        // The right blink is absent from the blendshapes and comes out as 0.
        assertEquals(0.0, gaze["br"] as Double, 1e-6)
        assertEquals(0.4, gaze["size"] as Double, 1e-6)

        // A 468-point mesh is too short, and gaze is reported as an empty map.
        seen.put("mesh", JSONArray((0 until 468).map { JSONArray(listOf(0.5, 0.5)) }))
        frame("gaze", 480, 360, seen = seen.toString())
        settle()
        assertEquals(emptyMap<String, Any>(), firstDetect("gaze")["gaze"])
    }

    private companion object {
        /**
         * Shared across test instances, since JUnit creates a new one for each test; each setUp
         * idles one hour more than the last, so the clock keeps moving forward.
         */
        var tests = 0L
    }
}
