/*
 * Test harness for the channel layer. The constructor shapes the Robolectric phone's USB and
 * Bluetooth state, starts MainActivity, then installs a listener that records every native-to-Dart
 * call. call sends one method from the Dart side and returns its reply after the main looper has
 * run. Tests read the replies and the events list together.
 */
package com.dzd.cbm

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side: sets the simulated phone up as a user's would be, starts the real
 * MainActivity, and sends calls on its channels, keeping each reply and every event sent back.
 */
class DartSide(usbHost: Boolean = true, adapterAttached: Boolean = true, usbGranted: Boolean = true) {
    /**
     * kind is success, error, notImplemented or no reply; map, state and data assume the reply
     * value is a map and fail otherwise.
     */
    class Reply(val kind: String, val value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val map get() = value as Map<String, Any?>
        val state get() = map["state"]
        val data get() = map["data"]
        override fun toString() = "$kind ${encode(value)}"
    }

    val activity: MainActivity
    val events = mutableListOf<Pair<String, MethodCall>>()

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost)
        // The adapter is attached with permission granted or refused according to usbGranted; with
        // adapterAttached false, no USB device exists at all.
        if (adapterAttached) {
            val reader = object : IUsbSerialReader {
                override fun getSerial(packageName: String?) = "CH340-0001"
                override fun asBinder(): IBinder? = null
            }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "wch.cn", "USB Serial",
                "2.64", arrayOf<UsbConfiguration>(), "CH340-0001", false, false, false, false, false).build(reader)
            shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, usbGranted)
        }
        // Bluetooth is switched on before the activity starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The listener is installed after setup, so anything sent during startup is not recorded.
        activity.flutterEngine.setDartListener { channel, call -> events += channel to call }
    }

    fun call(channel: String, method: String, arguments: Any? = emptyMap<String, Any>()): Reply {
        // Stays no reply when the handler never answers, which is how tests detect silence.
        var reply = Reply("no reply", null)
        activity.flutterEngine.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply("error", "$errorCode: $errorMessage") }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        // Runs the tasks posted to the main looper, so replies or events sent later through it
        // land before this returns.
        idle()
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until an event with that method name has come, or two seconds pass. */
    fun awaitEvent(method: String): MethodCall? {
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            idle()
            // lastOrNull returns the newest match, which may be an event that arrived before the
            // wait began.
            events.lastOrNull { it.second.method == method }?.let { return it.second }
            Thread.sleep(10)
        }
        return null
    }

    companion object {
        /** JSON as Flutter's standard codec gives it to the Kotlin side: Map, List, Int, Long, Double, String, Boolean, null. */
        fun decode(json: Any?): Any? = when (json) {
            is JSONObject -> json.keys().asSequence().associateWith { decode(json.get(it)) }.toMap(HashMap())
            is JSONArray -> (0 until json.length()).mapTo(ArrayList()) { decode(json.get(it)) }
            // JSON null becomes Kotlin null, so arguments match what the codec would deliver.
            JSONObject.NULL -> null
            else -> json
        }

        /**
         * Falls back to the text null when wrap cannot convert the value.
         */
        fun encode(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"
    }
}
