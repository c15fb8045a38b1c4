/*
 * Registers this device's push token with the push server and limits how often it is sent.
 * sendToSSPushServer checks the token and two stored sync timestamps, then queues a job on one
 * shared actor. The job calls getRegisterEndpointBody to collect locale, device, app and
 * preference values, turns them into JSON with toJSONObject and posts them. On success it writes
 * the current time back into one of the two timestamps. Those two timestamps are the state that
 * links the throttle check to the job.
 */
package kr.co.sysavan.sspush

import android.app.NotificationManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSPendingSingleActor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.packageInfo
import org.json.JSONObject

internal object SSPushRegisterTask
{
    private data class RegisterEndpointBody(
        val cmsId: String,
        val method: String,
        val language: String,
        val country: String,
        val timezone: Int,
        val token: String,
        val deviceId: String,
        val appVersion: String,
        val deviceModel: String,
        val osVersion: String,
        val packageName: String,
        val sdkVersion: Int,
        val isAdAllowed: Boolean,
        val isTester: Boolean,
        val isPaidUser: Boolean,
        val status: String,
        val pUserId: Long,
        val updateSessionTime: Boolean,
        val rgToken: String,
    ) {
        /**
         * The key strings here, not the Kotlin property names, define the JSON that is sent.
         * Renaming a property changes nothing on the wire, but editing a key string changes the
         * request.
         */
        fun toJSONObject() = JSONObject().apply {
            put("cmsid", cmsId)
            put("method", method)
            put("language", language)
            put("country", country)
            put("timezone", timezone)
            put("token", token)
            put("device_id", deviceId)
            put("app_ver", appVersion)
            put("device_model", deviceModel)
            put("os_ver", osVersion)
            put("bundle_or_pkg", packageName)
            put("sdk_ver", sdkVersion)
            put("is_ad_allowed", isAdAllowed)
            put("is_tester", isTester)
            put("ss_paid", isPaidUser)
            put("status", status)
            put("puser_id", pUserId)
            put("update_session_time", updateSessionTime)
            put("rg_token", rgToken)
        }
    }

    // This function suspends only because the device id is fetched asynchronously. Every value is
    // read when the queued job runs, not when sendToSSPushServer was called, so the body reflects
    // the state at send time.
    private suspend fun getRegisterEndpointBody(method: String, token: String, updateSessionTime: Boolean): RegisterEndpointBody
    {
        val cmsId = SSCore.cmsId
        val language = SSLocale.getLanguageWithScript()
        val country = SSLocale.getCountry()
        val timezone = SSLocale.getTimezoneSeconds()
        val deviceId = SSUDID.getSSUDIDAsync()
        val versionName = SSShared.appctx.packageInfo.versionName
        val deviceModel = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        val packageName = SSShared.appctx.packageName
        val sdkVersion = 2
        val isAdAllowed = SSPush.isAdAllowed()
        val isTester = SSPush.getConfig().isTester
        val isPaidUser = SSPush.isPaidUser()
        // The status is "perm_not_granted" only when the default channel exists and has been
        // muted.
        val status = if (isSystemNotificationsEnabled()) "ok" else "perm_not_granted"
        // When nothing is stored, 0L and an empty rg_token are sent.
        val pUserId = SSPushPref.pinkfongUserId.get(0L)
        val rgToken = SSPushPref.membershipRgToken.get("")
        return RegisterEndpointBody(
            cmsId = cmsId,
            method = method,
            language = language,
            country = country,
            timezone = timezone,
            token = token,
            deviceId = deviceId,
            appVersion = versionName,
            deviceModel = deviceModel,
            osVersion = osVersion,
            packageName = packageName,
            sdkVersion = sdkVersion,
            isAdAllowed = isAdAllowed,
            isTester = isTester,
            isPaidUser = isPaidUser,
            status = status,
            pUserId = pUserId,
            updateSessionTime = updateSessionTime,
            rgToken = rgToken,
        )
    }

    // Returns false only when the default channel exists with IMPORTANCE_NONE. A missing
    // NotificationManager, a missing channel or any other importance all count as enabled.
    private fun isSystemNotificationsEnabled() : Boolean
    {
        val channelId = SSShared.appctx.getString(R.string.sspush_default_notification_channel_id)
        val notificationManager = ContextCompat.getSystemService(SSShared.appctx, NotificationManager::class.java)
        val notificationChannel = notificationManager?.getNotificationChannel(channelId)
        if( notificationChannel != null && notificationChannel.importance == NotificationManager.IMPORTANCE_NONE ) {
            return false
        }
        return true
    }


    // A single instance is shared by every sendToSSPushServer call, so all register jobs go
    // through the same actor.
    private val pendableExecutor = SSPendingSingleActor(SSShared.applicationScope)


    fun sendToSSPushServer( method: String, deviceToken: String, updateSessionTime: Boolean, force: Boolean )
    {
        if (deviceToken.isEmpty()) {
            SSPush.logger.warning("sendToSSPushServer : deviceToken or appid is empty")
            return
        }

        // A missing timestamp defaults to 0, so the elapsed time is huge and the first ever call
        // passes the throttle.
        val lastSyncTime = SSPushPref.lastSyncTime.get(0)
        val lastFullSyncTime = SSPushPref.lastFullSyncTime.get(0)

        // Skip requests made within an hour of the last sync, unless tester or forced
        if(!SSPush.getConfig().isTester && !force) {
            val now = System.currentTimeMillis()
            val oneHour = TimeUnit.HOURS.toMillis(1)
            // A plain call measures from the later of the two timestamps, while a session call
            // measures only from lastFullSyncTime. For example, if now is 10:00, lastSync is 9:50
            // and lastFull is 8:00, a plain call is skipped because only 10 minutes have passed. A
            // session call proceeds because 120 minutes have passed.
            if( (!updateSessionTime && (now - lastSyncTime.coerceAtLeast(lastFullSyncTime)) < oneHour) ||
                (updateSessionTime && (now - lastFullSyncTime) < oneHour) ) {
                return
            }
        }

        // Session-updating calls pass 1 and plain calls pass 0. How the 500 and this value are
        // used is decided inside SSPendingSingleActor. The job runs on Dispatchers.IO because it
        // performs the HTTP request.
        pendableExecutor.launch( 500, if(updateSessionTime) 1 else 0, Dispatchers.IO ) {
            val response = SSHttpClient.execute(
                SSPushInternal.SSPUSH_SERVER_REGISTER_ENDPOINT,
                "POST",
                SSHttpClientContentTypeJSON(getRegisterEndpointBody( method, deviceToken, updateSessionTime ).toJSONObject().toString())
            )
            SSPush.logger.debug("sendToSSPushServer : ${response.code} ${String( response.body )}")
            // Only a successful register starts the hour the throttle above waits for.
            if (response.isSuccessful) {
                (if (updateSessionTime) SSPushPref.lastFullSyncTime else SSPushPref.lastSyncTime).set(System.currentTimeMillis())
            }
        }
    }
}
