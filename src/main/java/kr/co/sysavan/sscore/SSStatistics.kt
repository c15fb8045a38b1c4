/*
 * Keeps app usage statistics in a Preferences DataStore: total and daily launch counts, first and
 * last launch times, and accumulated foreground seconds. initialize hooks a coroutine to the
 * process lifecycle that runs while the app is at least STARTED. Each run counts a launch only
 * when timeLapseFromLastSession reports SESSION_INTERVAL_SECONDS as elapsed, then adds foreground
 * time to the total every minute and once more on cancellation. The exit handler cancels the
 * running job and calls resetByZero on the session-gap checker, while the public getters read the
 * store synchronously.
 */
package kr.co.sysavan.sscore

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object SSStatistics {
    /**
     * If the file cannot be read, a warning is logged and its contents are replaced with empty
     * preferences, so every counter falls back to its default on the next read.
     */
    private val Context.ssStatisticsDataStore: DataStore<Preferences> by preferencesDataStore(
        name = "SSStatistics",
        corruptionHandler = ReplaceFileCorruptionHandler {
            Log.w(
                "SSStatistics",
                "DataStore corrupted; resetting."
            )
            emptyPreferences()
        }
    )

    private val initializeFlag = SSInitializeFlag()

    /**
     * Resolved lazily on first access, so SSShared.getAppctx() must already return a context by
     * the time any statistic is read or written.
     */
    private val statsStore: DataStore<Preferences> by lazy { SSShared.getAppctx().ssStatisticsDataStore }

    private val TOTAL_LAUNCH_COUNT: Preferences.Key<Int> = intPreferencesKey("TOTAL_LAUNCH_COUNT")
    private val DAILY_LAUNCH_COUNT: Preferences.Key<Int> = intPreferencesKey("DAILY_LAUNCH_COUNT")
    private val LAST_LAUNCH_TIMEINMILLIS: Preferences.Key<Long> = longPreferencesKey("LAST_LAUNCH_TIMEINMILLIS")
    private val TOTAL_SESSION_SECONDS: Preferences.Key<Long> = longPreferencesKey("TOTAL_SESSION_SECONDS")
    private val FIRST_LAUNCH_TIMEINMILLIS: Preferences.Key<Long> =
        longPreferencesKey("FIRST_LAUNCH_TIMEINMILLIS")

    /**
     * Takes only the first emission of the data flow, giving the current snapshot; the result is
     * null when the key was never written.
     */
    private suspend fun <T> getStoreDataAwait(key: Preferences.Key<T>) =
        statsStore.data.map { it[key] }.first()

    /**
     * Blocks the calling thread until the DataStore read completes; the public getters below go
     * through this.
     */
    private fun <T> getStoreData(key: Preferences.Key<T>) = runBlocking { getStoreDataAwait(key) }

    val totalLaunchCount
        get() = getStoreData(TOTAL_LAUNCH_COUNT) ?: 0

    val dailyLaunchCount
        get() = getStoreData(DAILY_LAUNCH_COUNT) ?: 0

    /**
     * An absent value yields the current time without persisting it; only
     * initFirstLaunchTimeInMillis writes this key.
     */
    val firstLaunchTimeInMillis
        get() = getStoreData(FIRST_LAUNCH_TIMEINMILLIS) ?: System.currentTimeMillis()

    /**
     * Read once, blocking, when the object is first used; afterwards onAppLaunched sets it from
     * the store before writing the new launch time, so it holds the previous launch, or null if
     * there was none.
     */
    var lastLaunchTimeInMillis = getStoreData(LAST_LAUNCH_TIMEINMILLIS)
        internal set

    val totalSessionSeconds
        get() = getStoreData(TOTAL_SESSION_SECONDS) ?: 0L

    internal fun initialize() {
        initializeFlag.initializeOnce {
            ProcessLifecycleOwner.get().apply {
                lifecycleScope.launch {
                    // The block starts each time the process reaches STARTED and is cancelled when
                    // it falls below; the current job is saved so onAppExit can cancel it.
                    repeatOnLifecycle(Lifecycle.State.STARTED) {
                        repeatOnForegroundJob = coroutineContext[Job]
                        repeatOnForeground()
                    }
                }
            }
            SSCore.addExitAppPreHandler {
                onAppExit()
            }
        }
    }

    /**
     * A stored value of 0 is treated as missing. Example: with no DataStore value and no
     * "sspatcher" entry, the current time is written and returned.
     */
    private suspend fun initFirstLaunchTimeInMillis() =
        (getStoreDataAwait(FIRST_LAUNCH_TIMEINMILLIS) ?: 0L).let {
            if (it != 0L) return@let it
            val currentTimeMillis = System.currentTimeMillis()
            // Seed from the value kept in the "sspatcher" preferences, if any
            val compatTimeMillis = with(
                SSShared.getAppctx().getSharedPreferences(
                    "sspatcher", Context.MODE_PRIVATE
                )
            ) {
                getLong("info_first_launched_time_millis", currentTimeMillis)
            }
            statsStore.edit {
                it[FIRST_LAUNCH_TIMEINMILLIS] = compatTimeMillis
            }

            compatTimeMillis
        }

    private val logger = SSLogger.getLogger { tag = "SSStatistics" }

    @Volatile
    private var flagOnAppExit = false

    private suspend fun repeatOnForeground() {
        logger.verbose("repeatOnForeground() start")
        flagOnAppExit = false
        // A launch is counted only when the session-gap checker reports the interval as elapsed;
        // only then is it reset to now.
        if (timeLapseFromLastSession.isElapsed(SESSION_INTERVAL_SECONDS)) {
            onAppLaunched()

            timeLapseFromLastSession.resetByNow()
        }
        printStats()

        val sessionTimeChecker = SSTimeLapseChecker(true)
        try {
            while (coroutineContext.isActive) {
                delay(60 * 1000L)
                // Adds whole seconds since the last reset; integer division drops the remainder,
                // so 60850 ms adds 60 and the 850 ms is lost when resetByNow follows.
                statsStore.edit {
                    val elapsedTimeMillis = sessionTimeChecker.getElapsedMillis()
                    val sessionSeconds =
                        it[TOTAL_SESSION_SECONDS] ?: 0L
                    logger.verbose("sessionSeconds : $sessionSeconds + ${elapsedTimeMillis / 1000}")
                    it[TOTAL_SESSION_SECONDS] =
                        sessionSeconds + elapsedTimeMillis / 1000
                }
                sessionTimeChecker.resetByNow()
            }
        } finally {
            // The coroutine is already cancelled when finally runs, so NonCancellable lets edit
            // suspend; without it the last partial minute, e.g. 25 s, would not be saved.
            withContext(NonCancellable) {
                statsStore.edit {
                    val elapsedTimeMillis = sessionTimeChecker.getElapsedMillis()
                    val sessionSeconds =
                        it[TOTAL_SESSION_SECONDS] ?: 0L
                    logger.verbose("sessionSeconds : $sessionSeconds + ${elapsedTimeMillis / 1000}")
                    it[TOTAL_SESSION_SECONDS] =
                        sessionSeconds + elapsedTimeMillis / 1000
                }
            }
            logger.verbose("repeatOnForeground() end")
        }
    }

    private suspend fun onAppLaunched() {
        logger.debug("onAppLaunched")
        initFirstLaunchTimeInMillis()
        // Read before the edit below, so it captures the previous launch time rather than the one
        // about to be written.
        lastLaunchTimeInMillis = getStoreDataAwait(LAST_LAUNCH_TIMEINMILLIS)
        statsStore.edit {
            // The daily count starts again on the first launch of a new calendar day.
            val day = DateFormat.getDateInstance()
            // Dates are compared as formatted in the default locale and time zone; with no
            // previous launch sameDay is false, so the daily count becomes 1. Example: last launch
            // 23:50, now 00:10 next day gives 1.
            val sameDay = it[LAST_LAUNCH_TIMEINMILLIS]?.let { last -> day.format(Date(last)) } == day.format(Date(System.currentTimeMillis()))
            it[TOTAL_LAUNCH_COUNT] = (it[TOTAL_LAUNCH_COUNT] ?: 0) + 1
            it[DAILY_LAUNCH_COUNT] = (if (sameDay) it[DAILY_LAUNCH_COUNT] ?: 0 else 0) + 1
            it[LAST_LAUNCH_TIMEINMILLIS] = System.currentTimeMillis()
        }
    }

    /**
     * Registered as an exit pre-handler; cancelling the job triggers the final session write in
     * repeatOnForeground's finally block.
     */
    private fun onAppExit() {
        logger.debug("onAppExit() start")
        flagOnAppExit = true
        runCatching {
            repeatOnForegroundJob?.cancel()
        }
        timeLapseFromLastSession.resetByZero()
        logger.debug("onAppExit() end")
    }

    private var repeatOnForegroundJob: Job? = null

    private suspend fun printStats() {
        val dateFormat = DateFormat.getInstance()
        // A missing first launch time is logged as the epoch (0).
        val firstLaunchTime = getStoreDataAwait(FIRST_LAUNCH_TIMEINMILLIS) ?: 0L
        val lastLaunchTime = getStoreDataAwait(LAST_LAUNCH_TIMEINMILLIS)
        val totalLaunchCount = getStoreDataAwait(TOTAL_LAUNCH_COUNT) ?: 0
        val dailyLaunchCount = getStoreDataAwait(DAILY_LAUNCH_COUNT) ?: 0
        val totalSessionSeconds = getStoreDataAwait(TOTAL_SESSION_SECONDS) ?: 0L
        logger.verbose("firstLaunchTime : ${dateFormat.format(Date(firstLaunchTime))}")
        logger.verbose("lastLaunchTime : ${lastLaunchTime?.let { dateFormat.format(Date(it)) } ?: "None"}")
        logger.verbose("totalLaunchCount : $totalLaunchCount")
        logger.verbose("dailyLaunchCount : $dailyLaunchCount")
        logger.verbose("totalSessionSeconds : $totalSessionSeconds")
    }

    /**
     * A float, 1800.
     */
    private const val SESSION_INTERVAL_SECONDS = 60 * 30f
    private val timeLapseFromLastSession = SSTimeLapseChecker()
}
