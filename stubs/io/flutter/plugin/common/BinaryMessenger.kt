// Stand-in for the Flutter engine's messenger: one handler per channel name, no codec, no engine.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // What the host does: sends a call to a channel. A channel with no handler is not implemented.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The handler runs inside send; Flutter delivers calls later, through the engine.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
