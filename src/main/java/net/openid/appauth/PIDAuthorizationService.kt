package net.openid.appauth

import android.content.Context
import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.CustomTabManager

/**
 * AppAuth's package-private constructor, so the service uses the browser BrowserSelectorForAvoidBug chose.
 */
internal fun createAuthorizationService(context: Context, config: AppAuthConfiguration, browser: BrowserDescriptor?) =
	AuthorizationService(context, config, browser, CustomTabManager(context))
