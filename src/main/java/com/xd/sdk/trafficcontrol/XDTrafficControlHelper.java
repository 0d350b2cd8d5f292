/*
 * Asks a traffic-control endpoint whether an app may proceed and maps the JSON reply to success,
 * pending or failure. A queue-origin timestamp kept in private SharedPreferences goes with each
 * request. It is removed on success and replaced by the server's now value once it is more than
 * the validity window away from it. Within that window, repeated pending checks send the same
 * origin. Network errors and malformed replies both end in onFailed.
 */
package com.xd.sdk.trafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.sdk.trafficcontrol.common.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class XDTrafficControlHelper {
    private static final String SP_NAME = "com.xd.sdk.trafficcontrol.sp";
    private static final String ORIGIN_TIME_KEY = "origin_time";

    private static final String BASE_URL = "https://traffic.example";
    private static final String CHECK_PATH = "/traffic_control/check";

    /**
     * 360 * 1000 = 360000 milliseconds.
     */
    private static final long TIME_EXPIRED = 360 * 1000; // th回合的有效期为6min

    public static void checkResult(Context context, String appid, Callback callback) {
        // A null callback ends the call before any request is made.
        if (null == callback) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // -1 when nothing is stored, as on a first check or after a success.
        final long originTime = sharedPreferences.getLong(ORIGIN_TIME_KEY, -1);

        // The host can be replaced through the xd.traffic.base_url system property; otherwise
        // BASE_URL is used.
        String url = System.getProperty("xd.traffic.base_url", BASE_URL) + CHECK_PATH + "?appid=" + appid + "&orign_time=" + originTime;

        Api.get(url, new Api.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Missing or mistyped fields end in onFailed with the exception message.
                try {
                    // Any code other than 200 passes the whole reply text to onFailed.
                    int code = data.getInt("code");

                    if (code == 200) {
                        // 请求成功
                        String result = data.getString("result");

                        if (result.equals("success")) {
                            // The removed key makes the next check send -1 again.
                            editor.remove(ORIGIN_TIME_KEY).apply();
                            callback.onSucceed();
                        } else if (result.equals("pending")) {
                            long delay = data.getLong("delay");

                            long now = data.getLong("now");

                            // Example: a stored -1 against now 500000 differs by 500001, over
                            // 360000, so 500000 is stored. A later now of 600000 differs from it
                            // by only 100000, so it is kept. onPending runs in both cases.
                            if (Math.abs(originTime - now) > TIME_EXPIRED) {
                                // 有效期过了，刷新originTime
                                editor.putLong(ORIGIN_TIME_KEY, now).apply();
                            }
                            callback.onPending(delay);
                        } else {
                            // Any result other than success or pending counts as a failure.
                            callback.onFailed(data.toString());
                        }
                    } else {
                        // 后台校验出错
                        callback.onFailed(data.toString());
                    }
                } catch (JSONException e) {
                    callback.onFailed(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable error) {
                // The message passed on can be null, since Throwable.getMessage may return null.
                callback.onFailed(error.getMessage());
            }
        });
    }

    public interface Callback {
        void onSucceed();

        void onPending(long estimatedMillis);

        void onFailed(String message);
    }
}
