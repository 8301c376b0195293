/*
 * Captures a channel call's answer for assertions: each callback overwrites answer, an error keeps
 * only its code, and an unanswered call leaves null.
 */
package com.norredor.haven

import io.flutter.plugin.common.MethodChannel

/** What a channel call answered: ("success", value), ("error", code) or ("notImplemented", null). */
class Reply : MethodChannel.Result {
    var answer: Pair<String, Any?>? = null
    override fun success(result: Any?) { answer = "success" to result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" to errorCode }
    override fun notImplemented() { answer = "notImplemented" to null }
}
