/*
 * Collects the browser candidates for AppAuth and picks one. It drops two listed packages and, on
 * Android TV, every candidate that does not use a custom tab. It then appends the host app itself
 * as a non-custom-tab descriptor. select walks this list in order: the first matching custom-tab
 * browser wins, otherwise the first matching non-custom-tab one.
 */
package net.openid.appauth

import android.content.Context
import android.content.pm.PackageManager
import kotlin.jvm.JvmStatic
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat
import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.BrowserSelector

@PublishedApi
internal object BrowserSelectorForAvoidBug {

	fun getLocalBrowserDescriptor(context: Context): BrowserDescriptor {
		val packageManager = context.packageManager
		// BrowserDescriptor is built from this package info, so its signatures are requested.
		val packageInfo = packageManager.getPackageInfoCompat(context.packageName, PackageManager.GET_SIGNATURES)
		return BrowserDescriptor(packageInfo, false)
	}

	@JvmStatic
	fun getAllBrowsers(context: Context): List<BrowserDescriptor> {
		var items =
			BrowserSelector.getAllBrowsers(context).filter {
				it.packageName != "org.chromium.webview_shell"
						&& it.packageName != "com.google.android.tv.frameworkpackagestubs"
			}
		if (SSCoreUtils.isRunningOnAndroidTV()) {
			items = items.filter { it.useCustomTab }
		}
		// Appended last, so the app is only chosen when no earlier candidate matches.
		return items + getLocalBrowserDescriptor(context)
	}

	/**
	 * Given a matcher, loop through the browsers ordered by preference to find one that matches,
	 * and return it.
	 */
	@JvmStatic
	fun select(context: Context, browserMatcher: BrowserMatcher): BrowserDescriptor? {
		// Given matches [A webview, B custom tab], B is returned. Given only [A webview, app], A
		// is returned.
		var firstWebViewBrowser: BrowserDescriptor? = null
		for (browser in getAllBrowsers(context)) {
			if (browserMatcher.matches(browser)) {
				if (browser.useCustomTab) {
					return browser
				} else if (firstWebViewBrowser == null) {
					firstWebViewBrowser = browser
				}
			}
		}
		return firstWebViewBrowser
	}
}
