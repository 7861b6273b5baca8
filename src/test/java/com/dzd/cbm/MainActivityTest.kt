/*
 * Checks that each channel reaches its own handler by sending one known method per channel.
 */
package com.dzd.cbm

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachChannelReachesItsHandler() {
        val dart = DartSide()
        val meter = dart.call("Lz485Tool", "LzGet645HexInstruction", mapOf("type" to 4, "param" to mapOf("deviceId" to "123456789012")))
        // The meter reply is a success whose map carries code.
        assertEquals(listOf("success", 4), listOf(meter.kind, meter.map["code"]))
        assertEquals("调用扫描锁成功", dart.call("LzHXLock", "LzHXStarScanLocks").value)
        assertEquals("调用全房通停止查找锁成功", dart.call("LzMvLock", "LzMvLockStopScanLocks").value)
        // An unknown method gets notImplemented, while LzFaceAuth is accepted but never answered.
        assertEquals("notImplemented", dart.call("LzNativeToolPlugin", "LzOther").kind)
        assertEquals("no reply", dart.call("LzNativeToolPlugin", "LzFaceAuth").kind)
    }
}
