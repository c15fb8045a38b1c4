/*
 * Shows a dialog asking for the product of two random factors and routes the typed answer to one
 * of two callbacks. Every other way out ends in onFail: a wrong answer with ok, the cancel button,
 * or a cancel by back key.
 */
package kr.co.sysavan.kidslock

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import kotlin.random.Random

/** Parental gate: a multiplication a young child can't work out; the right answer calls onSuccess, a wrong one or cancel onFail. */
class KidsLock(private val activity: Activity, private val onSuccess: () -> Unit, private val onFail: () -> Unit) {
    /**
     * Without an onFail, failing does nothing.
     */
    constructor(activity: Activity, onSuccess: () -> Unit) : this(activity, onSuccess, {})

    fun show() {
        // nextInt's upper bound is exclusive, so both factors are 3 to 9 and the answer is 9 to
        // 81.
        val a = Random.nextInt(3, 10)
        val b = Random.nextInt(3, 10)
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(activity)
            .setTitle(R.string.kidslock_title)
            .setMessage(activity.getString(R.string.kidslock_question, a, b))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (input.text.toString().trim() == (a * b).toString()) onSuccess() else onFail()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onFail() }
            .setOnCancelListener { onFail() }
            .show()
    }
}
