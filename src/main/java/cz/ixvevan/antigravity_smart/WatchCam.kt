/*
 * Connects a Flutter method channel to CameraX and ML Kit, so Dart can start and stop one camera,
 * pick detectors, and receive results as "detect" calls. register installs the handler. start
 * binds a preview (unless headless) and an ImageAnalysis stream to the camera on the main thread.
 * Each frame goes either to the GazeEngine or to the throttled ML Kit detectors on one background
 * executor, and results are merged and sent back on the main thread. All state is held in
 * singleton fields, and stop() tears every part down, so each start begins from a cleared state.
 */
package cz.ixvevan.antigravity_smart

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.hypot

object WatchCam {

    /**
     * Tag used for every log line below.
     */
    private const val TAG = "WatchCam"
    /**
     * Must match the channel name used on the Dart side, or no calls arrive.
     */
    private const val CHANNEL = "cz.ixvevan.antigravity_smart/watchcam"

    /**
     * The engine, context and lifecycle owner come only from register; start refuses to run until
     * all three are non-null.
     */
    private var engine: FlutterEngine? = null
    private var owner: LifecycleOwner? = null
    private var ctx: Context? = null
    private var channel: MethodChannel? = null

    /**
     * Doubles as the running flag: it is set once the provider future resolves and cleared only by
     * stop().
     */
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * Flutter texture that the preview renders into; in headless runs it stays null and Dart is
     * sent textureId -1.
     */
    private var entry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * Besides running analysis, the executor serves as a run token: start's listener compares it
     * by identity to detect a stop() or newer start() that happened meanwhile.
     */
    private var executor: ExecutorService? = null

    private var barcode: BarcodeScanner? = null
    private var recognizer: TextRecognizer? = null
    private var labeler: ImageLabeler? = null
    private var faceDetector: FaceDetector? = null
    private var gaze: GazeEngine? = null             // lokální sledování pohledu

    /**
     * Volatile because these flags are written by the channel handler on the main thread and read
     * by analyze on the executor thread.
     */
    @Volatile private var wantQr = false
    @Volatile private var wantText = false
    @Volatile private var wantLabels = false
    @Volatile private var wantFace = false
    @Volatile private var wantHeadless = false
    @Volatile private var wantGaze = false
    /**
     * Minimum gap between face or gaze passes; it is clamped to 30..500 by "start" and to 25..1000
     * by "setFaceInterval".
     */
    @Volatile private var faceIntervalMs = 90L  // tep detekce obličeje (obnovitelný živě)

    /**
     * Per-detector throttle clocks, touched only on the single analyzer thread; lastFace is shared
     * by the face and gaze paths.
     */
    private var lastQr = 0L
    private var lastText = 0L
    private var lastLabels = 0L
    private var lastFace = 0L

    /**
     * One owner reused across runs; stop() moves it only to CREATED, so a later start() can resume
     * it.
     */
    private val bgOwner = BgLifecycleOwner()

    /**
     * Also true after a provider was obtained but binding then failed, until stop() clears it.
     */
    val running: Boolean get() = provider != null

