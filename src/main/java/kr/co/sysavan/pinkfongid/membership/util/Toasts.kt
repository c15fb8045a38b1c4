/*
 * Short toast helpers for text or string resources. The JvmName marks keep each extension apart
 * from the top-level function with the same JVM signature.
 */
package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun toast(context: Context, @StringRes resId: Int) = toast(context, context.getString(resId))

@JvmName("toastString")
fun Context.toast(message: String) = toast(this, message)

@JvmName("toastRes")
fun Context.toast(@StringRes resId: Int) = toast(this, resId)

fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)
