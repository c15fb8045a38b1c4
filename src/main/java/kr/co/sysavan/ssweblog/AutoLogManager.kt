/*
 * Tracks the time between the lifecycle owner's onStart and onStop, adds it to a sum kept in
 * SSWebLog.prefs, and reports that sum in seconds through SSWebLog._logTTS. onStart may also log
 * NRU and app start, depending on SSWebLog's flags. onStop stores the sum and reserves
 * AutoLogTTSWorker. A process kill goes through the exit handler instead, which sends the sum at
 * once. The next onStart cancels any reserved work and keeps the stored sum only if the last stop
 * was within TTS_DELAYED_SECONDS.
 */
package kr.co.sysavan.ssweblog

import android.text.format.DateUtils
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSCore

internal object AutoLogManager: DefaultLifecycleObserver {

    private const val TTS_LAST_TIME = "tts_last_time"
    private const val TTS_SUM = "tts_sum"
    /**
     * 600 seconds. onStart clears a stored sum whose last stop is older than this.
     */
    val TTS_DELAYED_SECONDS = TimeUnit.MINUTES.toSeconds(10)

    init {
        // When the app is killed, store and send the accumulated time right away
        SSCore.addExitAppPreHandler { onStopOrAppExit(true) }
    }

    /**
     * Reset to each stop moment, so a later exit-handler call after onStop counts only the time
     * since that stop.
     */
    private var ttsStartTime = 0L

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
        if (SSWebLog.autoLogNRUEnabled) {
            SSWebLog.logNRU()
        }

        if (SSWebLog.autoLogStartAppEnabled) {
            SSWebLog.logStartApp()
        }

        if (SSWebLog.autoLogTTSEnabled) {
            AutoLogTTSWorker.cancelAll()
            ttsStartTime = System.currentTimeMillis()
            val lastTime = SSWebLog.prefs.getLong(TTS_LAST_TIME, 0L)
            val now = System.currentTimeMillis()
            val elapsed = now - lastTime
            // With a last stop 12 minutes ago, 720000 > 600000, so the sum is cleared. A stored 0
            // gives a huge elapsed time, which also clears it.
            if (elapsed > TimeUnit.SECONDS.toMillis(TTS_DELAYED_SECONDS)) {
                clearTTSProps()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        onStopOrAppExit(false)
    }

    internal fun onStopOrAppExit(appExitByKillProcess: Boolean) {
        if (SSWebLog.autoLogTTSEnabled) {
            val stopMoment = System.currentTimeMillis()
            // A 30000 ms session plus a stored 20000 gives 50000.
            val sum = stopMoment - ttsStartTime + SSWebLog.prefs.getLong(TTS_SUM, 0L)
            ttsStartTime = stopMoment
            // Totals of one second or less are neither stored nor sent.
            if (sum > DateUtils.SECOND_IN_MILLIS) {
                SSWebLog.prefs.edit {
                    putLong(TTS_LAST_TIME, stopMoment)
                    putLong(TTS_SUM, sum)
                }
                if (appExitByKillProcess) {
                    sendTTSLog()
                } else {
                    AutoLogTTSWorker.reserveWork { }
                }
            }
        }
    }

    internal fun sendTTSLog() {
        val sum = SSWebLog.prefs.getLong(TTS_SUM, 0L)
        if (sum > 0) {
            // Milliseconds become whole seconds, for example 50500 gives 50.
            SSWebLog._logTTS(sum / 1000)
        }
        clearTTSProps()
    }

    private fun clearTTSProps() {
        SSWebLog.prefs.edit {
            putLong(TTS_LAST_TIME, 0L)
            putLong(TTS_SUM, 0L)
        }
    }

}
