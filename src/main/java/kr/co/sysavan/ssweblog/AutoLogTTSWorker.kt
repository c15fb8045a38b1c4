/*
 * A WorkManager job that sends the stored time-spent log after a delay, reserved and cancelled by
 * name so at most one waits at a time.
 */
package kr.co.sysavan.ssweblog

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSShared

/**
 * Sends the stored time spent once TTS_DELAYED_SECONDS have passed since the app stopped.
 */
internal class AutoLogTTSWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        AutoLogManager.sendTTSLog()
        // Always succeeds, so WorkManager never retries the send.
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "ssweblog_tts"

        fun cancelAll() {
            WorkManager.getInstance(SSShared.appctx).cancelUniqueWork(WORK_NAME)
        }

        fun reserveWork(block: OneTimeWorkRequest.Builder.() -> Unit) {
            val request = OneTimeWorkRequestBuilder<AutoLogTTSWorker>()
                .setInitialDelay(AutoLogManager.TTS_DELAYED_SECONDS, TimeUnit.SECONDS)
                .apply(block)
                .build()
            // REPLACE drops a still-waiting job of the same name, so each reservation restarts the
            // delay; the block applied above may add constraints or change the delay.
            WorkManager.getInstance(SSShared.appctx).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
