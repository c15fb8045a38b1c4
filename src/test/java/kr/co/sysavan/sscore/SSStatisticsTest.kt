package kr.co.sysavan.sscore

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SSStatisticsTest {
    private val lifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    private fun foreground(minutes: Long) {
        lifecycle.currentState = Lifecycle.State.RESUMED
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES)
        lifecycle.currentState = Lifecycle.State.CREATED
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun countsLaunchesAndSessionTimeAcrossForegroundTrips() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("sspatcher", 0).edit().putLong("info_first_launched_time_millis", 1234L).commit()
        SSCore.initialize(app, "cms")

        foreground(1)
        assertEquals(1, SSStatistics.totalLaunchCount)
        assertEquals(1, SSStatistics.dailyLaunchCount)
        assertEquals(1234L, SSStatistics.firstLaunchTimeInMillis)
        assertTrue(SSStatistics.totalSessionSeconds >= 60)

        // Back within 30 minutes: same session.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        foreground(0)
        assertEquals(1, SSStatistics.totalLaunchCount)

        // An exit through SSCore makes the next start a new launch.
        SSCore.exitApp(null)
        foreground(0)
        assertEquals(2, SSStatistics.totalLaunchCount)
        assertTrue(SSStatistics.lastLaunchTimeInMillis!! > 0)
    }
}
