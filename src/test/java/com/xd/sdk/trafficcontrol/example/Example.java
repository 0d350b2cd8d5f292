/*
 * Runs one real queueing check, under Robolectric, against the server and appid named by system
 * properties. It keeps the callback's outcome in result and prints each new dialog message, then
 * the outcome.
 */
package com.xd.sdk.trafficcontrol.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;

import com.xd.sdk.trafficcontrol.XDTrafficControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

// A game's part; runs only when named: -Dtest=Example -Dappid=... -Dxd.traffic.base_url=...
@RunWith(RobolectricTestRunner.class)
public class Example {
    private String result;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                result = "Queueing finished";
            }

            @Override
            public void onQueueingFailed(String message) {
                result = "Queueing failed: " + message;
            }

            @Override
            public void onQueueingCanceled() {
                result = "Queueing canceled";
            }
        });
        try {
            XDTrafficControl.check(activity, System.getProperty("appid"));
        } catch (Exception e) {
            // An exception from check, such as one for a missing appid, becomes the result, so the
            // loop below ends at once.
            result = e.toString();
        }
        // Runs the main looper in real time for up to a minute.
        String shown = "";
        for (int i = 0; i < 600 && result == null; i++) {
            Thread.sleep(100);
            // Moving the looper clock 100 ms after each 100 ms sleep keeps the dialog's timers
            // roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The assignment inside equals compares the previous message with the new one and then
            // stores the new one, so only changes are printed.
            if (dialog != null && !shown.equals(shown = shadowOf(dialog).getMessage().toString())) {
                System.out.println(shown);
            }
        }
        // Prints null if a minute passed with no outcome.
        System.out.println(result);
    }
}
