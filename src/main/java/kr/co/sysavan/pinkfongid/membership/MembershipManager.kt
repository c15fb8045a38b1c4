package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Context
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

/** What showLogoutConfirmPopupIfNeed reports. */
enum class LogoutStatus { LOGGED_OUT, CANCELED, NOT_LOGGED_IN }

object MembershipManager {
    lateinit var config: Config
        private set

    @JvmStatic
    val isTest get() = config.server.isTest

    @JvmStatic
    fun init(context: Context, config: Config): Unit = TODO()

    @JvmStatic
    fun getPinkfongId(): PinkfongID = TODO()

    @JvmStatic
    fun getOwnedVSKUs(): List<String> = TODO()

    @JvmStatic
    fun sync(params: SyncParams): Unit = TODO()

    @JvmStatic
    fun showKidsLock(activity: Activity, ok: () -> Unit, fail: () -> Unit): Unit = TODO()

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, callback: (LogoutStatus) -> Unit): Unit = TODO()
}
