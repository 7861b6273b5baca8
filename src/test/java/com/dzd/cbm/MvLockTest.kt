/*
 * Exercises the LzMvLock channel against a lock that is in range. Every call goes through call,
 * which adds lockMac to the arguments. Each test instance first runs LzMvLockInit in the
 * deviceData initializer, so the lock starts out added and its deviceData can be handed back to
 * LzMvLockSetAdminPw. The tests cover scanning, opening, passcodes, cards, fingerprints, the
 * lock's clock and reset.
 */
package com.dzd.cbm

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MvLockTest {
    private val dart = DartSide()
    private val mac = "D4:36:39:00:00:01"
    @Suppress("UNCHECKED_CAST")
    private val deviceData = call("LzMvLockInit").data as Map<String, String>

    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        dart.call("LzMvLock", method, mapOf("lockMac" to mac, *arguments))

    /**
     * Lists the card numbers of manager 7, two per page, with pages counted from 1.
     */
    private fun cards(page: Int) = (call("LzMvLockGetAllICCard", "manageId" to 7, "page" to page, "size" to 2).data as List<*>).map { (it as Map<*, *>)["cardNum"] }

    @Test
    fun scanAddAndOpenALock() {
        // Called with null arguments rather than through call, so no lockMac is sent.
        assertEquals("调用全房通查找锁成功", dart.call("LzMvLock", "LzMvLockStarScanLocks", null).value)
        call("LzMvLockStopScanLocks")
        // Found locks arrive as events in order. The lock added by the initializer reports isNew
        // false, and the other lock reports true.
        assertEquals(listOf(mac to false, "D4:36:39:00:00:02" to true),
            dart.events.map { it.second.arguments as Map<*, *> }.map { it["lockMac"] to it["isNew"] })
        assertEquals(1, call("LzMvLockSetAdminPw", "pw" to "123456", "deviceData" to deviceData).state)
        assertEquals(mapOf("state" to 1, "msg" to "开锁成功"), call("LzMvLockOpen", "manageId" to 7).value)
        assertEquals("调用全房通断开", call("LzMvLockDisConnectMvLockBle").value)
        assertEquals("请求蓝牙权限", call("LzMvLockRequestPermissions").value)
        // Robolectric keeps the last permission request made on the activity.
        assertTrue(shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
    }

    @Test
    fun passcodesAreAddedAndDeleted() {
        val first = call("LzMvLockCreatePw", "pw" to "111111", "startTime" to "2026-01-01 00:00", "endTime" to "2027-01-01 00:00", "note" to "保洁").data
        val second = call("LzMvLockCreatePw", "pw" to "222222", "startTime" to "2026-01-01 00:00", "endTime" to "2027-01-01 00:00", "note" to "租客").data
        // Two passcodes with the same period still get different ids.
        assertTrue(first != second)
        val period = arrayOf("type" to 1, "startTime" to 1_800_000_000, "endTime" to 1_800_086_400, "note" to "访客")
        val temp = call("LzMvLockGetTempPassword", *period).data as String
        assertTrue(temp.matches(Regex("\\d{8}")))
        // The same type, period and note give the same eight-digit code again.
        assertEquals(temp, call("LzMvLockGetTempPassword", *period).data)
        // Moving the end time by 3600 s gives a different code.
        assertTrue(temp != call("LzMvLockGetTempPassword", "type" to 1, "startTime" to 1_800_000_000, "endTime" to 1_800_090_000, "note" to "访客").data)
        assertEquals(1, call("LzMvLockDelPw", "pwId" to first!!).state)
        // Deleting the same id a second time fails with a map, not an exception.
        assertEquals(mapOf("state" to 0, "msg" to "密码不存在"), call("LzMvLockDelPw", "pwId" to first).value)
    }

    @Test
    fun cardsAreReadStoredAndPaged() {
        val numbers = (1..3).map { call("LzMvLockAddICCard1", "mangeId" to "7").data as String }
        val ids = numbers.map { call("LzMvLockAddICCard2", "mangeId" to "7", "cardNum" to it, "type" to 1).data as Int }
        // A card stored for manager 8 must not show in manager 7's pages.
        call("LzMvLockAddICCard2", "mangeId" to "8", "cardNum" to "99", "type" to 1)
        assertEquals(numbers.take(2), cards(1))
        assertEquals(numbers.drop(2), cards(2))
        assertEquals(1, call("LzMvLockDelICCard", "cardId" to ids[0]).state)
        assertEquals(0, call("LzMvLockDelICCard", "cardId" to ids[0]).state)
        // Once the first card is deleted, the remaining two move up onto page 1.
        assertEquals(numbers.drop(1), cards(1))
        call("LzMvLockDisConnectMvLockBle")
        // After a disconnect, listing cards answers with a not-connected map.
        assertEquals(mapOf("state" to 0, "msg" to "未连接锁"), call("LzMvLockGetAllICCard", "manageId" to 7, "page" to 1, "size" to 2).value)
    }

    @Test
    fun fingerprintAndTime() {
        assertEquals(1, call("LzMvLockAddFingerprint", "manageId" to "7").state)
        // The reply is the lock's new time in epoch milliseconds, which must be within a minute of
        // the phone's.
        val time = call("LzMvLockResetTime").data as Long
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60_000)
    }

    @Test
    fun aLockNotAddedOrResetIsRefused() {
        // The initializer has already added this lock, so adding it again fails.
        assertEquals(0, call("LzMvLockInit").state)
        assertEquals(0, call("LzMvLockSetAdminPw", "pw" to "1", "deviceData" to mapOf("lockKey" to "x")).state)
        // The other lock in range was never added, so opening it is refused.
        assertEquals(mapOf("state" to 0, "msg" to "锁未添加或已重置"), dart.call("LzMvLock", "LzMvLockOpen", mapOf("lockMac" to "D4:36:39:00:00:02", "manageId" to 7)).value)
        assertEquals(1, call("LzMvLockReset").state)
        // After a reset the lock counts as not added, and LzMvLockInit can add it again.
        assertEquals(mapOf("state" to 0, "msg" to "锁未添加或已重置"), call("LzMvLockOpen", "manageId" to 7).value)
        assertEquals(1, call("LzMvLockInit").state)
    }
}
