/*
 * Small device and app queries: a restricted Amazon profile, Android TV, manifest meta-data
 * strings and dp-to-pixel conversion.
 */
package kr.co.sysavan.sscore

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.UserManager

object SSCoreUtils {
    /**
     * Amazon Kids (FreeTime) runs the app in a restricted child profile of a Fire device.
     */
    fun isAmazonKidsModeOn(context: Context): Boolean {
        if (!Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) return false
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager ?: return false
        // Non-Amazon devices have already returned false; here the account-modification
        // restriction of the current user decides.
        return userManager.userRestrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS)
    }

    fun isRunningOnAndroidTV() =
        SSShared.appctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * A string of the app's manifest meta-data, such as a server URL setting.
     */
    fun getMetaDataString(context: Context, name: String): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString(name)

    /**
     * Uses the system density and truncates: at density 2.5, 10 dp gives 25 px and 10.5 dp gives
     * 26.
     */
    fun dpToPx(dp: Float) = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
