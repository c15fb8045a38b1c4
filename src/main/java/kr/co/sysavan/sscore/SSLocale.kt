/*
 * Reads the default locale's language, script and country, and the default time zone's offset in
 * seconds.
 */
package kr.co.sysavan.sscore

import java.util.Locale
import java.util.TimeZone

object SSLocale {
    /**
     * Language with its script when the locale names one, e.g. "zh-Hant", else just "en".
     */
    fun getLanguageWithScript(): String = Locale.getDefault().let {
        if (it.script.isNullOrEmpty()) it.language else "${it.language}-${it.script}"
    }

    fun getCountry(): String = Locale.getDefault().country

    /**
     * The offset is for now, so daylight saving counts; UTC+9 gives 32400.
     */
    fun getTimezoneSeconds(): Int = TimeZone.getDefault().let { it.getOffset(System.currentTimeMillis()) / 1000 }
}
