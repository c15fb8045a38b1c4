/*
 * Holds the context that SSCore.initialize assigns and one long-lived coroutine scope for
 * background work.
 */
package kr.co.sysavan.sscore;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Process-wide state shared by the SDK modules. Java, so Kotlin callers read the context both as
 * {@code SSShared.appctx} and {@code SSShared.getAppctx()}.
 */
public final class SSShared {
    /**
     * Null until SSCore.initialize assigns it.
     */
    public static Context appctx;

    /**
     * SupervisorJob keeps one failing child from cancelling the others; children run on the
     * default dispatcher.
     */
    public static final CoroutineScope applicationScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    private SSShared() {
    }

    public static Context getAppctx() {
        return appctx;
    }
}
