/*
 * Records analytics events as JSON, keeps them in a Room table and posts them in batches to a
 * server URL from the manifest or a default. logEvent only enqueues; one coroutine on the shared
 * scope inserts and uploads each event in order, off the caller's thread. initialize starts
 * WorkManager if needed and registers AutoLogManager on the process lifecycle.
 */
package kr.co.sysavan.ssweblog

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSInitializeFlag
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSHttpClient
import kr.co.sysavan.sspush.SSHttpClientContentTypeJSON
import kr.co.sysavan.ssweblog.db.WebLogDatabase
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent
import org.json.JSONArray
import org.json.JSONObject

object SSWebLog {
    private const val NRU_LOGGED = "nru_logged"
    /**
     * Rows per POST; a larger backlog goes out in successive batches.
     */
    private const val MAX_UPLOAD_COUNT = 100

    var autoLogNRUEnabled = true
    var autoLogStartAppEnabled = true
    var autoLogTTSEnabled = true

    private val logger = SSLogger.getLogger { tag = "SSWebLog" }
    private val initializeFlag = SSInitializeFlag()

    /**
     * One consumer stores and uploads the events in the order they were logged.
     */
    private val events = Channel<String>(Channel.UNLIMITED).also { channel ->
        SSShared.applicationScope.launch(Dispatchers.IO) {
            for (json in channel) {
                WebLogDatabase.getInstance().webLogEventDao().insert(WebLogEvent(json))
                // Each insert triggers an upload, which also resends rows left by an earlier
                // failed attempt.
                upload()
            }
        }
    }
    private val uploadUrl by lazy { SSHttpClient.getServerUrl("ssweblog.serverUrl", "https://weblog.pid.example") + "/events" }

    internal val prefs: SharedPreferences
        get() = SSShared.appctx.getSharedPreferences("ssweblog", Context.MODE_PRIVATE)

    internal fun initialize() = initializeFlag.initializeOnce {
        // An app's merged manifest starts WorkManager through androidx.startup; else it starts here.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(SSShared.appctx, Configuration.Builder().build())
        }
        ProcessLifecycleOwner.get().apply {
            // lifecycleScope runs on the main thread, where lifecycle observers must be added.
            lifecycleScope.launch { lifecycle.addObserver(AutoLogManager) }
        }
    }

    internal fun logNRU() {
        if (!prefs.getBoolean(NRU_LOGGED, false)) {
            // Set before queuing, so NRU is queued at most once even if its upload fails.
            prefs.edit { putBoolean(NRU_LOGGED, true) }
            logEvent("nru")
        }
    }

    internal fun logStartApp() = logEvent("start_app")

    internal fun _logTTS(seconds: Long) = logEvent("tts", "seconds" to seconds)

    /**
     * Queues the event, then uploads the queue, oldest first.
     */
    fun logEvent(name: String, vararg pairs: Pair<String, Any?>) {
        // A caller pair named event, time or cmsid replaces the fixed value; reading the lateinit
        // SSCore.cmsId throws if initialize has not run.
        val json = JSONObject(mapOf("event" to name, "time" to System.currentTimeMillis(), "cmsid" to SSCore.cmsId, *pairs)).toString()
        // trySend never suspends on an unlimited channel, so logEvent can be called from any
        // thread.
        events.trySend(json)
    }

    /**
     * Deletes only up to the last id sent, so events queued meanwhile stay; a failure keeps all.
     */
    private suspend fun upload() {
        val dao = WebLogDatabase.getInstance().webLogEventDao()
        while (true) {
            // Oldest first: 250 queued rows go out as 100, 100 and 50, then the empty read ends
            // the loop.
            val queued = dao.getAll(MAX_UPLOAD_COUNT)
            if (queued.isEmpty()) break
            val body = JSONArray(queued.map { JSONObject(it.eventJson) }).toString()
            if (!SSHttpClient.execute(uploadUrl, "POST", SSHttpClientContentTypeJSON(body)).isSuccessful) {
                logger.warning("upload failed; ${queued.size} events stay queued")
                // The rows wait for the upload that follows the next logged event.
                break
            }
            dao.deletes(queued.last().id)
        }
    }
}
