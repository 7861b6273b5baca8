/*
 * Checks the DL/T 645 meter frames that the Lz485Tool channel builds and parses. instruction asks
 * LzGet645HexInstruction for a request frame of a numbered type for the fixed meter. Frame strips
 * the optional FEFEFEFE preamble, verifies the start and end markers, the length and the checksum,
 * and exposes each field with the 0x33 offset removed. meterReply works the other way: it adds the
 * offset and checksum to build a reply frame and returns what LzGet645HexResponData reads from it.
 * The last two tests call IntegerUtils and CheckSumUtil directly.
 */
package com.dzd.cbm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.util645.CheckSumUtil
import tools.util645.IntegerUtils
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class Meter645Test {
    private val dart = DartSide()
    private val meter = "123456789012"

    /** A checked DL/T 645 frame: address as written, control code, and data less 0x33, all hex. */
    private class Frame(hex: String) {
        /**
         * Taken before the preamble is removed, because every later index assumes that byte 0 is
         * the opening 0x68.
         */
        val preamble = hex.uppercase().startsWith("FEFEFEFE")
        private val bytes = hex.uppercase().removePrefix("FEFEFEFE").chunked(2).map { it.toInt(16) }
        /**
         * After the preamble the layout is 68, six address bytes, 68, the control code, the data
         * length at index 9, the data, the checksum and 16.
         */
        val length = bytes[9]
        /**
         * The address is sent low byte first, so reversing bytes 1..6 gives the number as written:
         * 12 90 78 56 34 12 reads 123456789012.
         */
        val address = bytes.subList(1, 7).reversed().joinToString("") { "%02X".format(it) }
        val control = "%02X".format(bytes[8])
        /**
         * Each data byte is sent plus 0x33, and subtracting it and masking to 0..255 undoes that:
         * a sent 0x32 reads FF and 0x33 reads 00.
         */
        val data = bytes.subList(10, 10 + length).joinToString("") { "%02X".format((it - 0x33) and 0xff) }

        init {
            assertEquals(listOf(0x68, 0x68, 0x16), listOf(bytes[0], bytes[7], bytes.last()))
            // The frame is ten header bytes, then the data, then the checksum and the closing 16.
            assertEquals(12 + length, bytes.size)
            // The checksum is the sum of every byte from the first 68 through the last data byte,
            // modulo 256.
            assertEquals(bytes.subList(0, 10 + length).sum() % 256, bytes[10 + length])
        }
    }

    private fun instruction(type: Int, vararg param: Pair<String, Any>): Frame {
        // Extra pairs join deviceId inside the param map. The reply must have state 1 and echo the
        // type as code, and the frame's address must be the meter's.
        val reply = dart.call("Lz485Tool", "LzGet645HexInstruction", mapOf("type" to type, "param" to mapOf("deviceId" to meter, *param)))
        assertEquals(listOf(1, type), listOf(reply.state, reply.map["code"]))
        return Frame(reply.data as String).also { assertEquals(meter, it.address) }
    }

    /** A meter's reply frame: data bytes go in plus 0x33, then the checksum. */
    private fun meterReply(control: String, data: String): Map<*, *> {
        // Uses the same layout that Frame reads, with the meter number reversed byte by byte into
        // the address field; for example, data 00FF0000 goes out as 33 32 33 33.
        val body = "68" + "129078563412" + "68" + control + "%02x".format(data.length / 2) +
            data.chunked(2).joinToString("") { "%02x".format((it.toInt(16) + 0x33) and 0xff) }
        // The checksum covers the body only and leaves out the preamble, which is also how Frame
        // checks it.
        val frame = "fefefefe" + body + "%02x".format(body.chunked(2).sumOf { it.toInt(16) } % 256) + "16"
        val reply = dart.call("Lz485Tool", "LzGet645HexResponData", mapOf("data" to frame))
        assertEquals(1, reply.state)
        return reply.data as Map<*, *>
    }

    @Test
    fun readInstructionsCarryTheDataIdentifierLowByteFirst() {
        val total = instruction(4)
        // Type 4 sends four data bytes that read 00000000 once the offset is removed, so 33 33 33
        // 33 goes on the wire.
        assertEquals(listOf("11", 4, "00000000"), listOf(total.control, total.length, total.data))
        assertTrue(total.preamble)
        assertEquals("00FF0000", instruction(1).data)
        assertEquals("00FF0100", instruction(2).data)
        assertEquals("00FF0200", instruction(3).data)
        val old = instruction(11)
        // Type 11 uses control 01 and a two-byte identifier, where the types above use control 11
        // and four bytes.
        assertEquals(listOf("01", "1090"), listOf(old.control, old.data))
    }

    @Test
    fun frozenInstructionsCountTheFreezesBackToTheDate() {
        // The dates come from the phone's clock, so the expected counts hold on any day.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = day.format(Calendar.getInstance().time)
        val yesterday = day.format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time)
        val forward = instruction(6, "time" to today)
        assertEquals(listOf("11", "01010605"), listOf(forward.control, forward.data))
        // The first data byte counts back from today: 01 for today and 02 for yesterday.
        assertEquals("02010605", instruction(6, "time" to yesterday).data)
        assertEquals("01000605", instruction(5, "time" to today).data)
        assertEquals("02020605", instruction(7, "time" to yesterday).data)
    }

    @Test
    fun controlInstructionsCarryPasswordCommandAndValidTime() {
        val closing = instruction(8, "pw" to "123456", "pwl" to 2, "deviceType" to 1)
        assertEquals(listOf("1C", 16, true), listOf(closing.control, closing.length, closing.preamble))
        // The first ten data bytes are 02 (the pwl), the password, four zero bytes, the command 1C
        // and a zero byte. Six time bytes follow.
        assertEquals("02" + "123456" + "00000000" + "1C" + "00", closing.data.substring(0, 20))
        // The last six bytes are parsed seconds first as a local time, which must fall between 1
        // ms and ten minutes after now.
        val until = SimpleDateFormat("ssmmHHddMMyy", Locale.US).parse(closing.data.substring(20))!!.time - System.currentTimeMillis()
        assertTrue(until in 1..10 * 60_000L)
        // Data byte 8 (hex digits 16 and 17) holds the command, which is 1B for type 9.
        assertEquals("1B", instruction(9, "pw" to "123456", "pwl" to 2, "deviceType" to 1).data.substring(16, 18))
        val tripping = instruction(10, "pw" to "123456", "pwl" to 2, "deviceType" to 2)
        // deviceType 2 gives a frame without the preamble, unlike deviceType 1 above.
        assertEquals(listOf("1A", false), listOf(tripping.data.substring(16, 18), tripping.preamble))
    }

    @Test
    fun repliesParseToTheValuesTheyHold() {
        // Each value is four bytes, read low byte first with two decimals: 34120000 reads as
        // 00001234, that is 12.34, and 00010000 reads as 1.0.
        val block = meterReply("91", "00FF0000" + "34120000" + "00010000" + "00020000" + "00030000" + "34060000")
        assertEquals(listOf("123456789012", 12.34, 1.0, 2.0, 3.0, 6.34), listOf("设备号", "总电量", "尖电量", "峰电量", "平电量", "谷电量").map { block[it] })
        assertEquals(12.34, meterReply("91", "00000000" + "34120000")["总电量"])
        assertEquals(12.34, meterReply("81", "1090" + "34120000")["总电量"])
        // The five time bytes are sent minute first. Reversed, they give the two-digit year,
        // month, day, hour and minute, and the parsed text ends in seconds 00.
        assertEquals("2024-03-15 12:30:00", meterReply("91", "01000605" + "3012150324")["冻结时间"])
        // Control 9c with data 0400 reads as a success map with status 1 and code 4.
        assertEquals(mapOf("设备号" to "123456789012", "status" to 1, "code" to 4, "msg" to "拉闸成功"), meterReply("9c", "0400"))
        // Control d1 carries one error byte, and 02 gives status 0 and code 2.
        val error = meterReply("d1", "02")
        assertEquals(listOf(0, 2, "操作失败:密码错误/未授权"), listOf(error["status"], error["code"], error["msg"]))
    }

    @Test
    fun statusFlagsAndUndecodedRepliesAnswerWithoutThrowing() {
        assertEquals("执行时间无效", meterReply("dc", "10")["msg"])
        assertEquals("操作失败:日时段数超", meterReply("d1", "10")["msg"])
        assertEquals("未知数据", meterReply("1f", "0102")["msg"])
        // A string with no 68 markers still gets a map back, not an exception.
        assertEquals("未知数据", (dart.call("Lz485Tool", "LzGet645HexResponData", mapOf("data" to "0d0a4142")).data as Map<*, *>)["msg"])
        assertEquals(8, IntegerUtils.getFnInt(IntegerUtils.fnToStringData(8)))
        // The bits of byte 04 come out before those of byte 00.
        assertEquals("0000010000000000", IntegerUtils.toBinary("0004"))
        // The expected 80 is 0x7F + 0x01.
        assertEquals("80", CheckSumUtil.byteToHex(byteArrayOf(0x7F, 0x01)))
    }

    @Test
    fun checkSumSampleFramePrintsItsChecksum() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // main prints to stdout, so stdout is swapped for a buffer and restored in finally, even
        // when main throws, so that later output stays out of the buffer.
        System.setOut(PrintStream(out, true))
        try {
            CheckSumUtil.main(arrayOf())
        } finally {
            System.setOut(stdout)
        }
        // The expected text is this hex string's byte sum modulo 256, written as two lowercase hex
        // digits.
        val sum = "05010802000009000000010208281943270301017F02".chunked(2).sumOf { it.toInt(16) } % 256
        assertEquals("%02x".format(sum), out.toString().trim())
    }
}
