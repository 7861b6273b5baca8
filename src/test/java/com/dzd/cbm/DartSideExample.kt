/*
 * Runs under JUnit only to get a Robolectric activity, and asserts nothing; all output goes to
 * standard output.
 */
package com.dzd.cbm

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's example: sends each call of the file named by -Dcalls (one JSON object a line:
 * channel, method, arguments) to the started MainActivity and prints the replies and events.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val dart = DartSide()
        var printed = 0
        // Blank lines are skipped, and a missing property fails the run before any call is sent.
        File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val json = JSONObject(line)
            val arguments = DartSide.decode(json.opt("arguments"))
            println("${json.getString("channel")} ${json.getString("method")} ${DartSide.encode(arguments)}")
            println("  reply ${dart.call(json.getString("channel"), json.getString("method"), arguments)}")
            // The pause plus idle lets events sent shortly after the reply be printed under this
            // call.
            Thread.sleep(100)
            dart.idle()
            dart.events.drop(printed).forEach { (channel, call) -> println("  event $channel ${call.method} ${DartSide.encode(call.arguments)}") }
            // printed counts the events already shown, so each event is printed once.
            printed = dart.events.size
        }
    }
}
