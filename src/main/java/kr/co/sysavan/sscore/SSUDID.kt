/*
 * Reads or creates the id on the IO dispatcher, off the caller's thread.
 */
package kr.co.sysavan.sscore

import android.content.Context
import androidx.core.content.edit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A random id made on first use and kept in the app's preferences.
 */
object SSUDID {
    private const val KEY = "ssudid"

    suspend fun getSSUDIDAsync(): String = withContext(Dispatchers.IO) {
        // The lock makes racing first calls agree on a single id; commit writes it before it is
        // returned.
        synchronized(this@SSUDID) {
            val prefs = SSShared.appctx.getSharedPreferences("sscore", Context.MODE_PRIVATE)
            prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit(commit = true) { putString(KEY, it) } }
        }
    }
}
