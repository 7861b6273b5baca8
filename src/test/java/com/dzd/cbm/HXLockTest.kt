/*
 * Exercises the HX lock channel end to end through DartSide. JUnit builds a new instance per test,
 * so each test starts with a fresh activity and a lock already added at mac, whose lockData comes
 * from the init reply. Tests check the replies and the events recorded in between.
 */
package com.dzd.cbm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HXLockTest {
    private val dart = DartSide()
    private val mac = "C1:5A:3D:00:00:01"
    private val lockData: String

    init {
        call("LzHXSetUpBluetooth")
        lockData = call("LzHXInitLock", "lockMac" to mac).data as String
    }

    /**
     * Every call carries lockMac. mapOf keeps the last value for a repeated key, so an explicit
     * lockMac or lockData argument overrides the default.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        dart.call("LzHXLock", method, mapOf("lockMac" to mac, *arguments))

    private fun lockCall(method: String, vararg arguments: Pair<String, Any>) = call(method, "lockData" to lockData, *arguments)

    /**
     * Event arguments are cast to maps, which holds for every event the HX manager sends.
     */
    private fun events(method: String) = dart.events.filter { it.second.method == method }.map { it.second.arguments as Map<*, *> }

    @Test
    fun scanAddAndOpenALock() {
        call("LzHXStarScanLocks")
        call("LzHXStopScanLocks")
        // The lock added in init has a key, so it reports isNew false; a second lock that was
        // never added reports true.
        assertEquals(listOf(mac to false, "C1:5A:3D:00:00:02" to true), events("LzHXScanLock").map { it["lockMac"] to it["isNew"] })
        assertEquals(1, call("LzHXConnectLock").state)
        assertEquals(1, lockCall("LzHXLockPairSuccessInd").state)
        assertEquals(mac, (lockCall("LzHXLockInfo").data as Map<*, *>)["lockMac"])
        assertEquals(true, (lockCall("LzHXLockDnaInfo").data as Map<*, *>)["paired"])
        // Unlock returns nothing, so the reply has no data key.
        assertEquals(mapOf("state" to 1, "msg" to "开锁成功"), lockCall("LzHXOpenLock").value)
        // The log lists entries in the order they happened, starting with the add.
        assertEquals(listOf("添加锁", "开锁"), (lockCall("LzHXLockGetLog").data as List<*>).map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun passcodesAreListedDeletedAndCleared() {
        lockCall("LzHXLockCreatePw", "pw" to "123456", "starDate" to 0, "endDate" to 0)
        // An endDate sent as a string still comes back as a Long, and Int dates come back as Long
        // too.
        lockCall("LzHXLockCreatePw", "pw" to "654321", "starDate" to 1000L, "endDate" to "4102444800000")
        // A passcode already on the lock is refused.
        assertEquals(0, lockCall("LzHXLockCreatePw", "pw" to "654321", "starDate" to 0, "endDate" to 0).state)
        assertEquals(listOf(mapOf("pw" to "123456", "starDate" to 0L, "endDate" to 0L), mapOf("pw" to "654321", "starDate" to 1000L, "endDate" to 4102444800000L)),
            lockCall("LzHXGetLockPw").data)
        assertEquals(1, lockCall("LzHXLockDelPw", "pw" to "123456").state)
        // Deleting the same passcode twice fails the second time.
        assertEquals(0, lockCall("LzHXLockDelPw", "pw" to "123456").state)
        assertEquals(1, (lockCall("LzHXGetLockPw").data as List<*>).size)
        lockCall("LzHXLockClearPw")
        assertEquals(emptyList<Any>(), lockCall("LzHXGetLockPw").data)
        lockCall("LzHXLockSetAdminPw", "pw" to "888888")
        assertEquals("888888", lockCall("LzHXLockAdminPw").data)
        assertTrue((lockCall("LzHXLockGetLog").data as List<*>).map { (it as Map<*, *>)["type"] }.containsAll(listOf("添加密码", "删除密码", "清空密码")))
    }

    @Test
    fun settingsAreChangedAndReadBack() {
        assertEquals(true, lockCall("LzHXLockGetAudioState").data)
        lockCall("LzHXLockSetAudioState", "state" to false)
        assertEquals(false, lockCall("LzHXLockGetAudioState").data)
        lockCall("LzHXLockSetRemoteUnlockState", "state" to 1)
        assertEquals(1, lockCall("LzHXLockGetRemoteUnlockState").data)
        lockCall("LzHXSetNormallyOpenState", "state" to true)
        assertEquals(true, lockCall("LzHXGetNormallyOpenState").data)
        // A fresh lock's clock runs more than an hour behind the phone until it is set; after
        // setting, it is within a minute.
        assertTrue(System.currentTimeMillis() - lockCall("LzHXLockGetTime").data as Long > 3_600_000)
        lockCall("LzHXLockSetTime")
        assertTrue(Math.abs(System.currentTimeMillis() - lockCall("LzHXLockGetTime").data as Long) < 60_000)
    }

    @Test
    fun cardsAreAddedModifiedListedAndDeleted() {
        // Card numbers are assigned by the lock and returned as data.
        val first = lockCall("LzHXLockAddICCard", "starDate" to 0, "endDate" to 0).data as String
        val second = lockCall("LzHXLockAddICCard", "starDate" to 0, "endDate" to 0).data as String
        lockCall("LzHXLockModifyICCard", "cardNum" to first, "starDate" to 5, "endDate" to 9)
        // An unknown card number is refused before anything changes.
        assertEquals(0, lockCall("LzHXLockModifyICCard", "cardNum" to "1", "starDate" to 5, "endDate" to 9).state)
        // Cards are listed in the order they were added, with the modified period on the first.
        assertEquals(listOf(mapOf("cardNum" to first, "starDate" to 5L, "endDate" to 9L), mapOf("cardNum" to second, "starDate" to 0L, "endDate" to 0L)),
            lockCall("LzHXLockGetAllICCard").data)
        lockCall("LzHXLockDelICCard", "cardNum" to first)
        assertEquals(listOf(second), (lockCall("LzHXLockGetAllICCard").data as List<*>).map { (it as Map<*, *>)["cardNum"] })
        lockCall("LzHXLockClearICCard")
        assertEquals(emptyList<Any>(), lockCall("LzHXLockGetAllICCard").data)
    }

    @Test
    fun fingerprintsReportProgressAndAreDeleted() {
        assertEquals(true, lockCall("LzHXLockGetHasFingerprintFeature").data)
        val number = lockCall("LzHXLockAddFingerprint").data as String
        // Enrollment sends four progress steps before the reply.
        assertEquals(listOf(1, 2, 3, 4), events("LzHXFingerprintProgress").map { it["current"] })
        assertEquals(1, lockCall("LzHXLockDelFingerprint", "fingerprintNum" to number).state)
        assertEquals(0, lockCall("LzHXLockDelFingerprint", "fingerprintNum" to number).state)
        assertTrue((lockCall("LzHXLockGetLog").data as List<*>).any { (it as Map<*, *>)["type"] == "添加指纹" })
    }

    @Test
    fun gatewayOutcomesReachTheDartSide() {
        // Gateway calls reply with a plain string, not a state map, even with null arguments.
        assertEquals("调用成功", dart.call("LzHXLock", "LzHXLockScanGateway", null).value)
        val gateway = events("LzHXScanGateway").single()
        call("LzHXLockInitGateway", "deviceName" to gateway["deviceName"]!!)
        // Init before any gateway connection fails, and this is reported only as an event.
        assertEquals(mapOf("state" to 0, "msg" to "网关未连接"), events("LzHXInitGateway").last())
        assertEquals("调用成功", call("LzHXLockStopScanGateway").value)
        assertEquals("调用成功", call("LzHXLockConnectGateway", "device" to gateway["device"]!!).value)
        assertEquals(1, events("LzHXConnectGateway").single()["state"])
        // The Wi-Fi init variant succeeds once the gateway is connected.
        val reply = call("LzHXLockInitWifiGateway", "deviceName" to gateway["deviceName"]!!, "wifiName" to "office", "wifiPwd" to "secret")
        assertEquals("调用成功", reply.value)
        assertEquals(1, events("LzHXInitGateway").last()["state"])
    }

    @Test
    fun resetLockDataIsRefusedAndTheLockCanBeAddedAgain() {
        // Adding a MAC that is already added is refused, and so is an empty lockData object.
        assertEquals(0, call("LzHXInitLock").state)
        assertEquals(0, call("LzHXOpenLock", "lockData" to "{}").state)
        assertEquals(1, lockCall("LzHXLockReset").state)
        // After a reset, the old lockData is refused with its own reason, and the MAC can be added
        // again.
        assertEquals(mapOf("state" to 0, "msg" to "lockData无效或锁已重置"), lockCall("LzHXOpenLock").value)
        assertEquals(1, call("LzHXInitLock").state)
    }
}
