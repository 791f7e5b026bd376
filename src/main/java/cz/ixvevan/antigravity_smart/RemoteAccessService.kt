package cz.ixvevan.antigravity_smart

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.hypot

/**
 * Služba Přístupnosti „HlavovýKurzor“: kliká, drží, posouvá a vrací se zpět/domů tam, kam
 * ukazuje kurzor ovládaný hlavou, a hledá nejbližší klikatelný prvek pro přichycení kurzoru.
 */
class RemoteAccessService : AccessibilityService() {

    /** Cíl přichycení v px obrazovky; kotva je ve středu rámečku prvku. */
    class SnapTarget(val anchorX: Float, val anchorY: Float, val rect: Rect)

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        SystemCursorOverlay.onAccessibilityChanged()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        SystemCursorOverlay.onAccessibilityChanged()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun back(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

    fun home(): Boolean = performGlobalAction(GLOBAL_ACTION_HOME)

    fun cursorTapRaw(x: Float, y: Float): Boolean = stroke(Path().apply { moveTo(x, y) }, TAP_MS)

    fun cursorLongPressRaw(x: Float, y: Float): Boolean = stroke(Path().apply { moveTo(x, y) }, LONG_PRESS_MS)

    /** Tah prstem středem obrazovky; posuv nahoru táhne dolů a naopak. */
    fun cursorScrollRaw(up: Boolean): Boolean {
        val dm = resources.displayMetrics
        val x = dm.widthPixels / 2f
        val top = dm.heightPixels * 0.3f
        val bottom = dm.heightPixels * 0.7f
        val path = Path().apply {
            if (up) { moveTo(x, top); lineTo(x, bottom) } else { moveTo(x, bottom); lineTo(x, top) }
        }
        return stroke(path, SCROLL_MS)
    }

    private fun stroke(path: Path, durationMs: Long): Boolean = dispatchGesture(
        GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, durationMs)).build(),
        null, null,
    )

    /**
     * Nejbližší viditelný klikatelný prvek aktivního okna do vzdálenosti radiusPx od bodu (vzdálenost
     * k jeho rámečku, uvnitř 0; při shodě vyhrává menší). Prvky přes většinu obrazovky se nepočítají.
     */
    fun findSnapTarget(px: Float, py: Float, radiusPx: Float, screenW: Int, screenH: Int): SnapTarget? {
        val root = rootInActiveWindow ?: return null
        val maxArea = screenW.toLong() * screenH / 2
        var best: Rect? = null
        var bestDist = Double.MAX_VALUE
        val stack = ArrayDeque<AccessibilityNodeInfo>()
        stack.add(root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            for (i in 0 until node.childCount) node.getChild(i)?.let { stack.add(it) }
            if (!node.isClickable || !node.isVisibleToUser) continue
            val r = Rect()
            node.getBoundsInScreen(r)
            val area = r.width().toLong() * r.height()
            if (r.isEmpty || area > maxArea) continue
            val dx = maxOf(r.left - px, 0f, px - r.right)
            val dy = maxOf(r.top - py, 0f, py - r.bottom)
            val dist = hypot(dx.toDouble(), dy.toDouble())
            val b = best
            if (dist > radiusPx) continue
            if (b == null || dist < bestDist || (dist == bestDist && area < b.width().toLong() * b.height())) {
                best = r; bestDist = dist
            }
        }
        return best?.let { SnapTarget(it.exactCenterX(), it.exactCenterY(), it) }
    }

    companion object {
        private const val TAP_MS = 60L
        private const val LONG_PRESS_MS = 800L
        private const val SCROLL_MS = 300L

        @Volatile private var instance: RemoteAccessService? = null

        /** Připojená služba, nebo null, když ji uživatel nezapnul. */
        fun getInstance(): RemoteAccessService? = instance
    }
}
