/*
 * Thin wrapper over android.util.Log with one fixed tag, chosen when getLogger applies its block
 * to a Builder that defaults to SSCore.
 */
package kr.co.sysavan.sscore

import android.util.Log

class SSLogger private constructor(val tag: String) {
    class Builder {
        var tag: String = "SSCore"
    }

    fun verbose(message: String) = Log.v(tag, message)

    fun debug(message: String) = Log.d(tag, message)

    fun warning(message: String) = Log.w(tag, message)

    fun error(message: String) = Log.e(tag, message)

    companion object {
        fun getLogger(block: Builder.() -> Unit) = SSLogger(Builder().apply(block).tag)
    }
}
