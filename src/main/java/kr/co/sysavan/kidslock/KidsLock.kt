package kr.co.sysavan.kidslock

import android.app.Activity

/** Parental gate: a question a young child can't answer; the right answer calls onSuccess, a wrong one or cancel onFail. */
class KidsLock(private val activity: Activity, private val onSuccess: () -> Unit, private val onFail: () -> Unit) {
    constructor(activity: Activity, onSuccess: () -> Unit) : this(activity, onSuccess, {})

    fun show(): Unit = TODO()
}
