package kr.co.sysavan.pinkfongid

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * ActivityResultContracts 라이브러리를 이용한 Pinkfong ID 인증 절차를 진행하는 객체입니다.
 * 진행하려는 절차 별로 객체를 따로 만들면 됩니다. (로그인, 프로필 관리 등)
 *
 * 각 객체는 핑크퐁 ID 인증 절차라고 정의된 Activity, Callback을 등록한 상태이며 간편히 절차를 진행할 수 있도록 도와줍니다.
 * 절차(로그인, 프로필 등)를 진행하려는 LifecycleOwner(ex: Activity) 안에서 아래처럼 전역으로 선언하세요.
 * ```
 * // Activity 상에서 생성
 * private val pidLoginLauncher = PinkfongIDActivityResultLauncher.Login(activityResultRegistry) { result ->
 *     // do something ...
 * }
 * ```
 */
sealed class PinkfongIDActivityResultLauncher {
    /**
     * 핑크퐁 ID 로그인을 진행하는 객체입니다.
     */
    class Login(
        private val registry: ActivityResultRegistry,
        private val callback: (PinkfongID.LoginResult) -> (Unit),
    ) : PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {

        /**
         * Assigned only in onCreate. This object must therefore observe the owner's lifecycle, and
         * launchLogin must be called after the owner's onCreate; otherwise reading launcher
         * throws.
         */
        private lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(owner: LifecycleOwner) {
            // The fixed key lets the registry deliver a pending result to the callback registered
            // again after recreation.
            launcher = registry.register(
                "PIDLogin",
                owner,
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                val loginResult = PinkfongID.LoginResult.fromOnActivityResult(
                    result.resultCode,
                    result.data,
                )
                callback(loginResult)
            }
        }

        /**
         * 핑크퐁 ID 로그인을 진행합니다.
         * @param signupFirst 최초로그인시 회원가입 페이지 우선 노출 여부
         */
        fun launchLogin(signupFirst: Boolean = false) {
            // Debounce: a launch within 2000 ms of the last start is ignored. For example, a start
            // at 10000 followed by a tap at 11500 gives a difference of 1500, so the tap is
            // dropped.
            if (System.currentTimeMillis() - PinkfongID.authStartFlowTime < 2000L) return
            // The start time is recorded before the intent is built, so a second tap during that
            // time is already blocked.
            PinkfongID.authStartFlowTime = System.currentTimeMillis()

            val loginIntent = PinkfongID.getIntentToLoginWithActivityForResult(signupFirst)
            launcher.launch(loginIntent)
        }
    }

    /**
     * 핑크퐁 ID 프로필 관리 정보를 노출하는 객체입니다.
     */
    class ShowProfile(
        private val registry: ActivityResultRegistry,
        private val callback: () -> (Unit),
    ) : PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {

        private lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "PIDProfile",
                owner,
                ActivityResultContracts.StartActivityForResult(),
            ) {
                // The callback carries no result and runs however the profile page is closed.
                callback()
            }
        }

        /**
         * 핑크퐁 ID 프로필 관리페이지 URL을 노출합니다.
         */
        fun launchShowProfile() {
            // The page is launched from this callback, so it opens only after the token fetch
            // completes.
            PinkfongID.fetchAccessTokenAsync(true) {
                val profileOpenIntent = PinkfongID.getShowProfilePageIntent(it.accessToken)
                launcher.launch(profileOpenIntent)
            }
        }
    }
}
