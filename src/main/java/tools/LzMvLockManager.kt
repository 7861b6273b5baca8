/*
 * Keeps one Mv SDK instance and answers each lock call once through lockReply, with
 * MvLockException turned into state 0. Most calls name the lock by MAC and connect to it first;
 * card listing alone works on whatever lock is already connected. Scan results go back as
 * LzMvScanLock events.
 */
package tools

import android.Manifest
import android.app.Activity

import io.flutter.plugin.common.MethodChannel

import mvsdk.MvLockException
import mvsdk.MvSdk

/**
 * Drives the Mv (全房通) locks through their SDK. Replies carry state 1 with what came back under
 * data, or state 0 with the reason; each lock found by a scan goes to the Dart side as an event on
 * the LzMvLock channel.
 */
class LzMvLockManager(private val activity: Activity, private val channel: MethodChannel) {
    private val sdk = MvSdk()

    private fun reply(result: MethodChannel.Result, msg: String, action: () -> Any?) = lockReply<MvLockException>(result, msg, action)

    /**
     * Requests the three permissions in one prompt with request code 1; the call returns before
     * the user answers.
     */
    fun requestPermissions() = activity.requestPermissions(
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION), 1
    )

    fun didScanLock() = sdk.startScan { lock ->
        channel.invokeMethod("LzMvScanLock", mapOf("lockMac" to lock.mac, "lockName" to lock.name, "rssi" to lock.rssi, "isNew" to (lock.key == null)))
    }

    fun didStopScanLock() = sdk.stopScan()

    fun disConnectMvLockBle() = sdk.disconnect()

    /**
     * A missing or non-string lockMac fails the cast outside MvLockException, so no reply is sent.
     */
    fun didInitLock(argument: Map<*, *>, result: MethodChannel.Result) =
        reply(result, "添加锁成功") { sdk.initLock(argument["lockMac"] as String) }

    fun didSetAdminPw(pw: String, lockMac: String, deviceData: Map<String, String>, result: MethodChannel.Result) =
        reply(result, "设置管理员密码成功") {
            val lock = sdk.connect(lockMac)
            // The caller's deviceData must carry the same lockKey as the connected lock, or the
            // admin passcode is left unchanged.
            if (deviceData["lockKey"] != lock.key) throw MvLockException("deviceData与锁不符")
            lock.adminPw = pw
        }

    fun didOpenLock(lockMac: String, manageId: Int, result: MethodChannel.Result) =
        reply(result, "开锁成功") { sdk.connect(lockMac).unlocks += manageId }

    fun didResetLockWithLockData(lockMac: String, result: MethodChannel.Result) = reply(result, "重置锁成功") { sdk.connect(lockMac).reset() }

    fun didResetTime(lockMac: String, result: MethodChannel.Result) = reply(result, "校准锁时间成功") {
        // apply keeps the lock, so its time is read right after being set to the phone's clock;
        // that reading is the reply data.
        sdk.connect(lockMac).apply { setTime(System.currentTimeMillis()) }.time()
    }

    /**
     * The passcode is stored as the list pw, start, end, note, in that order.
     */
    fun didCreatePw(pw: String, lockMac: String, startTime: String, endTime: String, note: String, result: MethodChannel.Result) =
        reply(result, "添加密码成功") { sdk.connect(lockMac).let { it.add(it.passcodes, listOf(pw, startTime, endTime, note)) } }

    fun didDeletedPw(pwId: Int, lockMac: String, result: MethodChannel.Result) =
        reply(result, "删除密码成功") { sdk.connect(lockMac).let { it.delete(it.passcodes, pwId, "密码") } }

    fun didGetTempPassword(lockMac: String, type: Int, startTime: Int, endTime: Int, note: String, result: MethodChannel.Result) =
        reply(result, "获取临时密码成功") { sdk.connect(lockMac).tempPasscode(type, startTime, endTime, note) }

    fun didAddICCard1(lockMac: String, mangeId: String, result: MethodChannel.Result) =
        reply(result, "读卡成功") { sdk.connect(lockMac).readCard() }

    /**
     * Cards are stored as [cardNum, manageId, type]; didGetAllValidICCards reads them by those
     * positions.
     */
    fun didAddICCard2(lockMac: String, mangeId: Int, cardNum: String, type: Int, result: MethodChannel.Result) =
        reply(result, "添加IC卡成功") { sdk.connect(lockMac).let { it.add(it.cards, listOf(cardNum, mangeId, type)) } }

    fun didDeleteICCard(cardId: Int, lockMac: String, result: MethodChannel.Result) =
        reply(result, "删除IC卡成功") { sdk.connect(lockMac).let { it.delete(it.cards, cardId, "IC卡") } }

    /** The cards stored for manageId on the connected lock, page counted from 1. */
    fun didGetAllValidICCards(manageId: Int, page: Int, size: Int, result: MethodChannel.Result) = reply(result, "获取IC卡成功") {
        val lock = sdk.connected ?: throw MvLockException("未连接锁")
        if (lock.key == null) throw MvLockException("锁未添加或已重置")
        // Keeps the cards whose manageId matches, then pages them: page 2 with size 10 drops 10
        // and takes the next 10. page must be at least 1, since drop rejects a negative count.
        lock.cards.filterValues { it[1] == manageId }.entries.drop((page - 1) * size).take(size)
            .map { (id, card) -> mapOf("cardId" to id, "cardNum" to card[0], "type" to card[2]) }
    }

    fun didAddFingerprint(lockMac: String, manageId: String, result: MethodChannel.Result) =
        reply(result, "添加指纹成功") { sdk.connect(lockMac).let { it.add(it.fingerprints, manageId) } }
}