    fun register(flutterEngine: FlutterEngine, activity: Context) {
        engine = flutterEngine
        ctx = activity
        // Null when the context is not a LifecycleOwner, which makes every "start" fail with the
        // unavailable-camera error.
        owner = activity as? LifecycleOwner
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "start" -> {
                        // Example: faceMs 10 becomes 30 and 900 becomes 500. gaze and headless are
                        // stored before start() because stop() inside start never resets them.
                        faceIntervalMs =
                            (call.argument<Int>("faceMs") ?: 90).toLong().coerceIn(30, 500)
                        wantGaze = call.argument<Boolean>("gaze") ?: false
                        wantHeadless = call.argument<Boolean>("headless") ?: false
                        val front = call.argument<Boolean>("front") ?: false
                        val q = call.argument<Boolean>("qr") ?: false
                        val t = call.argument<Boolean>("text") ?: false
                        val l = call.argument<Boolean>("labels") ?: false
                        val f = call.argument<Boolean>("face") ?: false
                        start(front, q, t, l, f, result)
                    }
                    "modes" -> {
                        // Živá změna módů bez rebindu kamery (torch/preview zůstanou).
                        wantQr = call.argument<Boolean>("qr") ?: false
                        // These flags only gate analyze. If gaze was on at start, frames go to the
                        // GazeEngine and these flags have no effect. Analysis resolution was also
                        // fixed at bind time.
                        wantText = call.argument<Boolean>("text") ?: false
                        wantLabels = call.argument<Boolean>("labels") ?: false
                        wantFace = call.argument<Boolean>("face") ?: false
                        result.success(true)
                    }
                    "setFaceInterval" -> {
                        faceIntervalMs =
                            (call.argument<Int>("faceMs") ?: 30).toLong().coerceIn(25, 1000)
                        result.success(true)
                    }
                    "torch" -> {
                        val on = call.argument<Boolean>("on") ?: false
                        // Replies with the requested state even when no camera is bound and
                        // nothing changes.
                        camera?.cameraControl?.enableTorch(on)
                        result.success(on)
                    }
                    "stop" -> {
                        stop()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Any synchronous failure in a handler is reported to Dart with code "watchcam"
                // instead of crashing the channel.
                Log.w(TAG, "${call.method}: ${e.message}")
                result.error("watchcam", e.message, null)
            }
        }
    }

    private fun start(
        front: Boolean, qr: Boolean, text: Boolean, labels: Boolean, face: Boolean,
        result: MethodChannel.Result,
    ) {
        val c = ctx
        val owner = owner
        val eng = engine
        if (c == null || owner == null || eng == null) {
            result.error("watchcam", "Kamera není k dispozici.", null); return
        }
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            result.error("permission", "Chybí oprávnění ke kameře.", null); return
        }
        // Clears the previous run's detectors, texture, executor and flags, so the mode flags are
        // assigned again below.
        stop() // jediná kamera naráz

        wantQr = qr; wantText = text; wantLabels = labels
        if (wantGaze) {
            // A gaze engine that fails to initialise aborts the whole start before any camera
            // work.
            try { gaze = GazeEngine(c) } catch (e: Exception) {
                Log.e(TAG, "gaze: ${e.message}", e)
                result.error("gaze_init", e.message, null); return
            }
        }
        // Drž displej zapnutý během snímání.
        wantFace = face
        (c as? Activity)?.runOnUiThread {
            // Window flags must be changed on the UI thread, hence runOnUiThread. A non-Activity
            // context simply skips this.
            c.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Headless (skryté/screen-off): zajisti foreground službu s kamerou.
        if (wantHeadless) KeepAliveService.ensureWithCamera(c.applicationContext)
        // Single thread, so analyze never runs concurrently with itself and the last* timestamps
        // need no locking.
        val service = Executors.newSingleThreadExecutor().also { executor = it }
        val main = ContextCompat.getMainExecutor(c)
        val future = ProcessCameraProvider.getInstance(c)
        // The listener runs on the main executor, so provider, camera and entry are only written
        // on the main thread.
        future.addListener({
            // stop() nebo nový start() mezitím ukončil tento běh: kamera se už nenaváže.
            if (executor !== service) {
                // Each start call must answer its result once, so a cancelled run still replies
                // with an error.
                result.error("watchcam", "Spuštění kamery bylo zrušeno.", null); return@addListener
            }
            try {
                provider = future.get()
                // Preview jen v předním běhu — headless (skrytá/screen-off) nemá kde ho
                // renderovat; bez něj naváže jen ImageAnalysis (detekce tepe dál, jede do channelu).
                val preview = if (wantHeadless) {
                    null
                } else {
                    // The texture id in this entry is what Dart later uses to show the preview.
                    val ent = eng.renderer.createSurfaceTexture()
                    entry = ent
                    // Placeholder size, overwritten by the resolution CameraX actually requests
                    // before any reply is sent.
                    var w = 640; var h = 480
                    // The transformation listener can fire again on later changes; this flag makes
                    // sure the start result is answered exactly once.
                    var replied = false
                    Preview.Builder().build().also { pv ->
                        pv.setSurfaceProvider(main) { req ->
                            val res = req.resolution
                            w = res.width; h = res.height
                            // The buffer must match the requested resolution, or the preview would
                            // be scaled wrongly.
                            ent.surfaceTexture().setDefaultBufferSize(w, h)
                            val surface = Surface(ent.surfaceTexture())
                            // The Surface is released only once CameraX reports that it is done
                            // with it.
                            req.provideSurface(surface, main) { surface.release() }
                            // Po napojení plochy pošli info pro Dart (textureId + rozměry + rotace).
                            req.setTransformationInfoListener(main) { info ->
                                if (!replied) {
                                    replied = true
                                    // For the preview path, start answers here, asynchronously
                                    // after binding, not at the end of the listener.
                                    result.success(
                                        mapOf(
                                            "textureId" to ent.id(),
                                            "width" to w,
                                            "height" to h,
                                            "rotation" to info.rotationDegrees,
                                        )
                                    )
                                }
                            }
                        }
                    }
                }

                // Every detector is created regardless of the requested modes, so "modes" can
                // enable any of them later without a rebind.
                barcode = BarcodeScanning.getClient()
                recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                // Labels below 0.6 confidence are dropped by ML Kit before they reach the
                // analyzer.
                labeler = ImageLabeling.getClient(
                    ImageLabelerOptions.Builder().setConfidenceThreshold(0.6f).build()
                )
                // Contours and landmarks are both enabled because estimateMouthOpenness needs
                // them. Faces under 0.2 of the image width are ignored.
                faceDetector = FaceDetection.getClient(
                    FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setMinFaceSize(0.2f)
                        .build()
                )

                // Decided once at bind time: a run started face-only keeps 320x240 analysis even
                // if QR or text is enabled later.
                val justFace = face && !qr && !text && !labels
                val gazeOn = gaze != null
                // KEEP_ONLY_LATEST drops frames that arrive while a frame is still open, so a slow
                // detector lowers the rate rather than building a queue.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .apply {
                        // Jen obličej nebo pohled: menší rozlišení analýzy.
                        if (justFace || gazeOn) {
                            // The target sizes are preferences. The fallback rule picks the
                            // closest size above, or below if none is larger.
                            val sz = if (gazeOn) Size(480, 360) else Size(320, 240)
                            setResolutionSelector(
                                ResolutionSelector.Builder()
                                    .setResolutionStrategy(
                                        ResolutionStrategy(
                                            sz,
                                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                        )
                                    )
                                    .build()
                            )
                        }
                    }
                    .build()
                // Se sledováním pohledu jde snímek do GazeEngine, jinak do ML Kit detektorů.
                val gz = gaze
                // The gaze engine is captured at bind time; a gaze run never reaches the ML Kit
                // path.
                analysis.setAnalyzer(service) { proxy ->
                    if (gz != null) analyzeGaze(gz, proxy, main) else analyze(proxy, main)
                }

                // Přední nebo zadní kamera podle požadavku.
                val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
                // Clears any use cases still bound from another run before binding new ones.
                provider!!.unbindAll()
                if (wantHeadless || preview == null) {
                    // Headless: bind k vlastnímu owneru na pozadí, aby kamera běžela bez TextureView.
                    bgOwner.start()
                    // Binding to the background owner keeps the camera active independent of the
                    // Activity's lifecycle.
                    camera = provider!!.bindToLifecycle(bgOwner, selector, analysis)
                    // Headless replies at once with fixed 320x240, rotation 0 values, not the real
                    // analysis size.
                    result.success(mapOf("textureId" to -1, "width" to 320, "height" to 240, "rotation" to 0))
                } else {
                    camera = provider!!.bindToLifecycle(owner, selector, preview, analysis)
                }
            } catch (e: Exception) {
                Log.e(TAG, "start: ${e.message}", e)
                // Undoes the partial setup so the next start begins clean.
                stop()
                result.error("watchcam", e.message, null)
            }
        }, main)
    }

    private fun analyze(proxy: ImageProxy, mainExec: java.util.concurrent.Executor) {
        // A frame without a media image is closed at once so CameraX can deliver the next one.
        val mediaImage = proxy.image ?: run { proxy.close(); return }
        val now = SystemClock.elapsedRealtime()
        // Example: at 30 fps, QR runs at most every 200 ms (about every sixth frame), and text and
        // labels at most every 800 ms.
        val doQr = wantQr && now - lastQr >= 200
        val doText = wantText && now - lastText >= 800
        val doLabels = wantLabels && now - lastLabels >= 800
        val doFace = wantFace && now - lastFace >= faceIntervalMs
        // When nothing is due, the frame is released immediately without building an InputImage.
        if (!doQr && !doText && !doLabels && !doFace) { proxy.close(); return }

        // ML Kit is given the rotation so results come in upright image coordinates.
        val rotation = proxy.imageInfo.rotationDegrees
        // Časová značka snímku v ns → ms.
        val tsMs = proxy.imageInfo.timestamp / 1_000_000L
        val input = InputImage.fromMediaImage(mediaImage, rotation)
        // Collects every started ML Kit task so the reply waits until all of them have finished,
        // whether they succeeded or failed.
        val tasks = ArrayList<com.google.android.gms.tasks.Task<*>>()
        val qrs = ArrayList<String>()
        var textRes: String? = null
        val labels = ArrayList<Map<String, Any>>()
        var faceData: Map<String, Any>? = null
        var faceFound = false

        // The clock is updated when a pass starts, not when it finishes, so a slow pass does not
        // trigger a second one.
        if (doQr) { lastQr = now
            barcode?.process(input)?.addOnSuccessListener { codes ->
                for (c in codes) c.rawValue?.let { qrs.add(it) }
            }?.also { tasks.add(it) }
        }
        if (doText) { lastText = now
            recognizer?.process(input)?.addOnSuccessListener { textRes = it.text }?.also { tasks.add(it) }
        }
        if (doLabels) { lastLabels = now
            labeler?.process(input)?.addOnSuccessListener { list ->
                for (l in list) labels.add(mapOf("t" to l.text, "c" to l.confidence.toDouble()))
            }?.also { tasks.add(it) }
        }
        if (doFace) { lastFace = now
            // Success listeners without an executor run on the main thread, the same thread as the
            // whenAllComplete listener below, so these locals are filled before they are read.
            faceDetector?.process(input)?.addOnSuccessListener { faces ->
                faceFound = true
                // Only the largest face by bounding-box area is reported.
                val f = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                if (f != null) {
                    // Při otočení o 90/270° se prohodí šířka a výška snímku.
                    val landscape = rotation % 180 != 0
                    // Example: a 640x480 frame with rotation 90 gives vw=480 and vh=640. A face
                    // centred at x=240 then gives cx=0.5.
                    val vw = (if (landscape) input.height else input.width).toDouble().coerceAtLeast(1.0)
                    val vh = (if (landscape) input.width else input.height).toDouble().coerceAtLeast(1.0)
                    val b = f.boundingBox
                    // Missing probabilities become -1.0 so every key always has a value.
                    faceData = mapOf(
                        "yaw" to f.headEulerAngleY.toDouble(),
                        "pitch" to f.headEulerAngleX.toDouble(),
                        "roll" to f.headEulerAngleZ.toDouble(),
                        "l" to (f.leftEyeOpenProbability?.toDouble() ?: -1.0),
                        "r" to (f.rightEyeOpenProbability?.toDouble() ?: -1.0),
                        "smile" to (f.smilingProbability?.toDouble() ?: -1.0),
                        "mouth" to estimateMouthOpenness(f),
                        "ts" to tsMs,
                        // normalizovaný bbox (0–1)
                        "cx" to (b.centerX() / vw), "cy" to (b.centerY() / vh),
                        "size" to (b.width() / vw),
                    )
                }
            }?.also { tasks.add(it) }
        }

        // The frame stays open until every detector is finished with it, because InputImage wraps
        // the camera's media image.
        Tasks.whenAllComplete(tasks).addOnCompleteListener(mainExec) {
            proxy.close()
            val data = HashMap<String, Any>()
            // A face pass that found no face still sends an empty map, so Dart can tell that no
            // face was seen apart from no face check being made.
            if (doFace && faceFound) {
                data["face"] = faceData ?: emptyMap<String, Any>()
            }
            if (qrs.isNotEmpty()) data["qr"] = qrs
            val t = textRes
            // Blank recognised text is left out of the reply.
            if (!t.isNullOrBlank()) data["text"] = t
            if (labels.isNotEmpty()) data["labels"] = labels
            // Nothing is sent when every detector came back empty.
            if (data.isNotEmpty()) channel?.invokeMethod("detect", data)
        }
    }

    /// Sledování pohledu přes GazeEngine: snímek se otočí podle rotace kamery
    /// a výsledek jde do Dartu jako "gaze".
    private fun analyzeGaze(
        g: GazeEngine,
        proxy: ImageProxy,
        mainExec: java.util.concurrent.Executor,
    ) {
        val now = SystemClock.elapsedRealtime()
        // Shares lastFace and faceIntervalMs with the face path, so the same interval throttles
        // gaze.
        if (now - lastFace < faceIntervalMs) { proxy.close(); return }  // rate-limit
        lastFace = now
        val tsMs: Long
        val bmp: android.graphics.Bitmap?
        try {
            tsMs = proxy.imageInfo.timestamp / 1_000_000L
            val rot = proxy.imageInfo.rotationDegrees
            // The bitmap is a separate copy, which lets the proxy be closed before the model runs.
            val raw = proxy.toBitmap()
            bmp = if (rot == 0) raw else {
                val m = Matrix().apply { postRotate(rot.toFloat()) }
                // Example: rotation 90 on a 640x480 frame yields a 480x640 upright bitmap for the
                // engine.
                android.graphics.Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "gaze snímek: ${e.message}"); return
        } finally {
            // Runs on success and on failure, so the frame is always returned to CameraX.
            proxy.close()
        }
        if (bmp == null) return
        val data = try {
            // The model runs on the analyzer thread. A failure drops this frame only.
            g.process(bmp, tsMs)
        } catch (e: Exception) {
            Log.w(TAG, "gaze: ${e.message}"); return
        }
        // Channel calls are made on the main thread, hence the hop.
        mainExec.execute {
            channel?.invokeMethod("detect", mapOf("gaze" to data))
        }
    }

    /// Hrubý odhad otevřenosti pusy (0=zavřená, 1=doširoka) z kontur rtů:
    /// jejich mezera vs výška obličeje.
    private fun estimateMouthOpenness(f: Face): Double {
        // Clamped to at least 1 so the ratios below never divide by zero.
        val faceH = f.boundingBox.height().toDouble().coerceAtLeast(1.0)
        val upper = f.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points
        val lower = f.getContour(FaceContour.LOWER_LIP_TOP)?.points
        // Example: with faceH 200 and a lip gap of 10, the ratio is 0.05, which gives
        // (0.05-0.02)/0.085 ≈ 0.35.
        if (upper != null && upper.isNotEmpty() && lower != null && lower.isNotEmpty()) {
            // The middle point of each lip contour stands for the mouth centre.
            val u = upper[upper.size / 2]
            val l = lower[lower.size / 2]
            val gap = hypot((l.x - u.x).toDouble(), (l.y - u.y).toDouble())
            // zavřená pusa ≈ 0.02, doširoka ≈ 0.105 výšky obličeje
            return ((gap / faceH - 0.020) / 0.085).coerceIn(0.0, 1.0)
        }
        // záloha: spodek úst vs koutky (nos musí být nalezen)
        val bL = f.getLandmark(FaceLandmark.MOUTH_BOTTOM)?.position
        val nose = f.getLandmark(FaceLandmark.NOSE_BASE)?.position
        val mL = f.getLandmark(FaceLandmark.MOUTH_LEFT)?.position
        val mR = f.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position
        // The nose landmark is required here but not used in the calculation.
        if (bL != null && nose != null && mL != null && mR != null) {
            val cornerY = (mL.y + mR.y) * 0.5f
            val drop = (bL.y - cornerY).toDouble().coerceAtLeast(0.0)
            // Example: with faceH 200 and the mouth bottom 15 below the corner average, the ratio
            // is 0.075, which gives (0.075-0.035)/0.075 ≈ 0.53. Ratios up to 0.035 give 0.
            return ((drop / faceH - 0.035) / 0.075).coerceIn(0.0, 1.0)
        }
        // -1.0 means neither the contours nor the landmarks were available.
        return -1.0
    }

    /**
     * Also called from start and from start's error path, so each step tolerates parts that were
     * never created.
     */
    fun stop() {
        // Moving the background owner to CREATED stops any headless camera bound to it.
        try { bgOwner.stop() } catch (_: Exception) {}
        gaze?.close(); gaze = null
        // Doběhlo-li sledování, skonči jeho screen-on — ale neruš uživatelův vlastní override.
        (ctx as? Activity)?.let { act ->
            if (!ScreenKeep.userWantsScreenOn) {
                // The keep-screen-on flag is cleared only if the user has not asked to keep the
                // screen on.
                act.runOnUiThread { act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
        }
        // Failures during teardown are ignored, so the steps after them still run.
        try { provider?.unbindAll() } catch (_: Exception) {}
        provider = null; camera = null
        try { entry?.release() } catch (_: Exception) {}
        entry = null
        // shutdown lets an analysis already in progress finish. Clearing the field also cancels a
        // start whose provider is still loading.
        executor?.shutdown(); executor = null
        try {
            barcode?.close(); recognizer?.close(); labeler?.close(); faceDetector?.close()
        } catch (_: Exception) {}
        barcode = null; recognizer = null; labeler = null; faceDetector = null
        // wantGaze, wantHeadless and faceIntervalMs are kept; the next "start" call overwrites
        // them.
        wantQr = false; wantText = false; wantLabels = false; wantFace = false
    }

    /// Životní cyklus pro headless běh (bez TextureView), aby Camera žila v pozadí.
    private class BgLifecycleOwner : LifecycleOwner {
        /**
         * A registry begins in INITIALIZED. start() drives it straight to RESUMED, which makes the
         * bound camera active.
         */
        val reg = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = reg
        fun start() { reg.currentState = Lifecycle.State.RESUMED }
        fun stop() {
            // Stops at CREATED rather than DESTROYED, because a destroyed lifecycle can never be
            // resumed and this owner is reused.
            if (reg.currentState.isAtLeast(Lifecycle.State.INITIALIZED))
                reg.currentState = Lifecycle.State.CREATED
        }
    }
}
