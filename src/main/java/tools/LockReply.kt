/*
 * Shared by both lock managers so that each SDK answers in one shape.
 */
package tools

import io.flutter.plugin.common.MethodChannel

/**
 * Answers a lock call as the channels do: state 1 with what the action gave under data (none for
 * Unit), or state 0 with the reason that the lock SDK's exception E gives.
 */
internal inline fun <reified E : Exception> lockReply(result: MethodChannel.Result, msg: String, action: () -> Any?) {
    try {
        val data = action()
        // Setters end in an assignment, which yields Unit, so they reply without data.
        result.success(if (data == Unit) mapOf("state" to 1, "msg" to msg) else mapOf("state" to 1, "msg" to msg, "data" to data))
    } catch (e: Exception) {
        // Other exceptions are rethrown, and no reply is sent for them.
        if (e !is E) throw e
        result.success(mapOf("state" to 0, "msg" to e.message))
    }
}
