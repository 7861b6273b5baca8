/*
 * Routes method-channel calls whose names start with LzMv to an LzMvLockManager. Each branch reads
 * its own arguments straight from the call's map with hard casts, and nothing is read up front.
 * Scan, stop-scan, disconnect and permission branches answer the result at once with a fixed
 * string. The rest give the result object to the manager. A method name that matches no branch
 * does nothing.
 */
package tools

import com.dzd.cbm.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LzMvLockMethodCallHandler{
    fun setMethodCallHandler(call: MethodCall, result: MethodChannel.Result, mvLockManager: LzMvLockManager,context: MainActivity){
        // There are no defaults in this handler. Every key a branch reads must be present with
        // exactly the cast type, or the cast throws. No arguments count as an empty map.
        val argument = (call.arguments ?: emptyMap<String, Any>()) as Map<*, *>
        if(call.method.equals("LzMvLockStarScanLocks")){
            mvLockManager.didScanLock()
            result.success("调用全房通查找锁成功")
        }else if(call.method.equals("LzMvLockStopScanLocks")){
            mvLockManager.didStopScanLock()
            result.success("调用全房通停止查找锁成功")
        }else if(call.method.equals("LzMvLockDisConnectMvLockBle")){
            mvLockManager.disConnectMvLockBle()
            result.success("调用全房通断开")
        }else if(call.method.equals("LzMvLockInit")){
            // The raw map is passed as is, not wrapped in a JSONObject, so the manager reads the
            // keys itself.
            mvLockManager.didInitLock(argument,result)
        }else if(call.method.equals("LzMvLockOpen")){
            val lockMac = argument["lockMac"] as String
            // manageId must be an Int here and in the IC-card listing. The fingerprint branch
            // expects manageId as a String, and the card-adding branches use the key mangeId as a
            // String.
            val manageId = argument["manageId"] as Int
            mvLockManager.didOpenLock(lockMac,manageId,result)
        }else if(call.method.equals("LzMvLockReset")){
            val lockMac = argument["lockMac"] as String
            mvLockManager.didResetLockWithLockData(lockMac,result)
        }else if(call.method.equals("LzMvLockSetAdminPw")){
            val lockMac = argument["lockMac"] as String
            val pw = argument["pw"] as String
            // Generic types are erased at runtime, so this cast checks only that the value is a
            // Map. Non-String entries pass here and fail later, when they are read as String.
            val deviceData = argument["deviceData"] as Map<String, String>
            mvLockManager.didSetAdminPw(pw,lockMac,  deviceData,result)
        }else if(call.method.equals("LzMvLockCreatePw")){
            val lockMac = argument["lockMac"] as String
            // startTime and endTime are Strings in this branch but Ints in
            // LzMvLockGetTempPassword.
            val startTime = argument["startTime"] as String
            val endTime = argument["endTime"] as String
            val note = argument["note"] as String
            val pw = argument["pw"] as String
            mvLockManager.didCreatePw(pw,lockMac,startTime,endTime,note,result)
        }else if(call.method.equals("LzMvLockDelPw")){
            val lockMac = argument["lockMac"] as String
            val pwId = argument["pwId"] as Int
            mvLockManager.didDeletedPw(pwId,lockMac,result)
        }else if(call.method.equals("LzMvLockAddICCard1")){
            val lockMac = argument["lockMac"] as String
            val mangeId = argument["mangeId"] as String
            mvLockManager.didAddICCard1(lockMac, mangeId, result)
        }else if(call.method.equals("LzMvLockAddICCard2")){
            val lockMac = argument["lockMac"] as String
            val cardNum = argument["cardNum"] as String
            val mangeId = argument["mangeId"] as String
            val type = argument["type"] as Int
            // mangeId arrives as text and is converted here, so "12" becomes 12. Non-numeric text
            // throws NumberFormatException before the manager is called.
            mvLockManager.didAddICCard2(lockMac,mangeId.toInt(),cardNum, type,result)
        }else if(call.method.equals("LzMvLockDelICCard")){
            val lockMac = argument["lockMac"] as String
            val cardId = argument["cardId"] as Int
            mvLockManager.didDeleteICCard(cardId,lockMac,result)
        } else if(call.method.equals("LzMvLockGetAllICCard")){
            val manageId = argument["manageId"] as Int
            val page = argument["page"] as Int
            val size = argument["size"] as Int
            // page and size go to the manager unchanged, with no range check.
            mvLockManager.didGetAllValidICCards(manageId, page, size,result)
        }else if(call.method.equals("LzMvLockGetTempPassword")){
            val lockMac = argument["lockMac"] as String
            val note = argument["note"] as String
            val type = argument["type"] as Int
            val startTime = argument["startTime"] as Int
            val endTime = argument["endTime"] as Int
            mvLockManager.didGetTempPassword(lockMac, type, startTime,endTime,note,result)
        }else if(call.method.equals("LzMvLockAddFingerprint")){
            val lockMac = argument["lockMac"] as String
            val manageId = argument["manageId"] as String
            mvLockManager.didAddFingerprint(lockMac, manageId,result)
        }else if(call.method.equals("LzMvLockResetTime")){
            val lockMac = argument["lockMac"] as String
            mvLockManager.didResetTime(lockMac,result)
        }else if(call.method.equals("LzMvLockRequestPermissions")){
            // The result is answered as soon as requestPermissions returns.
            mvLockManager.requestPermissions()
            result.success("请求蓝牙权限")
        }
    }
}
