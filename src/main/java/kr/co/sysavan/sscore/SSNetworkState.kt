/*
 * Reports whether the active network is connected, answering false when no connectivity service or
 * no active network is found.
 */
package kr.co.sysavan.sscore

import android.net.ConnectivityManager
import androidx.core.content.ContextCompat

object SSNetworkState {
    fun isNetworkConnected(): Boolean {
        val manager = ContextCompat.getSystemService(SSShared.appctx, ConnectivityManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
