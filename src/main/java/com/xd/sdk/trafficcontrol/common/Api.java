/*
 * Sends a GET on a new thread, reads the whole body as one JSON object, and hands either the
 * object or any exception to the callback through a handler on the main looper.
 */
package com.xd.sdk.trafficcontrol.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class Api {
    // GET off the main thread; the answer or any error comes back on the main looper.
    public static void get(String url, ApiCallback<JSONObject> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // The \A delimiter makes next() return the whole stream at once; an empty body
                // makes next() throw, and that error goes to onError.
                JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                handler.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                handler.post(() -> callback.onError(e));
            }
        }).start();
    }

    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(Throwable error);
    }
}
