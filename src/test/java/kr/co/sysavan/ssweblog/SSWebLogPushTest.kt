/*
 * Tests SSWebLog's event queue, which is stored in the Room WebLogDatabase and uploaded to a
 * WebLogServer stub, and SSPush token registration against a PushServer stub. setUp clears what
 * the stubs recorded, starts them on ports 18082 and 18083, and initialises SSCore with the "cms"
 * id. names and queue let tests poll what the server has received and what is still pending. The
 * received events and the pending queue are shared by every test in the class.
 */
package kr.co.sysavan.ssweblog

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sspush.SSPush
import kr.co.sysavan.sspush.SSPushPref
import kr.co.sysavan.ssweblog.db.WebLogDatabase
import kr.co.sysavan.stubs.PushServer
import kr.co.sysavan.stubs.WebLogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import kr.co.sysavan.waitFor

// androidx.work and this package read the Robolectric clock, so the 10-minute delay can pass.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work", "kr.co.sysavan.ssweblog"])
class SSWebLogPushTest {

    /**
     * The stub's server threads append to received, so the list is copied under its lock.
     */
    private val names get() = synchronized(WebLogServer.received) { WebLogServer.received.map { it.getString("event") } }
    /**
     * Blocks on the DAO to read the rows still waiting to be uploaded.
     */
    private val queue get() = runBlocking { WebLogDatabase.getInstance().webLogEventDao().getAll(-1) }

    @Before
    fun setUp() {
        WebLogServer.received.clear()
        PushServer.received.clear()
        WebLogServer.start(18082)
        PushServer.start(18083)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // WorkManager runs work only in the app's main process; Robolectric leaves its name unset.
        app.applicationInfo.processName = app.packageName
        SSCore.initialize(app, "cms")
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        WebLogServer.stop()
        PushServer.stop()
    }

    @Test
    fun uploadsEventsInOrderAndKeepsThemWhileServerIsDown() {
        // The pair values become event fields: 7L is sent as a long, which the check below reads
        // back.
        SSWebLog.logEvent("a", "signin" to 7L)
        SSWebLog.logEvent("b", "signin" to null)
        SSWebLog.logEvent("c")
        // Waiting for both conditions ensures every event reached the server and nothing is left
        // queued, with order kept.
        waitFor { names.size == 3 && queue.isEmpty() }
        assertEquals(listOf("a", "b", "c"), names)
        assertEquals(7L, WebLogServer.received[0].getLong("signin"))

        // While the server is down, d and e stay in the queue. After the restart, logging f
        // flushes d, e and f in that order.
        WebLogServer.stop()
        SSWebLog.logEvent("d")
        SSWebLog.logEvent("e")
        // One consumer: "e" is stored only after the failed upload that held "d".
        waitFor { queue.size == 2 }
        WebLogServer.start(18082)
        SSWebLog.logEvent("f")
        waitFor { names.size == 6 && queue.isEmpty() }
        assertEquals(listOf("d", "e", "f"), names.drop(3))
    }

    @Test
    fun version1QueueIsMigratedAndKept() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Builds a version 1 database by hand: the old WebLogEvent table plus the identity row
        // Room checks when it opens the file.
        app.openOrCreateDatabase("v1_db", 0, null).apply {
            execSQL("CREATE TABLE `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            execSQL("INSERT INTO room_master_table VALUES(42, '217838cb27a0abeb68556abca1943ace')")
            execSQL("INSERT INTO WebLogEvent (event_json) VALUES ('old')")
            version = 1
            close()
        }
        // Opening through Room must migrate the file to version 2 and keep the old row.
        val db = Room.databaseBuilder(app, WebLogDatabase::class.java, "v1_db").build()
        assertEquals(listOf("old"), runBlocking { db.webLogEventDao().getAll(-1) }.map { it.eventJson })
        assertEquals(2, db.openHelper.readableDatabase.version)
    }

    @Test
    fun logsStartAndNewUserOnceAndTimeSpentAfterDelayOrAtExit() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Puts the app in the foreground for the given minutes of clock time, then sends it to the
        // background.
        fun foreground(minutes: Long) {
            lifecycle.currentState = Lifecycle.State.RESUMED
            ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES)
            lifecycle.currentState = Lifecycle.State.CREATED
        }
        // Two minutes in the foreground, five away and one more add up to a single tts event of
        // 180 seconds. That event is sent only after the delay has passed.
        foreground(2)
        // Back within 10 minutes: the reserved send is cancelled and the time adds up.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        foreground(1)
        // WorkManager posts its delayed run from a background thread: keep the clock moving.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); names.size == 4 }

        lifecycle.currentState = Lifecycle.State.RESUMED
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        // Exiting through SSCore sends the pending time at once, 60 seconds here, without waiting
        // for the delay.
        SSCore.exitApp(null)
        // The queue is shared by the next tests: the upload must be answered before the server stops.
        waitFor { names.size == 6 && queue.isEmpty() }
        assertEquals(listOf("nru", "start_app", "start_app", "tts", "start_app", "tts"), names)
        assertEquals(180L, WebLogServer.received[3].getLong("seconds"))
        assertEquals(60L, WebLogServer.received[5].getLong("seconds"))
    }

    @Test
    fun registersTokenOnceAnHourUnlessForced() {
        SSPush.onNewToken("tok")
        // The first token is registered and stamps lastSyncTime. The same token again within the
        // hour is not sent, so after a second there is still one request.
        waitFor { SSPushPref.lastSyncTime.get(0) > 0 }
        SSPush.onNewToken("tok")
        Thread.sleep(1000)
        assertEquals(1, PushServer.received.size)
        // A changed token is forced through; a member gets no ads.
        SSPushPref.membershipPaid.set(true)
        SSPush.onNewToken("tok2")
        waitFor { PushServer.received.size == 2 }
        assertEquals(listOf("tok", "tok2"), PushServer.received.map { it.getString("token") })
        assertEquals("cms", PushServer.received[0].getString("cmsid"))
        assertEquals(listOf(false to true, true to false), PushServer.received.map { it.getBoolean("ss_paid") to it.getBoolean("is_ad_allowed") })
    }
}
