package kr.co.sysavan.unitywrapper

import android.app.Activity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    }

    @Test
    fun checkTestCallbackAlternatesErrorAndEmpty() {
        repeat(3) { PIDWrapper.checkTestCallback(host, "Receiver") }
        assertEquals(listOf("Receiver.OnError {\"code\":200}", "Receiver.OnEmpty {}", "Receiver.OnError {\"code\":200}"), UnityPlayer.messages)
    }
}
