/*
 * Shows a queueing dialog with a cancel button, and each time the estimated delay runs out it
 * reruns XDTrafficControlHelper.checkResult from the main-looper handler. A pending answer shows
 * the new estimate and schedules the next recheck; success or failure closes the dialog and
 * reports to the caller's Callback.
 */
package com.xd.sdk.trafficcontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.xd.sdk.trafficcontrol.XDTrafficControlHelper;

// Waits out each estimate, then asks the server again.
public class TrafficControlDialog extends AlertDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable recheck;

    public TrafficControlDialog(Activity activity, String appid, long estimatedMillis, Callback callback) {
        super(activity);
        recheck = () -> XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
            // Once the dialog is closed, an answer still on its way is dropped.
            @Override
            public void onSucceed() {
                if (isShowing()) {
                    dismiss();
                    callback.onSucceed();
                }
            }

            @Override
            public void onPending(long estimatedMillis) {
                if (isShowing()) {
                    waitFor(estimatedMillis);
                }
            }

            @Override
            public void onFailed(String message) {
                if (isShowing()) {
                    dismiss();
                    callback.onFailed(message);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> cancel());
        // Runs for the cancel button and for back press alike, since both go through cancel().
        setOnCancelListener(dialog -> callback.onCanceled());
        waitFor(estimatedMillis);
    }

    @Override
    protected void onStop() {
        // Dismissing or cancelling stops the dialog, so a recheck still waiting in the handler is
        // removed here.
        handler.removeCallbacks(recheck);
    }

    private void waitFor(long estimatedMillis) {
        // Rounds up to whole seconds: 3000 ms shows 3 s, 2001 ms shows 3 s, and 0 shows 0 s.
        setMessage("Queueing… estimated wait: " + (estimatedMillis + 999) / 1000 + " s");
        handler.postDelayed(recheck, estimatedMillis);
    }

    public interface Callback {
        void onSucceed();

        void onFailed(String msg);

        void onCanceled();
    }
}
