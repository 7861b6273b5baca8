/*
 * Runs the Lz485Tool channel end to end: init, open, configure and send, then the written frame
 * comes back as an event and is parsed as a meter reply. Each test builds its own DartSide because
 * the USB host, adapter and permission settings differ from test to test. close sends
 * LzClose485Tool after every test so that an open device does not carry into the next one. Other
 * tests cover the reader thread ending on a quick reopen, odd-length hex, the test event and the
 * failure answers.
 */
package com.dzd.cbm

import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import tools.Lz485Tool

@RunWith(RobolectricTestRunner::class)
class Rs485Test {
    /**
     * The tests reach this instance directly (driver, isOpen, closeDevice, test) as well as
     * through the channel, so it must be the instance that the channel drives.
     */
    private val tool = Lz485Tool().getInstance()
    private lateinit var dart: DartSide

    private fun call(method: String, arguments: Map<String, Any> = emptyMap()) = dart.call("Lz485Tool", method, arguments).map

    @After
    fun close() {
        dart.call("Lz485Tool", "LzClose485Tool")
    }

    @Test
    fun sentFrameComesBackAsAnEventThatTheMeterParserReads() {
        dart = DartSide()
        assertEquals(mapOf("state" to 1, "msg" to "485串口工具初始化成功！"), call("LzInit485Tool"))
        assertEquals(mapOf("state" to 1, "msg" to "打开设备成功"), call("LzOpen485Tool"))
        assertEquals(mapOf("state" to 1, "msg" to "配置成功"), call("LzConfig485Tool", mapOf("data" to arrayListOf(9600, 8, 1, 0, 0))))
        // A meter reply with the preamble: control 91, length 8, identifier bytes 33 33 33 33
        // (00000000) and the value 67 45 33 33, which reads 34 12 00 00, that is 12.34.
        val frame = "FE FE FE FE 68 12 90 78 56 34 12 68 91 08 33 33 33 33 67 45 33 33 FD 16"
        assertEquals(mapOf("state" to 1, "msg" to "发送成功"), call("LzSendMsg485Tool", mapOf("data" to frame)))
        @Suppress("UNCHECKED_CAST")
        val event = dart.awaitEvent("Lz485Tool")!!.arguments as Map<String, Any>
        // The written frame returns as a state 2 event whose data is the frame in lowercase hex
        // with no spaces.
        assertEquals(mapOf("state" to 2, "data" to frame.replace(" ", "").lowercase()), event)
        val meter = call("LzGet645HexResponData", mapOf("data" to event["data"]!!))["data"] as Map<*, *>
        assertEquals(12.34, meter["总电量"])
        assertEquals(mapOf("state" to 1, "msg" to "关闭设备"), dart.call("Lz485Tool", "LzClose485Tool", null).value)
        assertFalse(tool.isOpen)
    }

    @Test
    fun reopeningRightAfterCloseEndsTheOldReader() {
        // Reader threads are found by a runReadMsg frame on their stack.
        fun readers() = Thread.getAllStackTraces().filterValues { stack -> stack.any { it.methodName == "runReadMsg" } }.keys
        // Polls every 10 ms for up to two seconds and returns either way, leaving the assertions
        // that follow to decide.
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 2000
            while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        // Readers left over from earlier tests must end first, or single() would fail.
        waitFor { readers().isEmpty() }
        dart = DartSide()
        call("LzInit485Tool")
        call("LzOpen485Tool")
        waitFor { readers().isNotEmpty() }
        val first = readers().single()
        val ignored = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // The device is closed and reopened at once with the replies ignored, and the first reader
        // must still stop within two seconds.
        tool.closeDevice(ignored)
        tool.openDevice(ignored)
        first.join(2000)
        assertFalse(first.isAlive)
    }

    @Test
    fun oddDigitCountIsPaddedWithAZeroNibble() {
        dart = DartSide()
        call("LzInit485Tool")
        call("LzOpen485Tool")
        // Three hex digits are padded with a zero nibble to make two bytes.
        call("LzSendMsg485Tool", mapOf("data" to "ABC"))
        assertEquals("abc0", (dart.awaitEvent("Lz485Tool")!!.arguments as Map<*, *>)["data"])
    }

    @Test
    fun testCallSendsTheTestEventAndAnswers() {
        dart = DartSide()
        call("LzInit485Tool")
        var reply: Any? = null
        tool.test(object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(mapOf("state" to 1, "msg" to "调用成功"), reply)
        // The test call sends exactly one event on Lz485Tool, with state 1 and ten zero digits.
        assertEquals(mapOf("state" to 1, "data" to "0000000000"), dart.events.single { it.first == "Lz485Tool" }.second.arguments)
    }

    @Test
    fun mistakesAnswerAsTheToolSays() {
        dart = DartSide(usbHost = false, adapterAttached = false)
        // With no USB host, no adapter and driver cleared, config and send answer with failure
        // maps.
        tool.driver = null
        assertEquals(mapOf("state" to 0, "msg" to "配置失败"), call("LzConfig485Tool", mapOf("data" to arrayListOf(9600, 8, 1, 0, 0))))
        assertEquals(mapOf("state" to 0, "msg" to "发送失败"), call("LzSendMsg485Tool", mapOf("data" to "68")))
        assertEquals(0, call("LzInit485Tool")["state"])
        // Init fails here, and Robolectric records the alert dialog that is shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(mapOf("state" to 0, "msg" to "打开设备失败"), call("LzOpen485Tool"))
    }

    @Test
    fun openWithoutPermissionStaysClosed() {
        dart = DartSide(usbGranted = false)
        call("LzInit485Tool")
        // Without USB permission, open answers with state 2 and the tool stays closed.
        assertEquals(mapOf("state" to 2, "msg" to "未授权限"), call("LzOpen485Tool"))
        assertFalse(tool.isOpen)
    }
}
