/* Stand-in for Flutter's BinaryMessenger: method calls pass as objects, with no codec. */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, method: String, arguments: Any?)
}
