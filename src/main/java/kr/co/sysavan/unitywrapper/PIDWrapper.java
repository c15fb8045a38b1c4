/*
 * Static entry points that a Unity game calls to drive the membership and ID SDKs. Each result
 * goes back as a message to the game object named by unityCallbackObjectName, sent through
 * CallbackPayload or ErrorManager. setupSDK initializes SSCore and then MembershipManager with a
 * Google or Amazon market config, and that manager serves the later syncSDK, getVSKUS,
 * showKidsLock and logout-popup calls. Login, signup, profile, membership and more-apps screens
 * are handed to PIDWrapperActivity, while logout, token and user-info requests go straight to
 * PinkfongID. Logout, kids lock, the logout popup, membership and more apps are posted to the
 * activity's UI thread.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.Config;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership_google.Security;
import kr.co.sysavan.sscore.SSCore;

public class PIDWrapper {
    private static final String LOGTAG = "Memberhip_UNITY_WRAPPER";
    /**
     * In setupSDK a market value of 0 selects the Google path; any other value, for example 1,
     * selects Amazon.
     */
    private static final int MARKET_GOOGLE = 0;
    /**
     * Used in setupForGoogleMarket so that a key must have at least one character before the
     * Google setup runs.
     */
    private static final int MINIMUM_STRING_LENGTH = 0;
    /**
     * Shared by every call to checkTestCallback, which flips it each time, so results alternate
     * between calls.
     */
    private static boolean isTest = false;

    public static void init() {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] init is called ");
    }

    public static void login(Activity activity, String unityCallbackObjectName) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] login is called ");
        PIDWrapperActivity.startActivityForLogin(activity, unityCallbackObjectName);
    }

    public static void signup(Activity activity, String unityCallbackObjectName) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] signup is called ");
        PIDWrapperActivity.startActivityForSignup(activity, unityCallbackObjectName);
    }

    public static void logout(final Activity activity, final String unityCallbackObjectName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PinkfongID.getInstance(activity).logoutAsync(true, () -> {
                    Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Logout called from sdk");
                    // Logout is reported to Unity as a successful LoginResult with no further
                    // data, sent only when the SDK's completion runs.
                    new CallbackPayload(unityCallbackObjectName, new PinkfongID.LoginResult(true, null, null)).SendMessage();
                });
            }
        });
    }

    public static void profile(Activity activity, String unityCallbackObjectName) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] profile is called ");
        PIDWrapperActivity.startActivityForProfile(activity, unityCallbackObjectName);
    }

    public static void fetchUserInfo(Activity activity, final String unityCallbackObjectName) {
        PinkfongID.getInstance(activity).fetchUserInfoAsync(result -> {
            Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] onFetchUserInfoAsyncComplete ?" + result.getRawJson());
            // Only the success flag reaches Unity; the raw JSON of the result is written to the
            // log but not sent.
            new CallbackPayload(unityCallbackObjectName, new PinkfongID.LoginResult(result.isSuccess(), null, null)).SendMessage();
        });
    }

    public static void performActionWithFreshTokens(Activity activity, final String unityCallbackObjectName, boolean forceRefresh) {
        PinkfongID.getInstance(activity).fetchAccessTokenAsync(forceRefresh, null, new PinkfongID.FetchAccessTokenAsyncCallback() {
            @Override
            public void onFetchAccessTokenAsyncComplete(PinkfongID.FetchAccessTokenResult result) {
                Log.d(PIDWrapper.LOGTAG, "[Memberhip_UNITY_WRAPPER] onFetchAccessTokenAsyncComplete ?" + result.isSuccess());
                // Sends the access token from the result along with its success flag; no second
                // value is sent.
                new CallbackPayload(unityCallbackObjectName, new PinkfongID.LoginResult(result.isSuccess(), null, result.getAccessToken())).SendMessage();
            }
        });
    }

    public static void setupSDK(Activity activity, String publicEncodingKey, int market, long serverTimeout, boolean isTestMode, String appcmsID, boolean forceLandscape) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK enable amzon" + market);
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER]setupSDK publicEncodingKey" + publicEncodingKey);
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK isTestMode" + isTestMode);
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK forceLandsacpe" + forceLandscape);
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK appcmsID" + appcmsID);
        // SSCore is initialized at once on the calling thread. The market setup below is posted to
        // the UI thread, so it runs after this call returns.
        SSCore.INSTANCE.initialize(activity.getApplication(), appcmsID);
        activity.runOnUiThread(() -> {
            if (market == MARKET_GOOGLE) {
                Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Google Market ");
                setupForGoogleMarket(activity, publicEncodingKey, appcmsID, forceLandscape, isTestMode);
                return;
            }
            Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] amazon Market ");
            // The Amazon path has no key check and no exception handling, and it does not use
            // forceLandscape.
            MembershipManager.init(activity.getApplicationContext(), Config.newBuilder().setMarket(new Config.Market.Amazon(isTestMode)).setServer(new Config.Server.Interactive(isTestMode, 10000L, 1)).build());
        });
    }

    private static void setupForGoogleMarket(Activity activity, String publicEncodingKey, String appcmsID, boolean forceLandscape, boolean isTestMode) {
        // With an empty key, for example "", the method only logs appcmsID and returns without
        // calling MembershipManager.init.
        if (publicEncodingKey.length() > MINIMUM_STRING_LENGTH) {
            Config config = setupOriention(forceLandscape, isTestMode);
            // The key is stored in the static field before init, so it is in place when the
            // manager starts.
            Security.BASE_64_ENCODED_PUBLIC_KEY = publicEncodingKey;
            if (config != null) {
                try {
                    // An init failure is logged and swallowed, so no message is sent to Unity.
                    MembershipManager.init(activity.getBaseContext(), config);
                    return;
                } catch (Exception e) {
                    Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK init Error " + e.getMessage());
                    return;
                }
            }
            return;
        }
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] setupSDK init Error " + appcmsID);
    }

    /**
     * Forced landscape leaves out setScreenVertical; otherwise the config asks for a vertical
     * screen. Both use the Google market and the same server settings.
     */
    private static Config setupOriention(boolean forceLandscape, boolean isTestMode) {
        if (forceLandscape) {
            return Config.newBuilder().setMarket(Config.Market.Google.INSTANCE).setServer(new Config.Server.Interactive(isTestMode, 10000L, 1)).build();
        }
        return Config.newBuilder().setMarket(Config.Market.Google.INSTANCE).setServer(new Config.Server.Interactive(isTestMode, 10000L, 1)).setScreenVertical().build();
    }

    public static void checkTestCallback(Activity activity, String unityCallbackObjectName) {
        if (!isTest) {
            isTest = true;
            // The first call sends an error callback with code 200, the second sends an empty
            // callback, and the pattern repeats from there.
            ErrorManager.sendErrorCallback(unityCallbackObjectName, 200);
            return;
        }
        isTest = false;
        ErrorManager.sendEmptyCallback(unityCallbackObjectName);
    }

    public static void startMembershipPage(final Activity activity) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] startMembershipPage");
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PIDWrapperActivity.startActivityForMembership(activity, "Hello");
            }
        });
    }

    public static void getVSKUS(Activity activity, String unityCallbackObjectName) {
        // Reads the owned list already held by MembershipManager without syncing first. An empty
        // list gets an empty callback instead of an item message.
        if (MembershipManager.getOwnedVSKUs().size() > 0) {
            new CallbackPayload(unityCallbackObjectName, MembershipManager.getOwnedVSKUs()).SendOwnedItemMessage();
            return;
        }
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
        ErrorManager.sendEmptyCallback(unityCallbackObjectName);
    }

    public static void syncSDK(Activity activity, final String unityCallbackObjectName) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] syncSDK is called");
        // A Success with items sends them, and a Success with no items sends an empty callback. An
        // Error sends an error callback, and any other non-Success result sends nothing to Unity.
        MembershipManager.sync(new SyncParams.Builder().setCallback(result -> {
            if (result instanceof Result.Success) {
                Log.d(PIDWrapper.LOGTAG, "Result.Success");
                Result.Success<? extends List<String>> resultSuccess = (Result.Success) result;
                if (resultSuccess.getData().size() > 0) {
                    new CallbackPayload(unityCallbackObjectName, resultSuccess.getData()).SendOwnedItemMessage();
                } else {
                    Log.d(PIDWrapper.LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
                    ErrorManager.sendEmptyCallback(unityCallbackObjectName);
                }
            } else {
                Log.d(PIDWrapper.LOGTAG, "[Memberhip_UNITY_WRAPPER] Result.Failure");
                if (result instanceof Result.Error) {
                    ErrorManager.sendErrorCallback(unityCallbackObjectName, (Result.Error) result);
                }
            }
            return null;
        }).build());
    }

    public static void showKidsLock(final Activity activity, final String unityCallbackObjectName) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] showKidsLock");
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Only the success callback messages Unity, with true. The failure callback just
                // logs, so Unity hears nothing when the lock is not passed.
                MembershipManager.showKidsLock(activity, () -> {
                    Log.d(PIDWrapper.LOGTAG, "[Memberhip_UNITY_WRAPPER] Success");
                    BooleanResultCallback callback = BooleanResultCallback.result(true);
                    new CallbackPayload(unityCallbackObjectName, callback).SendKidslockMessage();
                    return null;
                }, () -> {
                    Log.d(PIDWrapper.LOGTAG, "False");
                    return null;
                });
            }
        });
    }

    public static void showLogoutConfirmPopupIfNeed(final Activity activity, final String unityCallbackObjectName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                MembershipManager.showLogoutConfirmPopupIfNeed(activity, status -> {
                    // The status from the popup is wrapped as it is and forwarded to Unity
                    // unchanged.
                    StatusResultCallback callback = StatusResultCallback.result(status);
                    new CallbackPayload(unityCallbackObjectName, callback).SendStatusResultMessage();
                    return null;
                });
            }
        });
    }

    public static void moveMoreApps(final Activity activity) {
        Log.d(LOGTAG, "[Memberhip_UNITY_WRAPPER] moveMoreApps");
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PIDWrapperActivity.startActivityForMoreApps(activity, "Hello");
            }
        });
    }
}
