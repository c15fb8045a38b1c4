/*
 * Tests SSStatistics launch counts and session seconds as the process moves between foreground and
 * background. The test drives this by setting states on the ProcessLifecycleOwner registry and by
 * advancing the Robolectric clock with idleMainLooper. Stored values are written through DataStore
 * on another thread, so settle gives those writes time to finish before the clock jumps or the app
 * stops. The cases are: a first launch, a return within 30 minutes, an exit through SSCore, and a
 * day away.
 */
package kr.co.sysavan.sscore

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import kr.co.sysavan.waitFor

// This package reads the Robolectric clock, so a day can pass.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class SSStatisticsTest {
    /**
     * Casting to LifecycleRegistry lets the test set states directly: RESUMED stands for
     * foreground and CREATED for background.
     */
    private val lifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry


    /** Lets the flush that a stop starts on DataStore's thread finish before the clock moves on. */
    private fun settle() = repeat(30) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }

    @Test
    fun countsLaunchesAndSessionTimeAcrossForegroundTrips() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A first-launch time stored beforehand must be kept as is and not replaced by the current
        // time.
        app.getSharedPreferences("sspatcher", 0).edit().putLong("info_first_launched_time_millis", 1234L).commit()
        SSCore.initialize(app, "cms")

        lifecycle.currentState = Lifecycle.State.RESUMED
        // A stored value shows before the loop goes on from it on the main looper; settle lets it
        // go on before the clock moves or the app stops (a stop in between counts a minute twice).
        waitFor { SSStatistics.totalLaunchCount == 1 }
        settle()
        // Advancing one minute of clock time in the foreground adds 60 seconds.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        waitFor { SSStatistics.totalSessionSeconds >= 60 }
        settle()
        assertEquals(1234L, SSStatistics.firstLaunchTimeInMillis)
        lifecycle.currentState = Lifecycle.State.CREATED
        settle()
        // Going to the background keeps exactly 60 seconds.
        assertEquals(60L, SSStatistics.totalSessionSeconds)

        // Back within 30 minutes: the same session, and the time spent away is not counted.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        lifecycle.currentState = Lifecycle.State.RESUMED
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        waitFor { SSStatistics.totalSessionSeconds >= 120 }
        assertEquals(1, SSStatistics.totalLaunchCount)
        assertEquals(120L, SSStatistics.totalSessionSeconds)
        lifecycle.currentState = Lifecycle.State.CREATED

        // An exit through SSCore makes the next start a new launch.
        SSCore.exitApp(null)
        lifecycle.currentState = Lifecycle.State.RESUMED
        waitFor { SSStatistics.totalLaunchCount == 2 }
        assertEquals(2, SSStatistics.dailyLaunchCount)

        // Away for a day: a new launch, and the daily count starts again.
        lifecycle.currentState = Lifecycle.State.CREATED
        // After a day away, the total reaches 3 while the daily count starts again at 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS)
        lifecycle.currentState = Lifecycle.State.RESUMED
        waitFor { SSStatistics.totalLaunchCount == 3 }
        assertEquals(1, SSStatistics.dailyLaunchCount)
    }
}
