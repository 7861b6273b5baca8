/*
 * Keeps one HX SDK instance and turns each channel call into a single SDK action. Calls that carry
 * an argument object rebuild the lock from its lockData string, while connect and init go by MAC.
 * Each of these calls answers once through the result. Scans, fingerprint enrollment progress and
 * gateway outcomes travel back instead as events on the same channel.
 */
package tools

import android.content.Context

import hxsdk.HxGateway
import hxsdk.HxLock
import hxsdk.HxLockException
import hxsdk.HxSdk

import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

/**
 * Drives the HX locks and gateways through their SDK. Replies carry state 1 with what came back
 * under data, or state 0 with the reason; scans, fingerprint progress and gateway outcomes go to
 * the Dart side as events on the LzHXLock channel.
 */
class LzHXLockManager(private val channel: MethodChannel) {
    /**
     * All scan, connection and gateway state lives in this one instance, so it lasts as long as
     * the manager does.
     */
    private val sdk = HxSdk()

    /**
     * Only HxLockException becomes a state 0 reply. Other failures, such as a missing JSON key
     * read with getBoolean or getLong, propagate without a reply.
     */
    private fun reply(result: MethodChannel.Result, msg: String, action: () -> Any?) = lockReply<HxLockException>(result, msg, action)

    private fun lock(argument: JSONObject) = sdk.lock(argument.optString("lockData"))

    /**
     * Turns a map of number to [start, end] into a list, in the map's iteration order. For
     * example, key cardNum and {"7": [5, 9]} give [{cardNum: 7, starDate: 5, endDate: 9}].
     */
    private fun periods(items: Map<String, LongArray>, key: String) =
        items.map { (number, period) -> mapOf(key to number, "starDate" to period[0], "endDate" to period[1]) }

    /**
     * Gateway calls never answer through a result; the outcome, or the SDK's reason on
     * HxLockException, is sent as an event named by method.
     */
    private fun gatewayEvent(method: String, action: () -> HxGateway) {
        try {
            val gateway = action()
            channel.invokeMethod(method, mapOf("state" to 1, "msg" to "成功", "data" to mapOf("device" to gateway.mac, "deviceName" to gateway.name)))
        } catch (e: HxLockException) {
            channel.invokeMethod(method, mapOf("state" to 0, "msg" to e.message))
        }
    }

    fun didSetUpBluetooth(context: Context) = sdk.prepareBluetooth(context)

    /**
     * Each lock found is reported as its own event while the scan runs. isNew is true only when
     * the lock has no key yet, so an added lock comes back false. Scan errors reuse the same event
     * name with state 0.
     */
    fun didScanLock() = sdk.startScan(sdk.locks, { lock: HxLock ->
        channel.invokeMethod("LzHXScanLock", mapOf("lockMac" to lock.mac, "lockName" to lock.name, "rssi" to lock.rssi, "isNew" to (lock.key == null)))
    }, { msg -> channel.invokeMethod("LzHXScanLock", mapOf("state" to 0, "msg" to msg)) })

    fun didStopScanLock() = sdk.stopScan()

    /**
     * Replies with the MAC of the lock the SDK connected to.
     */
    fun didConnectLock(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "连接成功") { sdk.connect(argument.optString("lockMac")).mac }

    /**
     * The reply data is whatever initLock returns; callers keep it as the lockData for later
     * calls.
     */
    fun didInitLock(lockMac: String, chipType: Int, result: MethodChannel.Result) =
        reply(result, "添加锁成功") { sdk.initLock(lockMac, chipType) }

    fun pairSuccessInd(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "配对确认成功") { lock(argument).paired = true }

    fun getLockInfo(argument: JSONObject, result: MethodChannel.Result) = reply(result, "获取锁信息成功") {
        val lock = lock(argument)
        mapOf("battery" to lock.battery, "model" to lock.model, "firmware" to lock.firmware, "lockMac" to lock.mac)
    }

    fun getLockDna(argument: JSONObject, result: MethodChannel.Result) = reply(result, "获取锁DNA成功") {
        val lock = lock(argument)
        mapOf("lockMac" to lock.mac, "lockName" to lock.name, "chipType" to lock.chipType, "paired" to lock.paired)
    }

    fun didOpenLock(argument: JSONObject, result: MethodChannel.Result) = reply(result, "开锁成功") { lock(argument).unlock() }

    fun didCreatePw(argument: JSONObject, starDate: Long, endDate: Long, result: MethodChannel.Result) =
        reply(result, "添加密码成功") { lock(argument).addPasscode(argument.optString("pw"), starDate, endDate) }

    fun didClearPw(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "清空密码成功") { lock(argument).let { it.clear(it.passcodes, "密码") } }

    /**
     * Reads the lock from lockData alone; the passcodes come back through periods under the key
     * pw.
     */
    fun didGetAllValidPasscodes(lockMac: String, lockData: String, result: MethodChannel.Result) =
        reply(result, "获取密码成功") { periods(sdk.lock(lockData).validPasscodes(), "pw") }

    fun didSetAdminPw(argument: JSONObject, result: MethodChannel.Result) = reply(result, "设置管理员密码成功") {
        // The change is also written to the lock's log tagged app, and the block's result is
        // whatever log returns.
        lock(argument).run { adminPw = argument.optString("pw"); log("设置管理员密码", "app") }
    }

    fun didGetLockAdminPw(lockData: String, lockMac: String, result: MethodChannel.Result) =
        reply(result, "获取管理员密码成功") { sdk.lock(lockData).adminPw }

    fun didDeletedPw(pw: String, lockMac: String, lockData: String, result: MethodChannel.Result) =
        reply(result, "删除密码成功") { sdk.lock(lockData).let { it.remove(it.passcodes, pw, "密码") } }

