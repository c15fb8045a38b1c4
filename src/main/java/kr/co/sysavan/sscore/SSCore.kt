/*
 * Process-wide SDK setup: initialize records the context and cmsId and starts statistics, web
 * logging and push in that order; exitApp runs registered handlers, then ends the task and the
 * process.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.os.Process
import kr.co.sysavan.sspush.SSPush
import kr.co.sysavan.ssweblog.SSWebLog

object SSCore {
    lateinit var cmsId: String
        private set

    private val exitAppPreHandlers = mutableListOf<() -> Unit>()

    /**
     * Called once by the host app (PIDWrapper.setupSDK) before any other module is used.
     */
    fun initialize(application: Application, cmsId: String) {
        // Stored first because the modules started below read SSShared.appctx.
        SSShared.appctx = application
        this.cmsId = cmsId
        SSStatistics.initialize()
        SSWebLog.initialize()
        SSPush.initialize()
    }

    fun addExitAppPreHandler(handler: () -> Unit) {
        synchronized(exitAppPreHandlers) { exitAppPreHandlers += handler }
    }

    /**
     * Runs every handler given to addExitAppPreHandler, then closes the task and kills the process.
     */
    fun exitApp(activity: Activity?) {
        // Handlers run on a copy taken under the lock, each in runCatching, so one that throws
        // does not stop the rest.
        synchronized(exitAppPreHandlers) { exitAppPreHandlers.toList() }.forEach { runCatching(it) }
        activity?.finishAffinity()
        Process.killProcess(Process.myPid())
    }
}
