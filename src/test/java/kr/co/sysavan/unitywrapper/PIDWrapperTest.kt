/*
 * Robolectric tests that call PIDWrapper's static entry points from a plain host activity and
 * compare, in order, the messages the UnityPlayer stub keeps, each as "object.method json". That
 * list is static and shared by every test, so clear() empties it before each one. The login test
 * walks the activities by hand: the intent that login starts on the host builds
 * PIDWrapperActivity, and the page that activity starts for a result is answered with
 * RESULT_CANCELED. That answer must give exactly one cancelled OnLoginResult and finish the
 * wrapper.
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.net.ConnectivityManager
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PIDWrapperTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun clear() = UnityPlayer.messages.clear()

    @Test
    fun loginRunsInWrapperActivityAndAnswersTheNamedObject() {
        PIDWrapper.login(host, "Receiver")
        val wrapper = Robolectric.buildActivity(PIDWrapperActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val loginPage = shadowOf(wrapper).nextStartedActivityForResult
        shadowOf(wrapper).receiveResult(loginPage.intent, Activity.RESULT_CANCELED, null)

        assertEquals(listOf("Receiver.OnLoginResult {\"isSuccess\":false,\"accessToken\":null,\"isAuthCancelled\":true,\"error\":null}"), UnityPlayer.messages)
        assertTrue(wrapper.isFinishing)

        // A second login within 2 s is dropped by the launcher: its wrapper closes at once, silent.
        PIDWrapper.login(host, "Receiver")
        assertTrue(Robolectric.buildActivity(PIDWrapperActivity::class.java, shadowOf(host).nextStartedActivity).setup().get().isFinishing)
        assertEquals(1, UnityPlayer.messages.size)
    }

    @Test
    fun errorsAndEmptyResultsReachTheObject() {
        repeat(3) { PIDWrapper.checkTestCallback(host, "Receiver") }
        PIDWrapper.setupSDK(host, "key", 0, 10000L, true, "cms", true)
        PIDWrapper.getVSKUS(host, "Receiver")
        val manager = host.getSystemService(ConnectivityManager::class.java)
        val online = manager.activeNetworkInfo
        val network = shadowOf(manager)
        // With no active network, the expected list ends in the code 7 NotConnectedToInternet
        // error.
        network.setActiveNetworkInfo(null)
        PIDWrapper.syncSDK(host, "Receiver")
        val end = System.currentTimeMillis() + 5000
        // Answers can arrive after the calls return, so each round idles the main looper and
        // sleeps 10 ms, until five messages are kept or 5 s pass; a shortfall then fails the
        // assert below.
        while (UnityPlayer.messages.size < 5 && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
        // The saved network info comes back before the assert, so the network is restored even
        // when the assert fails.
        network.setActiveNetworkInfo(online)

        assertEquals(listOf("Receiver.OnError {\"code\":200}", "Receiver.OnEmpty {}", "Receiver.OnError {\"code\":200}", "Receiver.OnEmpty {}",
            "Receiver.OnError {\"code\":7,\"error\":\"NotConnectedToInternet\"}"), UnityPlayer.messages)
    }
}
