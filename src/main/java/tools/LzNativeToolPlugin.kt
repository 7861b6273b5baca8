/*
 * Exposes a method channel named by CHANNEL and handles its calls through an instance bound to the
 * registrar's activity. Only LzFaceAuth is recognised, and every other name gets notImplemented.
 */
package tools

import android.app.Activity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class LzNativeToolPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {
    companion object{
        var CHANNEL = "LzNativeToolPlugin"
        var LzFaceAuth = "LzFaceAuth"
        /**
         * This stays null until registerWith runs, and each later registration replaces it.
         */
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            // The !! throws if the registrar has no activity attached.
            val plugin = LzNativeToolPlugin(registrar.activity()!!)
            channel!!.setMethodCallHandler(plugin)
        }
    }
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method.equals("LzFaceAuth")) {
            // Face authentication is not handled; the arguments are read but unused
            val arguments = methodCall.arguments
        } else {
            result.notImplemented()
        }
    }

}
