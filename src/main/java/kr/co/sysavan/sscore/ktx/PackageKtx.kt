/*
 * Gets PackageInfo through the overload the running Android version expects, and exposes the app's
 * own info with no flags.
 */
package kr.co.sysavan.sscore.ktx

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

@Suppress("DEPRECATION")
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From Android 13 the flags go in as a PackageInfoFlags long.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }

val Context.packageInfo: PackageInfo
    get() = packageManager.getPackageInfoCompat(packageName, 0)
