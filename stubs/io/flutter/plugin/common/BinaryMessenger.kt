// Stand-in for the Flutter engine's BinaryMessenger: keeps each channel's handler by name and lets
// the host side (the Dart side, here a test or the example) reach them as the engine does.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodCallHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    /** Delivers a method call to the channel's handler; a channel with none answers notImplemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        methodCallHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** Opens the channel's event stream with the given sink. */
    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    /** Closes the channel's event stream. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
