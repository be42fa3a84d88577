// Stand-in for the Flutter engine's EventChannel: registers its stream handler on the messenger by
// name, so that the host side can open and close the event stream.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }
}
