/*
 * Draws a head-driven cursor, a column of round dock buttons at the left edge, optional scroll
 * zones at the right edge and a highlight around the current snap target, all in a full-screen
 * window that lets touches pass through while the app is in the background. Flutter pushes state
 * through the "update" method call. That call stores the values in volatile fields, recomputes the
 * snap target, attaches or detaches the window in syncWindow and requests a redraw, and CursorView
 * reads the same fields on every frame. Clicks from Flutter become either dock actions or
 * accessibility taps. Dock geometry always comes from dockCenters, so hit testing and drawing
 * agree. Positions cross the channel as fractions 0..1 of the real screen size and are scaled to
 * pixels here.
 */
package cz.ixvevan.antigravity_smart

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.exp
import kotlin.math.hypot

/**
 * Kurzor ovládaný hlavou, vykreslený přes celou obrazovku, když je aplikace v pozadí.
 * Ovládá se z Flutteru kanálem `head_overlay`.
 *
 * Okno propouští dotyky (`FLAG_NOT_TOUCHABLE`); klik a dlouhý stisk provádí [RemoteAccessService].
 */
object SystemCursorOverlay {
    private const val TAG = "SystemCursorOverlay"
    /**
     * The Dart side must create its MethodChannel with exactly this name, or calls in both
     * directions go nowhere.
     */
    private const val CHANNEL = "cz.ixvevan.antigravity_smart/head_overlay"

    /**
     * Window changes, toasts and invokeMethod calls back to Flutter are posted to this main-thread
     * handler, because WindowManager views and platform channels must be used from the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var appCtx: Context? = null
    /**
     * Non-null exactly while a window is attached. currentWm is the manager it was added with, so
     * removeView goes to the same manager. attachedWithA11y records whether the window was added
     * as an accessibility overlay.
     */
    private var overlayView: CursorView? = null
    private var currentWm: WindowManager? = null
    private var attachedWithA11y = false

    /**
     * The show flag from the last update. The window is visible only while this is true and the
     * app is in the background.
     */
    @Volatile private var wantShow = false
    /**
     * Flutter sends a counter as "pulse". Any change to it, not only an increase, restarts the 360
     * ms tap-ring animation from pulseStartMs.
     */
    private var lastPulseSeq = 0
    private var pulseStartMs = 0L
    /**
     * Uptime of the last missing-accessibility toast, used to show at most one toast every 4 s.
     */
    private var lastWarnToastMs = 0L

    /**
     * Last cursor target as fractions of the real screen, clamped to 0..1; the defaults put it at
     * the centre.
     */
    @Volatile private var targetNx = 0.5f
    @Volatile private var targetNy = 0.5f
    /**
     * Dwell progress 0..1, drawn as an arc around the cursor. Values up to 0.02 draw nothing.
     */
    @Volatile private var progress = 0f
    @Volatile private var winking = false
    /**
     * While paused, non-dock clicks are refused, and scroll zones and snapping are turned off.
     */
    @Volatile private var paused = false
    @Volatile private var facePresent = false
    // Vzhled kurzoru, zóny posuvu, dok a přichycení k prvkům.
    @Volatile private var cursorScale = 1f
    @Volatile private var scrollZones = true
    /**
     * -1 highlights the upper scroll zone and 1 the lower one. Any non-zero value also disables
     * snapping.
     */
    @Volatile private var hoverZone = 0
    @Volatile private var recenterEnabled = true
    @Volatile private var recenterPending = false
    @Volatile private var snapEnabled = true
    /**
     * The search radius is in dp and is multiplied by density before lookup. snapStrength is the
     * fraction of the distance the cursor is pulled toward the anchor; 1 lands exactly on it.
     */
    @Volatile private var snapRadiusDp = 48f
    @Volatile private var snapStrength = 0.78f
    /**
     * Computed during update and reused by onDraw and handleSystemClick, so the drawn cursor and
     * the tapped point use the same target.
     */
    @Volatile private var currentSnap: RemoteAccessService.SnapTarget? = null

    /** Zda je aplikace v popředí; změnu hlásí Flutteru a přepočítá okno kurzoru. */
    @Volatile var appInForeground = true
        set(value) {
            // The field is written before posting, so syncWindow on the main thread already sees
            // the new foreground state.
            field = value
            main.post {
                try {
                    // An exception from invokeMethod is swallowed so that syncWindow below still
                    // runs.
                    channel?.invokeMethod("foreground", value)
                } catch (_: Exception) {
                }
                syncWindow()
            }
        }

