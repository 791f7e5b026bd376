/*
 * Turns one bitmap into a fixed-shape gaze feature map using a single CPU MediaPipe face
 * landmarker in IMAGE mode, limited to one face. process holds a lock for the whole detection, so
 * calls from several threads run one at a time and close cannot release the landmarker during a
 * detect; after close, process returns an empty map. The first face's landmarks give relative
 * positions between pairs of landmarks and head offsets, which are merged with named blendshape
 * scores.
 */
package cz.ixvevan.antigravity_smart

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import kotlin.math.abs

/**
 * Obal nad jednou instancí MediaPipe Face Landmarker.
 *
 * Vstup: snímek jako Bitmap.
 * Výstup: Map s klíči "f" (16 příznaků pohledu a hlavy), "bl", "br", "ts" a "size";
 * prázdná mapa, pokud obličej nebyl nalezen nebo je engine zavřený.
 */
class GazeEngine(ctx: Context) {
    private val landmarker: FaceLandmarker
    private val lock = Any()
    @Volatile private var closed = false

    init {
        val base = BaseOptions.builder()
            .setModelAssetPath("face_landmarker.task")
            .setDelegate(Delegate.CPU)
            .build()
        val opts = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(base)
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(1)
            .setOutputFaceBlendshapes(true)
            .setMinFaceDetectionConfidence(0.4f)
            .setMinFacePresenceConfidence(0.4f)
            .setMinTrackingConfidence(0.4f)
            .build()
        landmarker = FaceLandmarker.createFromOptions(ctx, opts)
    }

    fun process(bitmap: Bitmap, frameMs: Long): Map<String, Any> = synchronized(lock) {
        if (closed) emptyMap() else processLocked(bitmap, frameMs)
    }

    private fun processLocked(bitmap: Bitmap, frameMs: Long): Map<String, Any> {
        val img = BitmapImageBuilder(bitmap).build()
        val res: FaceLandmarkerResult = landmarker.detect(img)

        val landmarks = res.faceLandmarks()
        if (landmarks.isEmpty()) return emptyMap()

        val lm = landmarks[0]
        // The highest index read below is 473, so this check makes every lookup exist.
        if (lm.size < 478) return emptyMap()

        // Poloha duhovek v očích a poloha/natočení hlavy
        val irisLX  = ratio(lm[468].xD(), lm[33].xD(),  lm[133].xD())
        val irisLY  = ratio(lm[468].yD(), lm[159].yD(), lm[145].yD())
        val irisRX  = ratio(lm[473].xD(), lm[362].xD(), lm[263].xD())
        val irisRY  = ratio(lm[473].yD(), lm[386].yD(), lm[374].yD())
        // A span within 1e-6 of zero, negatives included, becomes 1e-6, so the yaw and pitch
        // divisions never divide by zero.
        val headW   = (lm[454].xD() - lm[234].xD()).let { if (abs(it) < 1e-6) 1e-6 else it }
        val headH   = (lm[152].yD() - lm[10].yD()).let { if (abs(it) < 1e-6) 1e-6 else it }
        // Example: lm[234].x = 0.3, lm[454].x = 0.7 and lm[1].x = 0.55 give midpoint 0.5, width
        // 0.4 and yaw 0.125; pitch works the same way vertically.
        val headYaw = (lm[1].xD() - (lm[234].xD() + lm[454].xD()) / 2.0) / headW
        val headPitch = (lm[1].yD() - (lm[10].yD() + lm[152].yD()) / 2.0) / headH
        val cX = (lm[234].xD() + lm[454].xD()) / 2.0
        val cY = (lm[10].yD() + lm[152].yD()) / 2.0

        // Skóre blendshapes podle názvu kategorie; chybějící = 0
        val shapes = HashMap<String, Double>()
        val bShapes = res.faceBlendshapes()
        if (bShapes.isPresent) {
            val sh = bShapes.get()
            if (sh.isNotEmpty()) for (c in sh[0]) shapes[c.categoryName()] = c.score().toDouble()
        }
        fun s(name: String) = shapes.getOrDefault(name, 0.0)

        // Index order is the output contract: four ratios, eight blendshape scores, yaw, pitch,
        // then centre x and y.
        val features = listOf(
            irisLX, irisLY, irisRX, irisRY,
            s("eyeLookInRight"),  s("eyeLookOutRight"),  s("eyeLookUpRight"),  s("eyeLookDownRight"),
            s("eyeLookInLeft"),   s("eyeLookOutLeft"),   s("eyeLookUpLeft"),   s("eyeLookDownLeft"),
            headYaw, headPitch, cX, cY,
        )

        return mapOf(
            "f" to features,
            "bl" to s("eyeBlinkLeft"),
            "br" to s("eyeBlinkRight"),
            "ts" to frameMs,
            "size" to headW,
        )
    }

    private fun NormalizedLandmark.xD(): Double = x().toDouble()
    private fun NormalizedLandmark.yD(): Double = y().toDouble()

    private fun ratio(v: Double, a: Double, b: Double): Double {
        val d = b - a
        // A degenerate span returns 0.5. Results are not clamped, so a = 0.4, b = 0.5, v = 0.43
        // gives 0.3, while v outside a and b gives values below 0 or above 1.
        if (abs(d) < 1e-6) return 0.5
        return (v - a) / d
    }

    fun close() {
        synchronized(lock) {
            closed = true
            // Close errors are swallowed, and since closed is already set, later process calls
            // return empty.
            try { landmarker.close() } catch (_: Exception) {}
        }
    }
}
