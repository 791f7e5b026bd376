/*
 * Stand-in for Flutter's DartExecutor, the messenger between the native channels and Dart. Calls pass
 * as objects, with no codec; whoever plays Dart (the console, a test) calls in with invokeFromDart and
 * hears the native side's calls through dartListener.
 */
package io.flutter.embedding.engine.dart

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: hears every call the native side makes (channel, method, arguments). */
    var dartListener: ((String, String, Any?) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, method: String, arguments: Any?) {
        // As in Flutter, platform channels may be used from the main thread only.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Methods marked with @UiThread must be executed on the main thread. Current thread: ${Thread.currentThread().name}"
        }
        dartListener?.invoke(channel, method, arguments)
    }

    /** A call from Dart; a channel nobody handles answers notImplemented (MissingPluginException in Dart). */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