    /**
     * Must be called before Flutter sends anything. Only the application context is kept, so no
     * activity is held by this singleton.
     */
    fun register(messenger: BinaryMessenger, context: Context) {
        appCtx = context.applicationContext
        channel = MethodChannel(messenger, CHANNEL)
        // Every branch answers through result. An exception in any branch becomes a channel error
        // with code "overlay".
        channel!!.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "update" -> {
                        // Missing arguments fall back to defaults, so an update without "show"
                        // hides the cursor. Dart numbers arrive as Double and are converted to
                        // Float and clamped.
                        wantShow = call.argument<Boolean>("show") ?: false
                        targetNx = (call.argument<Double>("nx")?.toFloat() ?: 0.5f).coerceIn(0f, 1f)
                        targetNy = (call.argument<Double>("ny")?.toFloat() ?: 0.5f).coerceIn(0f, 1f)
                        progress = (call.argument<Double>("progress")?.toFloat() ?: 0f).coerceIn(0f, 1f)
                        winking = call.argument<Boolean>("winking") ?: false
                        paused = call.argument<Boolean>("paused") ?: false
                        facePresent = call.argument<Boolean>("face") ?: false
                        // Example: a scale of 3.0 clamps to 2.0, so the ring radius becomes 40 dp.
                        cursorScale = (call.argument<Double>("scale")?.toFloat() ?: 1f).coerceIn(0.7f, 2.0f)
                        scrollZones = call.argument<Boolean>("scrollZones") ?: true
                        hoverZone = call.argument<Int>("hoverZone") ?: 0
                        recenterEnabled = call.argument<Boolean>("recenterEnabled") ?: true
                        recenterPending = call.argument<Boolean>("recenterPending") ?: false
                        snapEnabled = call.argument<Boolean>("snapEnabled") ?: true
                        // Example: 200 clamps to 110 dp and 5 clamps to 16 dp. Strength is kept
                        // within 0.2..1.
                        snapRadiusDp = (call.argument<Double>("snapRadiusDp")?.toFloat() ?: 48f).coerceIn(16f, 110f)
                        snapStrength = (call.argument<Double>("snapStrength")?.toFloat() ?: 0.78f).coerceIn(0.2f, 1f)

                        val pulse = call.argument<Int>("pulse") ?: 0
                        // Example: going from 3 to 4 starts a pulse, while resending 4 on later
                        // updates does not restart it.
                        if (pulse != lastPulseSeq) {
                            lastPulseSeq = pulse
                            pulseStartMs = SystemClock.uptimeMillis()
                        }
                        // Snap is computed before syncWindow and the redraw, so the frame uses the
                        // fresh currentSnap. The same data goes back to Flutter as the reply.
                        val snap = updateSnapState(targetNx, targetNy)
                        syncWindow()
                        // Does nothing when no view exists. A newly added view draws on its own.
                        overlayView?.onTargetUpdated()
                        result.success(snap)
                    }
                    "click" -> {
                        // Coordinates left out of the call default to the last target from update.
                        val nx = (call.argument<Double>("nx")?.toFloat() ?: targetNx).coerceIn(0f, 1f)
                        val ny = (call.argument<Double>("ny")?.toFloat() ?: targetNy).coerceIn(0f, 1f)
                        result.success(handleSystemClick(nx, ny))
                    }
                    "longPress" -> {
                        val nx = (call.argument<Double>("nx")?.toFloat() ?: targetNx).coerceIn(0f, 1f)
                        val ny = (call.argument<Double>("ny")?.toFloat() ?: targetNy).coerceIn(0f, 1f)
                        result.success(handleSystemClick(nx, ny, longPress = true))
                    }
                    "sysAction" -> {
                        // Unknown actions, and a missing accessibility service, both reply false.
                        val a = call.argument<String>("action") ?: ""
                        result.success(
                            when (a) {
                                "back" -> RemoteAccessService.getInstance()?.back() == true
                                "home" -> RemoteAccessService.getInstance()?.home() == true
                                else -> false
                            },
                        )
                    }
                    "scroll" -> {
                        // Posuv obsahu přes službu Přístupnosti.
                        val up = call.argument<Boolean>("up") ?: false
                        // Replies false when the accessibility service is not running.
                        result.success(RemoteAccessService.getInstance()?.cursorScrollRaw(up) == true)
                    }
                    "status" -> {
                        val cur = appCtx
                        // Reports whether the service instance exists, whether overlay drawing is
                        // allowed and the current foreground flag.
                        val perm = cur != null && android.provider.Settings.canDrawOverlays(cur)
                        result.success(
                            mapOf(
                                "a11y" to (RemoteAccessService.getInstance() != null),
                                "overlayPerm" to perm,
                                "inForeground" to appInForeground,
                            ),
                        )
                    }
                    "requestOverlayPerm" -> {
                        val cur = appCtx
                        // Opens the overlay settings for this package only when permission is
                        // missing. NEW_TASK is required because the start comes from the
                        // application context.
                        if (cur != null && !android.provider.Settings.canDrawOverlays(cur)) {
                            val intent =
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    android.net.Uri.parse("package:${cur.packageName}"),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            cur.startActivity(intent)
                        }
                        // True means the request was handled, not that permission was granted.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                Log.w(TAG, "${call.method}: ${e.message}")
                result.error("overlay", e.message, null)
            }
        }
    }

    /** Po zapnutí či vypnutí Přístupnosti znovu připojí okno jako vrstvu, která odpovídá. */
    fun onAccessibilityChanged() {
        // Runs on the main thread. A window whose type no longer matches the service (a plain
        // overlay once the service exists, an accessibility overlay once it is gone) is removed,
        // so that syncWindow re-adds it with the right type. A matching window is only invalidated.
        main.post {
            if (overlayView != null && attachedWithA11y != (RemoteAccessService.getInstance() != null)) {
                detachWindow()
            }
            syncWindow()
        }
    }

    private fun shouldDisplayOverlay(): Boolean = wantShow && !appInForeground

    /**
     * Has three outcomes: detach when the cursor should not show, invalidate an existing window,
     * or create one. An existing window is never changed to a different type here.
     */
    private fun syncWindow() {
        if (!shouldDisplayOverlay()) {
            if (overlayView != null) detachWindow()
            return
        }
        val existing = overlayView
        if (existing != null) {
            existing.invalidate()
            return
        }
        val a11y = RemoteAccessService.getInstance()
        // The service is preferred as the window's context. Without it, the overlay permission is
        // required; if that is missing the cursor silently stays hidden, and the next update tries
        // again.
        val cur = a11y ?: appCtx ?: return
        if (a11y == null && !android.provider.Settings.canDrawOverlays(cur)) return
        try {
            val wm = cur.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // S Přístupností vrstva Přístupnosti, bez ní běžné překrytí (vyžaduje oprávnění k překrytí).
            val type =
                if (a11y != null) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // NOT_TOUCHABLE lets every touch reach the apps underneath, and NOT_FOCUSABLE leaves
            // key focus alone. KEEP_SCREEN_ON holds the display on while the cursor shows. The
            // layout flags let the window cover the whole screen, system bars included.
            val flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            val lp =
                WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT,
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    // Okno zasahuje i do výřezu displeje, aby souřadnice kurzoru odpovídaly celé obrazovce.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            // State is recorded only after addView succeeds. On failure the fields are cleared, so
            // the next sync tries again.
            val view = CursorView(cur)
            wm.addView(view, lp)
            overlayView = view
            currentWm = wm
            attachedWithA11y = a11y != null
        } catch (e: Exception) {
            Log.w(TAG, "syncWindow addView error: ${e.message}")
            overlayView = null
            currentWm = null
        }
    }

    private fun detachWindow() {
        val view = overlayView
        val wm = currentWm
        // Fields are cleared before removeView, so a later syncWindow builds a fresh window even
        // when removal throws.
        overlayView = null
        currentWm = null
        if (view != null && wm != null) {
            try {
                wm.removeView(view)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Uses real metrics, system bars included, to match the full-screen coordinate space. Each
     * side is at least 1, so division and coerceIn ranges stay valid.
     */
    private fun realScreenSize(ctx: Context): Pair<Int, Int> {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels.coerceAtLeast(1) to metrics.heightPixels.coerceAtLeast(1)
    }

    /** Středy dokovacích tlačítek u levého okraje, svisle kolem středu obrazovky. */
    private fun dockCenters(screenW: Int, screenH: Int, density: Float): List<Pair<Float, Float>> {
        // Example at density 2.75: x is 88 px, and the step is 24·2.25·2.75 = 148.5 px. On a 2400
        // px tall screen the five centres sit at 1200 ± 297 and 1200 ± 148.5.
        val cx = 32f * density
        val r = 24f * 2.25f * density
        val cy = screenH * 0.5f
        // Bez vycentrování (recenterEnabled = false) jsou jen čtyři tlačítka.
        return if (recenterEnabled) {
            listOf(
                cx to cy - r * 2f,
                cx to cy - r * 1f,
                cx to cy,
                cx to cy + r * 1f,
                cx to cy + r * 2f,
            )
        } else {
            listOf(
                cx to cy - r * 1.5f,
                cx to cy - r * 0.5f,
                cx to cy + r * 0.5f,
                cx to cy + r * 1.5f,
            )
        }
    }

    /** Index dokovacího tlačítka pod bodem, nebo -1. */
    private fun hitDockButton(px: Float, py: Float, screenW: Int, screenH: Int, density: Float): Int {
        // The hit radius of 30 dp exceeds the 22 dp drawn radius. Centres are 54 dp apart, so
        // neighbouring hit circles overlap by 6 dp, and the lower index wins because the loop
        // returns on the first match.
        val r = 30f * density
        dockCenters(screenW, screenH, density).forEachIndexed { i, (cx, cy) ->
            if (hypot((px - cx).toDouble(), (py - cy).toDouble()) <= r) return i
        }
        return -1
    }

    /** Najde cíl přichycení pod kurzorem a vrátí ho v normovaných souřadnicích. */
    private fun updateSnapState(nx: Float, ny: Float): Map<String, Any?> {
        // In every early exit currentSnap is cleared, so onDraw and clicks never use a stale
        // target.
        if (appInForeground || !snapEnabled || paused || !facePresent || hoverZone != 0) {
            currentSnap = null
            return mapOf("snapped" to false)
        }
        val a11y = RemoteAccessService.getInstance() ?: run {
            currentSnap = null
            return mapOf("snapped" to false)
        }
        val (screenW, screenH) = realScreenSize(a11y)
        // Density is floored at 1, so the search radius in pixels is never smaller than the dp
        // value.
        val density = a11y.resources.displayMetrics.density.coerceAtLeast(1f)
        // Pixels are clamped to 1..size−1 to stay inside the screen.
        val px = (nx * screenW).coerceIn(1f, screenW - 1f)
        val py = (ny * screenH).coerceIn(1f, screenH - 1f)
        // No snapping over the dock, so its buttons keep exact hit testing.
        if (hitDockButton(px, py, screenW, screenH, density) >= 0) {
            currentSnap = null
            return mapOf("snapped" to false)
        }
        // Example: 48 dp at density 2.75 gives a 132 px search radius.
        val snap = a11y.findSnapTarget(px, py, snapRadiusDp * density, screenW, screenH)
        currentSnap = snap
        if (snap == null) return mapOf("snapped" to false)
        // Anchor and bounds are returned as screen fractions; for example, anchorX 540 on a 1080
        // px wide screen becomes 0.5.
        return mapOf(
            "snapped" to true,
            "ax" to (snap.anchorX / screenW.toFloat()).toDouble(),
            "ay" to (snap.anchorY / screenH.toFloat()).toDouble(),
            "l" to (snap.rect.left / screenW.toFloat()).toDouble(),
            "t" to (snap.rect.top / screenH.toFloat()).toDouble(),
            "r" to (snap.rect.right / screenW.toFloat()).toDouble(),
            "b" to (snap.rect.bottom / screenH.toFloat()).toDouble(),
        )
    }

    /** Klik nebo dlouhý stisk v reálných px; buď dok (pauza/zpět/domů/aplikace/vycentrování), nebo Přístupnost. */
    private fun handleSystemClick(nx: Float, ny: Float, longPress: Boolean = false): Boolean {
        // The service serves as context when it exists, otherwise the application context does.
        // Without either, the click fails.
        val a11y = RemoteAccessService.getInstance()
        val cur = a11y ?: appCtx ?: return false
        val (screenW, screenH) = realScreenSize(cur)
        val density = cur.resources.displayMetrics.density
        val px = (nx * screenW).coerceIn(1f, screenW - 1f)
        val py = (ny * screenH).coerceIn(1f, screenH - 1f)
        // The dock is tested before the pause check, so dock buttons, the pause toggle among them,
        // keep working while paused.
        val dockIdx = hitDockButton(px, py, screenW, screenH, density)
        if (dockIdx >= 0) {
            // Vizuální odezva i při ťuknutí na dok
            pulseStartMs = SystemClock.uptimeMillis()
            overlayView?.invalidate()
            when (dockIdx) {
                // Pausing is toggled on the Flutter side; this code only forwards the request on
                // the main thread.
                0 -> main.post { try { channel?.invokeMethod("dockAction", "togglePause") } catch (_: Exception) {} }
                1 -> if (!paused) { RemoteAccessService.getInstance()?.back() }
                2 -> if (!paused) { RemoteAccessService.getInstance()?.home() }
                3 -> {
                    // REORDER_TO_FRONT and SINGLE_TOP bring back an existing MainActivity instead
                    // of stacking a new one. NEW_TASK allows starting from a non-activity context.
                    val intent =
                        Intent(cur, MainActivity::class.java).apply {
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                            )
                        }
                    cur.startActivity(intent)
                }
                // Index 4 can only be hit while recenterEnabled is true, because the four-button
                // layout has no fifth centre.
                4 -> main.post { try { channel?.invokeMethod("dockAction", "recenterTap") } catch (_: Exception) {} }
            }
            // Any dock hit replies true, whether or not the action itself succeeded.
            return true
        }
        if (paused) return false
        // Bez služby Přístupnosti se ji pokusíme zapnout sami.
        val svc = RemoteAccessService.getInstance() ?: run {
            // The instance is read again after the attempt, in case the attempt made the service
            // available.
            BackgroundRun.trySelfEnableAccessibility(cur)
            RemoteAccessService.getInstance()
        }
        if (svc == null) {
            val now = SystemClock.uptimeMillis()
            // Example: a second failure 3 s after a toast shows nothing, while one 5 s after shows
            // a new toast.
            if (now - lastWarnToastMs > 4000L) {
                lastWarnToastMs = now
                main.post {
                    android.widget.Toast.makeText(
                        cur,
                        "Pro klikání mimo aplikaci zapněte: Nastavení → Přístupnost → HlavovýKurzor",
                        android.widget.Toast.LENGTH_LONG,
                    ).show()
                }
            }
            return false
        }
        // The pulse starts before the gesture is sent, giving visual feedback even if the gesture
        // fails.
        pulseStartMs = SystemClock.uptimeMillis()
        overlayView?.invalidate()
        // The snap found in the last update is preferred, so the tap lands where the cursor was
        // drawn. A fresh lookup happens only when none is stored.
        val snap = if (snapEnabled) {
            currentSnap ?: svc.findSnapTarget(px, py, snapRadiusDp * density, screenW, screenH)
        } else null
        // Example: px 500, anchor 540 and strength 0.78 give 500 + 40·0.78 = 531.2.
        val snappedPx = if (snap != null) px + (snap.anchorX - px) * snapStrength else px
        val snappedPy = if (snap != null) py + (snap.anchorY - py) * snapStrength else py
        val clickX = snappedPx.coerceIn(1f, screenW - 1f)
        val clickY = snappedPy.coerceIn(1f, screenH - 1f)
        return if (longPress) svc.cursorLongPressRaw(clickX, clickY) else svc.cursorTapRaw(clickX, clickY)
    }

    /**
     * Reads SystemCursorOverlay's fields on each frame and keeps only smoothing state of its own.
     * It schedules further frames itself while the cursor is still moving or a pulse is running.
     */
    private class CursorView(ctx: Context) : View(ctx) {
        private val density = ctx.resources.displayMetrics.density
        /**
         * -1 means no frame has been drawn yet, which forces the first frame to jump straight to
         * the target.
         */
        private var drawX = -1f
        private var drawY = -1f
        private var lastFrameMs = 0L
        /**
         * The window's on-screen origin, subtracted from screen pixels to get view coordinates.
         */
        private val loc = IntArray(2)

        /**
         * Paints are created once and reused on every frame. The dock and icon paints get their
         * colours changed during drawing.
         */
        private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(145, 0, 0, 0)
            style = Paint.Style.FILL
        }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f * density
        }
        private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        }
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#69F0AE")
            style = Paint.Style.STROKE
            strokeWidth = 4.5f * density
            strokeCap = Paint.Cap.ROUND
        }
        private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f * density
        }
        private val dockFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val dockStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.6f * density
        }
        private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2.2f * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val iconFillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
        private val snapFillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(42, 24, 255, 255)
                style = Paint.Style.FILL
            }
        private val snapStrokePaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(210, 24, 255, 255)
                style = Paint.Style.STROKE
                strokeWidth = 2.2f * density
            }
        private val arcRect = RectF()
        private val snapRectF = RectF()

        /**
         * Schedules one redraw on the next display frame.
         */
        fun onTargetUpdated() = postInvalidateOnAnimation()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val overlay = SystemCursorOverlay
            // Screen size is read on every frame, so a rotation is picked up at the next draw.
            val (screenW, screenH) = SystemCursorOverlay.realScreenSize(context)
            getLocationOnScreen(loc)
            val ox = loc[0].toFloat()
            val oy = loc[1].toFloat()

            // Cílová poloha v px obrazovky, přitažená k cíli přichycení podle snapStrength.
            var rawX = overlay.targetNx * screenW
            var rawY = overlay.targetNy * screenH
            // Snap applies only when enabled, not paused and a face is present. The pull uses the
            // same formula as handleSystemClick.
            val snap = if (overlay.snapEnabled && !overlay.paused && overlay.facePresent) overlay.currentSnap else null
            if (snap != null) {
                rawX += (snap.anchorX - rawX) * overlay.snapStrength
                rawY += (snap.anchorY - rawY) * overlay.snapStrength
            }
            val nowFrame = SystemClock.uptimeMillis()

            // Rámeček kolem cíle přichycení, převedený do souřadnic okna.
            if (snap != null) {
                val pad = 3f * density
                snapRectF.set(
                    snap.rect.left - ox - pad, snap.rect.top - oy - pad,
                    snap.rect.right - ox + pad, snap.rect.bottom - oy + pad,
                )
                canvas.drawRoundRect(snapRectF, 10f * density, 10f * density, snapFillPaint)
                canvas.drawRoundRect(snapRectF, 10f * density, 10f * density, snapStrokePaint)
            }

            // Exponenciální vyhlazení polohy; na prvním snímku nebo při mrknutí skok přímo na cíl.
            if (drawX < 0f || drawY < 0f || winking) {
                drawX = rawX
                drawY = rawY
            } else {
                // dt is clamped to 1..80 ms; without a previous frame 16 ms is assumed.
                val dt = if (lastFrameMs > 0L) ((nowFrame - lastFrameMs) / 1000f).coerceIn(0.001f, 0.08f) else 0.016f
                // alpha = 1 − e^(−28·dt) makes the easing independent of frame rate. At 16 ms
                // alpha ≈ 0.36, and at 80 ms it is ≈ 0.89.
                val alpha = (1.0 - exp((-dt * 28.0f).toDouble())).toFloat()
                drawX += (rawX - drawX) * alpha
                drawY += (rawY - drawY) * alpha
            }
            lastFrameMs = nowFrame

            // Pro zvýrazněný dok.
            val hoverIdx = SystemCursorOverlay.hitDockButton(drawX, drawY, screenW, screenH, density)

            // Dokovací tlačítka.
            run {
                val dockCentersPx = SystemCursorOverlay.dockCenters(screenW, screenH, density)
                val btnR = 22f * density
                dockCentersPx.forEachIndexed { i, (cx, cy) ->
                    val lx = cx - ox
                    val ly = cy - oy
                    val hov = i == hoverIdx
                    val isRecenter = i == 4
                    // Priority is: paused pause button first, then the pending recenter button,
                    // then hover, then the idle fill.
                    val fill = when {
                        i == 0 && SystemCursorOverlay.paused -> Color.argb(if (hov) 235 else 195, 245, 158, 11)
                        isRecenter && SystemCursorOverlay.recenterPending -> Color.argb(if (hov) 245 else 215, 22, 163, 74)
                        hov -> Color.argb(230, 14, 116, 144)
                        else -> Color.argb(155, 15, 23, 42)
                    }
                    dockFillPaint.color = fill
                    dockStrokePaint.color = if (hov) Color.parseColor("#18FFFF") else Color.argb(95, 255, 255, 255)
                    canvas.drawCircle(lx, ly, btnR, dockFillPaint)
                    canvas.drawCircle(lx, ly, btnR, dockStrokePaint)
                    // The icon scale is 0.46 of the button radius.
                    drawDockIcon(canvas, i, lx, ly, btnR * 0.46f)
                }

            }

            // Zóny posuvu u pravého okraje (nahoru / dolů).
            if (SystemCursorOverlay.scrollZones && !SystemCursorOverlay.paused) {
                val br = 32f * density
                // Zone centres sit 12 dp plus one radius in from the right edge, at 30 % and 70 %
                // of the height.
                val zx = screenW - 12f * density - br - ox
                drawScrollZone(canvas, zx, screenH * 0.3f - oy, br, true, SystemCursorOverlay.hoverZone == -1)
                drawScrollZone(canvas, zx, screenH * 0.7f - oy, br, false, SystemCursorOverlay.hoverZone == 1)
            }

            // Samotný kurzor: halo, kruh, kříž a tečka.
            val cx = drawX - ox
            val cy = drawY - oy
            // Example: at scale 1.5 the ring radius is 30 dp.
            val r = 20f * density * SystemCursorOverlay.cursorScale
            // A missing face takes priority over paused, and paused over winking.
            val color = when {
                !SystemCursorOverlay.facePresent -> Color.argb(150, 158, 158, 158)
                SystemCursorOverlay.paused -> Color.argb(180, 255, 171, 64)
                SystemCursorOverlay.winking -> Color.parseColor("#69F0AE")
                else -> Color.parseColor("#18FFFF")
            }
            // The halo is 4 dp larger than the ring and is drawn beneath it.
            canvas.drawCircle(cx, cy, r + 4f * density, haloPaint)
            ringPaint.color = color
            canvas.drawCircle(cx, cy, r, ringPaint)
            crossPaint.color = color
            // Each cross arm runs from 0.2r to 0.6r, leaving the centre clear for the dot.
            canvas.drawLine(cx - r * 0.6f, cy, cx - r * 0.2f, cy, crossPaint)
            canvas.drawLine(cx + r * 0.2f, cy, cx + r * 0.6f, cy, crossPaint)
            canvas.drawLine(cx, cy - r * 0.6f, cx, cy - r * 0.2f, crossPaint)
            canvas.drawLine(cx, cy + r * 0.2f, cx, cy + r * 0.6f, crossPaint)
            dotPaint.color = color
            canvas.drawCircle(cx, cy, 3.5f * density, dotPaint)

            // While paused the arc is hidden unless the cursor hovers the pause button, so
            // dwelling on it still shows progress.
            if (SystemCursorOverlay.progress > 0.02f && !(SystemCursorOverlay.paused && hoverIdx != 0)) {
                val pr = r + 5f * density
                arcRect.set(cx - pr, cy - pr, cx + pr, cy + pr)
                // The arc starts at the top (−90°) and sweeps clockwise; a progress of 0.5 draws a
                // half circle.
                canvas.drawArc(arcRect, -90f, 360f * SystemCursorOverlay.progress, false, arcPaint)
            }

            val elapsed = nowFrame - SystemCursorOverlay.pulseStartMs
            // Example: at 180 ms, t is 0.5, alpha is 115 and the radius is 1.45r.
            if (SystemCursorOverlay.pulseStartMs > 0L && elapsed in 0..360) {
                val t = elapsed / 360f
                pulsePaint.color = Color.argb(((1f - t) * 230f).toInt().coerceIn(0, 255), 105, 240, 174)
                canvas.drawCircle(cx, cy, r * (1f + 0.9f * t), pulsePaint)
            }

            // Frames keep coming while the cursor is more than 0.6 px from its target or a pulse
            // is running. After that, drawing stops until the next update or invalidate.
            if (hypot((drawX - rawX).toDouble(), (drawY - rawY).toDouble()) > 0.6 ||
                (SystemCursorOverlay.pulseStartMs > 0L && elapsed < 360)
            ) {
                postInvalidateOnAnimation()
            }
        }

        /**
         * Shares the dock paints and draws a chevron; up flips its vertical direction.
         */
        private fun drawScrollZone(
            canvas: Canvas,
            cx: Float,
            cy: Float,
            r: Float,
            up: Boolean,
            active: Boolean,
        ) {
            dockFillPaint.color = if (active) Color.argb(145, 24, 255, 255) else Color.argb(95, 15, 23, 42)
            dockStrokePaint.color = if (active) Color.parseColor("#18FFFF") else Color.argb(90, 255, 255, 255)
            canvas.drawCircle(cx, cy, r, dockFillPaint)
            canvas.drawCircle(cx, cy, r, dockStrokePaint)
            val sgn = if (up) -1f else 1f
            val path = Path().apply {
                moveTo(cx - 10f * density, cy + 4f * sgn * density)
                lineTo(cx, cy - 7f * sgn * density)
                lineTo(cx + 10f * density, cy + 4f * sgn * density)
            }
            iconPaint.color = if (active) Color.BLACK else Color.argb(200, 255, 255, 255)
            canvas.drawPath(path, iconPaint)
            // iconPaint is also used for dock icons, so its white colour is restored here.
            iconPaint.color = Color.WHITE
        }

        /** Ikona každého dokového tlačítka (indexy = pořadí z SystemCursorOverlay.dockCenters). */
        private fun drawDockIcon(canvas: Canvas, index: Int, cx: Float, cy: Float, s: Float) {
            // Shapes follow the dockCenters index order. Buttons 0 and 4 change icon with the
            // paused and recenterPending state.
            when (index) {
                0 -> if (SystemCursorOverlay.paused) {
                    val p = Path().apply {
                        moveTo(cx - s * 0.55f, cy - s * 0.85f); lineTo(cx + s * 0.85f, cy); lineTo(cx - s * 0.55f, cy + s * 0.85f); close()
                    }
                    canvas.drawPath(p, iconFillPaint)
                } else {
                    canvas.drawLine(cx - s * 0.45f, cy - s * 0.75f, cx - s * 0.45f, cy + s * 0.75f, iconPaint)
                    canvas.drawLine(cx + s * 0.45f, cy - s * 0.75f, cx + s * 0.45f, cy + s * 0.75f, iconPaint)
                }
                1 -> {
                    val p = Path().apply {
                        moveTo(cx + s * 0.45f, cy - s * 0.8f); lineTo(cx - s * 0.55f, cy); lineTo(cx + s * 0.45f, cy + s * 0.8f)
                    }
                    canvas.drawPath(p, iconPaint)
                }
                2 -> {
                    val p = Path().apply {
                        moveTo(cx - s * 0.9f, cy + s * 0.05f); lineTo(cx, cy - s * 0.85f); lineTo(cx + s * 0.9f, cy + s * 0.05f)
                        moveTo(cx - s * 0.6f, cy - s * 0.1f); lineTo(cx - s * 0.6f, cy + s * 0.8f); lineTo(cx + s * 0.6f, cy + s * 0.8f); lineTo(cx + s * 0.6f, cy - s * 0.1f)
                    }
                    canvas.drawPath(p, iconPaint)
                }
                3 -> {
                    // This RectF is allocated on every draw, unlike the shared arcRect and
                    // snapRectF.
                    val body = RectF(cx - s * 0.58f, cy - s * 0.9f, cx + s * 0.58f, cy + s * 0.9f)
                    canvas.drawRoundRect(body, 3f * density, 3f * density, iconPaint)
                    canvas.drawCircle(cx, cy + s * 0.58f, 1.4f * density, iconFillPaint)
                }
                4 -> if (SystemCursorOverlay.recenterPending) {
                    val p = Path().apply {
                        moveTo(cx - s * 0.65f, cy + s * 0.05f); lineTo(cx - s * 0.15f, cy + s * 0.55f); lineTo(cx + s * 0.72f, cy - s * 0.5f)
                    }
                    canvas.drawPath(p, iconPaint)
                } else {
                    canvas.drawCircle(cx, cy, s * 0.62f, iconPaint)
                    canvas.drawCircle(cx, cy, 2f * density, iconFillPaint)
                    canvas.drawLine(cx - s * 0.9f, cy, cx - s * 0.35f, cy, iconPaint)
                    canvas.drawLine(cx + s * 0.35f, cy, cx + s * 0.9f, cy, iconPaint)
                    canvas.drawLine(cx, cy - s * 0.9f, cx, cy - s * 0.35f, iconPaint)
                    canvas.drawLine(cx, cy + s * 0.35f, cx, cy + s * 0.9f, iconPaint)
                }
            }
        }

    }
}
