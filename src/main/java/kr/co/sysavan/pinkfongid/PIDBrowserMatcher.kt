package kr.co.sysavan.pinkfongid

import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserMatcher

/**
 * Accepts every browser; BrowserSelectorForAvoidBug has already left out the ones that break the flow.
 */
internal class PIDBrowserMatcher : BrowserMatcher by AnyBrowserMatcher.INSTANCE
