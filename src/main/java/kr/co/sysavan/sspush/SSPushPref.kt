/*
 * Typed accessors for the sspush preferences file, one Item per key, reopened through the
 * application context on every access.
 */
package kr.co.sysavan.sspush

import android.content.Context
import androidx.core.content.edit
import kr.co.sysavan.sscore.SSShared

internal object SSPushPref {
    class Item<T>(private val key: String) {
        private val prefs get() = SSShared.appctx.getSharedPreferences("sspush", Context.MODE_PRIVATE)

        @Suppress("UNCHECKED_CAST")
        fun get(default: T): T = prefs.all[key] as T? ?: default

        fun set(value: T) = prefs.edit {
            // Longs and Booleans keep their type; anything else is stored as its toString text.
            when (value) {
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    val token = Item<String>("token")
    val pinkfongUserId = Item<Long>("pinkfong_user_id")
    val membershipRgToken = Item<String>("membership_rg_token")
    val membershipPaid = Item<Boolean>("membership_paid")
    val lastSyncTime = Item<Long>("last_sync_time")
    val lastFullSyncTime = Item<Long>("last_full_sync_time")
}
