/*
 * Routes method-channel calls whose names start with LzHX to matching methods on the given
 * LzHXLockManager. Before choosing a branch, it reads lockMac, lockData and chipType from the
 * argument map, falling back to empty strings and 3 when a key is absent. Each branch then passes
 * these values, a single typed entry, or the whole map wrapped as a JSONObject. Scan, setup and
 * gateway branches answer the result here with a fixed string. The other branches give the result
 * object to the manager and do not answer it here. A method name that matches no branch does
 * nothing.
 */
package tools

import android.util.Log

import com.dzd.cbm.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class LzHXLockMethodCallHandler {
    /**
     * The three values read up front are only defaults for keys that are missing. A key that is
     * present with a null or wrongly typed value makes the cast throw, even for methods that never
     * use that value.
     */
    fun setMethodCallHandler(call: MethodCall, result: MethodChannel.Result, lockManager: LzHXLockManager,context:MainActivity){
        // The arguments must be a map, or null, which counts as an empty map. Any other type throws
        // here, before the method name is checked.
        val argument = (call.arguments ?: emptyMap<String, Any>()) as Map<*, *>
        var lockMac = ""
        if (argument.containsKey("lockMac")){
            lockMac = argument["lockMac"] as String
        }
        var lockData = ""
        if (argument.containsKey("lockData")){
            lockData = argument["lockData"] as String
        }

        // Only the LzHXInitLock branch reads chipType. The cast needs an Int, so a number that the
        // channel codec delivers as a Long would throw here.
        var chipType = 3
        if (argument.containsKey("chipType")){
            chipType = argument["chipType"] as Int
        }
        if (call.method.equals("LzHXSetUpBluetooth")){
            lockManager.didSetUpBluetooth(context)
            result.success("调用成功")
        }else if(call.method == "LzHXStarScanLocks") {
            lockManager.didScanLock()
            result.success("调用扫描锁成功")
        }else if(call.method == "LzHXStopScanLocks"){
            lockManager.didStopScanLock()
            result.success("调用停止扫描成功")
        }else if(call.method == "LzHXConnectLock"){
            // JSONObject(argument) copies the map's entries, so the manager receives every key the
            // caller sent, not just the ones read above.
            lockManager.didConnectLock(JSONObject(argument),result)
        }else if(call.method == "LzHXInitLock"){
            lockManager.didInitLock(lockMac,chipType,result)
        }else if(call.method == "LzHXLockInfo"){
            lockManager.getLockInfo(JSONObject(argument),result)
        }else if(call.method == "LzHXGetNormallyOpenState"){
            lockManager.didGetNormallyOpenState(JSONObject(argument),result)
        }else if(call.method == "LzHXSetNormallyOpenState"){
            lockManager.didSetNormallyOpenState(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockDnaInfo"){
            lockManager.getLockDna(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockPairSuccessInd"){
            lockManager.pairSuccessInd(JSONObject(argument),result)
        }
        else if(call.method == "LzHXOpenLock"){
            lockManager.didOpenLock(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockCreatePw"){
            // Dates go through toString().toLong(), so an Int, Long or numeric String all work; 42
            // becomes "42" and then 42L. A missing key becomes the text "null", and toLong throws
            // NumberFormatException on it.
            val starDate = argument["starDate"].toString().toLong()
            val endDate = argument["endDate"].toString().toLong()
            lockManager.didCreatePw(JSONObject(argument),starDate,endDate,result)
        }
        else if(call.method == "LzHXLockClearPw"){
            lockManager.didClearPw(JSONObject(argument),result)
        }
        else if(call.method == "LzHXGetLockPw"){
            // This uses the defaulted lockMac and lockData, so missing keys reach the manager as
            // empty strings rather than throwing.
            lockManager.didGetAllValidPasscodes(lockMac,lockData,result)
        }
        else if(call.method == "LzHXLockSetAdminPw"){
            lockManager.didSetAdminPw(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockDelPw"){
            lockManager.didDeletedPw(argument["pw"] as String,lockMac,lockData,result)
        }
        else if(call.method == "LzHXLockGetAudioState"){
            lockManager.didGetLockAudioState(lockMac,lockData,result)
        }
        else if(call.method == "LzHXLockSetAudioState"){
            // Here state must be a Boolean; the remote-unlock setter below expects an Int under
            // the same key. Only lockData is passed, not lockMac.
            lockManager.didSetLockAudioState(argument["state"] as Boolean,lockData,result)
        }
        else if(call.method == "LzHXLockGetLog"){
            lockManager.didGetLockOperationLog(lockMac,lockData,result)
        }
        else if(call.method == "LzHXLockAddICCard"){
            lockManager.didAddICCard(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockModifyICCard"){
            val cardNum = argument["cardNum"] as String
            val starDate = argument["starDate"].toString().toLong()
            val endDate = argument["endDate"].toString().toLong()
            lockManager.didModifyICCardValidityPeriod(cardNum,lockMac,lockData,starDate,endDate,result)
        }
        else if(call.method == "LzHXLockGetAllICCard"){
            lockManager.didGetAllValidICCards(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockDelICCard"){
            lockManager.didDeleteICCard(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockClearICCard"){
            lockManager.didClearAllICCard(lockMac,lockData,result)
        }
        else if(call.method == "LzHXLockReset"){
            lockManager.didResetLockWithLockData(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockAdminPw"){
            // This manager method takes lockData before lockMac, the reverse of most calls above;
            // didGetRemoteUnlockState does the same.
            lockManager.didGetLockAdminPw(lockData,lockMac,result)
        }
        else if(call.method == "LzHXLockAddFingerprint"){
            lockManager.didAddFingerprint(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockDelFingerprint"){
            lockManager.didDeleteFingerprint(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockGetHasFingerprintFeature"){
            lockManager.didGetLockFeature(lockData,result)
        }
        else if(call.method == "LzHXLockScanGateway"){
            // The result is answered as soon as the scan starts, without waiting for any device to
            // be found.
            lockManager.didScanGatewayDevice()
            result.success("调用成功")
        }
        else if(call.method == "LzHXLockStopScanGateway"){
            lockManager.didStopScanGatewayDevice()
            result.success("调用成功")
        }
        else if(call.method == "LzHXLockConnectGateway"){
            lockManager.didConnectGatewayDevice(argument["device"] as String)
            result.success("调用成功")
        }
        else if(call.method == "LzHXLockInitGateway"){
            val deviceName = argument["deviceName"] as String
            // An exception from the gateway init is logged and swallowed, so success is sent
            // whether or not the call threw.
            try {
                lockManager.didInitGatewayDevice(deviceName)
            } catch (e: Exception) {
                Log.e("网关初始化", e.toString())
            }
            result.success("调用成功")
        }
        else if(call.method == "LzHXLockInitWifiGateway"){
            val deviceName = argument["deviceName"] as String
            val wifiName = argument["wifiName"] as String
            val wifiPwd = argument["wifiPwd"] as String
            try {
                // This is the overload that also takes Wi-Fi credentials; all three keys must be
                // Strings, or the casts above throw before the try block.
                lockManager.didInitGatewayDevice(deviceName,wifiName,wifiPwd)
            } catch (e: Exception) {
                Log.e("网关初始化", e.toString())
            }
            result.success("调用成功")
        }
        else if(call.method == "LzHXLockGetRemoteUnlockState"){
            lockManager.didGetRemoteUnlockState(lockData,lockMac,result)
        }
        else if(call.method == "LzHXLockSetRemoteUnlockState"){
            // Here state must be an Int, unlike the Boolean audio state.
            lockManager.didSetRemoteUnlockState(argument["state"] as Int,lockData,lockMac,result)
        }
        else if(call.method == "LzHXLockSetTime"){
            lockManager.didSetLockTime(JSONObject(argument),result)
        }
        else if(call.method == "LzHXLockGetTime"){
            lockManager.didGetLockTime(JSONObject(argument),result)
        }
    }
}