    /**
     * A settings key the lock never stored reads as null, which still replies state 1 with data
     * null.
     */
    fun didGetLockAudioState(lockMac: String, lockData: String, result: MethodChannel.Result) =
        reply(result, "获取声音状态成功") { sdk.lock(lockData).settings["audio"] }

    fun didSetLockAudioState(state: Boolean, lockData: String, result: MethodChannel.Result) =
        reply(result, "设置声音状态成功") { sdk.lock(lockData).settings["audio"] = state }

    fun didGetRemoteUnlockState(lockData: String, lockMac: String, result: MethodChannel.Result) =
        reply(result, "获取远程开锁状态成功") { sdk.lock(lockData).settings["remoteUnlock"] }

    fun didSetRemoteUnlockState(state: Int, lockData: String, lockMac: String, result: MethodChannel.Result) =
        reply(result, "设置远程开锁状态成功") { sdk.lock(lockData).settings["remoteUnlock"] = state }

    fun didGetNormallyOpenState(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "获取常开状态成功") { lock(argument).settings["normallyOpen"] }

    fun didSetNormallyOpenState(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "设置常开状态成功") { lock(argument).settings["normallyOpen"] = argument.getBoolean("state") }

    fun didGetLockTime(argument: JSONObject, result: MethodChannel.Result) = reply(result, "获取锁时间成功") { lock(argument).time() }

    /** Sets the lock's clock to the phone's. */
    fun didSetLockTime(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "校准锁时间成功") { lock(argument).setTime(System.currentTimeMillis()) }

    /**
     * toList copies the log, so entries added later do not change this reply.
     */
    fun didGetLockOperationLog(lockMac: String, lockData: String, result: MethodChannel.Result) =
        reply(result, "获取操作记录成功") { sdk.lock(lockData).log.toList() }

    fun didAddICCard(argument: JSONObject, result: MethodChannel.Result) = reply(result, "添加IC卡成功") {
        // The reply data is what addCard returns, which callers use as the card number.
        lock(argument).addCard(argument.getLong("starDate"), argument.getLong("endDate"))
    }

    fun didModifyICCardValidityPeriod(cardNum: String, lockMac: String, lockData: String, starDate: Long, endDate: Long, result: MethodChannel.Result) =
        reply(result, "修改IC卡有效期成功") {
            // cards maps card number to [start, end]. An unknown number fails before anything is
            // written, and a known one has its period replaced in place.
            val cards = sdk.lock(lockData).cards
            if (cardNum !in cards) throw HxLockException("IC卡不存在")
            cards[cardNum] = longArrayOf(starDate, endDate)
        }

    fun didGetAllValidICCards(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "获取IC卡成功") { periods(lock(argument).cards, "cardNum") }

    fun didDeleteICCard(argument: JSONObject, result: MethodChannel.Result) =
        reply(result, "删除IC卡成功") { lock(argument).let { it.remove(it.cards, argument.optString("cardNum"), "IC卡") } }

    fun didClearAllICCard(lockMac: String, lockData: String, result: MethodChannel.Result) =
        reply(result, "清空IC卡成功") { sdk.lock(lockData).let { it.clear(it.cards, "IC卡") } }

    fun didAddFingerprint(argument: JSONObject, result: MethodChannel.Result) = reply(result, "添加指纹成功") {
        // Progress events go out while enrollment runs, before the reply; each carries the current
        // and total steps.
        lock(argument).addFingerprint { current, total ->
            channel.invokeMethod("LzHXFingerprintProgress", mapOf("current" to current, "total" to total))
        }
    }

    fun didDeleteFingerprint(argument: JSONObject, result: MethodChannel.Result) = reply(result, "删除指纹成功") {
        val lock = lock(argument)
        // remove returns false for an unknown number, which becomes a state 0 reply; only a real
        // removal is logged.
        if (!lock.fingerprints.remove(argument.optString("fingerprintNum"))) throw HxLockException("指纹不存在")
        lock.log("删除指纹", "app")
    }

    fun didGetLockFeature(lockData: String, result: MethodChannel.Result) =
        reply(result, "获取指纹功能成功") { sdk.lock(lockData).hasFingerprint }

    fun didResetLockWithLockData(argument: JSONObject, result: MethodChannel.Result) = reply(result, "重置锁成功") { lock(argument).reset() }

    /**
     * Gateways are scanned like locks but without an isNew flag.
     */
    fun didScanGatewayDevice() = sdk.startScan(sdk.gateways, { gateway: HxGateway ->
        channel.invokeMethod("LzHXScanGateway", mapOf("device" to gateway.mac, "deviceName" to gateway.name, "rssi" to gateway.rssi))
    }, { msg -> channel.invokeMethod("LzHXScanGateway", mapOf("state" to 0, "msg" to msg)) })

    fun didStopScanGatewayDevice() = sdk.stopScan()

    /**
     * Connect and init outcomes arrive only as LzHXConnectGateway and LzHXInitGateway events.
     */
    fun didConnectGatewayDevice(device: String) = gatewayEvent("LzHXConnectGateway") { sdk.connectGateway(device) }

    /**
     * Without Wi-Fi details, both the name and the password go to the SDK as null.
     */
    fun didInitGatewayDevice(deviceName: String) = gatewayEvent("LzHXInitGateway") { sdk.initGateway(deviceName, null, null) }

    fun didInitGatewayDevice(deviceName: String, wifiName: String, wifiPwd: String) =
        gatewayEvent("LzHXInitGateway") { sdk.initGateway(deviceName, wifiName, wifiPwd) }
}
