/*
 * Routes Flutter method-channel calls by method name to two tools. The 485 methods go to the
 * shared Lz485Tool, and the two 645 methods go to Lz645Tool. Each branch pulls its typed values
 * out of the argument map and passes the MethodChannel.Result along, so the tool sends the reply
 * itself. The calls need LzInit485Tool first, because the other 485 calls depend on the driver it
 * creates.
 */
package tools

import android.content.Context
import android.hardware.usb.UsbManager

import com.dzd.cbm.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import tools.util645.Lz645Tool

class Lz485MethodCallHandler {
    fun setMethodCallHandler(
        call: MethodCall,
        result: MethodChannel.Result,
        context: MainActivity
    ) {
        // Every method must arrive with a map argument or none; no argument counts as an empty map.
        val argument = (call.arguments ?: emptyMap<String, Any>()) as Map<*, *>
        if (call.method == "LzInit485Tool") {
            // Lz485Tool() only builds a throwaway object here; its getInstance returns the one
            // lazily created shared instance, so state from init carries over to later calls.
            Lz485Tool().getInstance().init485Tool(
                context.getSystemService(Context.USB_SERVICE) as UsbManager,
                context.context!!,
                result,
                context.binaryMessenger
            )
        } else if (call.method == "LzOpen485Tool") {
            Lz485Tool().getInstance().openDevice(result)
        } else if (call.method == "LzClose485Tool") {
            Lz485Tool().getInstance().closeDevice(result)
        } else if (call.method == "LzConfig485Tool") {
            // A list of at least five ints is expected; configDevice reads indexes 0 to 4, and a
            // shorter list throws.
            val data = argument["data"] as ArrayList<Int>
            Lz485Tool().getInstance().configDevice(data, result)
        } else if (call.method == "LzSendMsg485Tool") {
            val data = argument["data"] as String
            Lz485Tool().getInstance().writeData(data, result)
        } else if (call.method == "LzGet645HexInstruction") {
            // The type and param values go to Lz645Tool unchanged.
            val type = argument["type"] as Int
            val param = argument["param"] as Map<String, Any>
            Lz645Tool().getInstance().generateDeviceInstruction(type, param, result)
        } else if (call.method == "LzGet645HexResponData") {
            val data = argument["data"] as String
            Lz645Tool().getInstance().getDeviceResponData(data, result)
        }
    }
}
