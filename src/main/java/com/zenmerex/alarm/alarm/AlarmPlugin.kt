/*
 * Bridges the Dart side to the native alarm code: onAttachedToEngine builds AlarmPluginService and
 * registers this object on both channels. onMethodCall routes each method to that service or
 * answers directly, and onListen keeps the event sink. The sink, the attached instance and the
 * fired alarm's intent data live in the companion, so other code can reach them. Detaching clears
 * the sink and instance but leaves intentData as it is.
 */
package com.zenmerex.alarm.alarm

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The class the Flutter engine loads. Method calls from the Dart side go to AlarmPluginService,
 * and events (log lines, the end of a time zone reschedule) go back through the event stream.
 */
class AlarmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set only on attach, so a method call before attaching fails on the lateinit access.
     */
    private lateinit var context: Context
    private lateinit var alarmPluginService: AlarmPluginService
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    companion object {
        const val METHOD_CHANNEL = "com.zenmerex.alarm/alarm"
        const val EVENT_CHANNEL = "com.zenmerex.alarm/events"

        var instance: AlarmPlugin? = null
        var eventSink: EventChannel.EventSink? = null
        private var intentData: Map<String, Any?>? = null

        /** Keeps the fired alarm's audio data until the Dart side asks for it with getIntentData. */
        fun setIntentData(data: Map<String, Any?>) {
            intentData = data
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        alarmPluginService = AlarmPluginService(context)
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also { it.setStreamHandler(this) }
        instance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        eventSink = null
        instance = null
    }

    fun triggerEvent(event: Map<String, Any?>) {
        // Events are dropped without error while no Dart listener is subscribed.
        eventSink?.success(event)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAlarm" -> alarmPluginService.setAlarm(call, result)
            "stopAlarm" -> alarmPluginService.stopAlarm(
                call.argument<Int>("id")!!,
                call.argument<String>("action"),
                call.argument<String>("formattedDateUI"),
                context,
                result
            )
            "isAlarmReceiverIntentExist" ->
                result.success(alarmPluginService.isAlarmReceiverIntentExist(context, call.argument<Int>("id")!!))
            "getIntentData" -> result.success(intentData)
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
