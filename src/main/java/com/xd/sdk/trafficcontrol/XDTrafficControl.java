/*
 * Gates a caller behind a server-side queue check and reports one outcome through a shared static
 * callback. check() drops overlapping calls and validates its input. It then either reopens the
 * queue dialog at once, when the last failure or cancel was under five seconds ago, or asks
 * XDTrafficControlHelper and shows the dialog only on a pending reply. setCallback must run before
 * check, or check throws. The isWaitingResult and lastPending fields are shared by every call and
 * updated in each result branch.
 */
package com.xd.sdk.trafficcontrol;

import android.app.Activity;
import android.util.Log;

import com.xd.sdk.trafficcontrol.ui.TrafficControlDialog;

public class XDTrafficControl {
    /**
     * Window in milliseconds. A check within it of the last failure or cancel skips the server and
     * opens the dialog with a zero estimate.
     */
    private static final long MIN_PENDING_CHECK_INTERVAL = 5000L;
    /**
     * Set only after validation passes, so a thrown NullPointerException never leaves later checks
     * blocked.
     */
    private static boolean isWaitingResult = false;
    /**
     * Time of the last failed or canceled outcome. It is -1 at start and after a success, and the
     * > 0 test keeps -1 from taking the shortcut.
     */
    private static long lastPending = -1L;
    private static Callback callback;

    public static void check(Activity activity, String appid) {
        // A second call made while waiting gets a log line and no callback, so only the first
        // call's result is reported.
        if (isWaitingResult) {
            Log.e("XDTrafficControl", "Still waiting for result.");
            return;
        }

        // An empty appid is rejected the same way as a null one.
        if (activity == null || appid == null || appid.equals("")) {
            throw new NullPointerException("Arguments can not be null.");
        }

        if (callback == null) {
            throw new NullPointerException("Callback must be set.");
        }

        isWaitingResult = true;

        // Example: a failure at 10000 and a new check at 13000 differ by 3000, under 5000, so the
        // dialog opens directly. At 16000 the gap is 6000 and the server is asked. Math.abs also
        // covers a clock set backwards.
        if (lastPending > 0L && Math.abs(lastPending - System.currentTimeMillis()) < MIN_PENDING_CHECK_INTERVAL) {
            TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, 0L, new TrafficControlDialog.Callback() {
                @Override
                public void onSucceed() {
                    callback.onQueueingFinished();
                    isWaitingResult = false;
                    lastPending = -1L;
                }

                @Override
                public void onFailed(String msg) {
                    callback.onQueueingFailed(msg);
                    isWaitingResult = false;
                    // Failing again restarts the five-second window.
                    lastPending = System.currentTimeMillis();
                }

                @Override
                public void onCanceled() {
                    callback.onQueueingCanceled();
                    isWaitingResult = false;
                    lastPending = System.currentTimeMillis();
                }
            });

            dialog.show();
            return;
        }

        XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
            @Override
            public void onSucceed() {
                callback.onQueueingFinished();
                lastPending = -1L;
                isWaitingResult = false;
            }

            @Override
            public void onPending(long estimatedMillis) {
                // isWaitingResult stays true while this dialog is open. Only the dialog's own
                // outcomes end the wait.
                TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, estimatedMillis, new TrafficControlDialog.Callback() {
                    @Override
                    public void onSucceed() {
                        callback.onQueueingFinished();
                        isWaitingResult = false;
                        lastPending = -1L;
                    }

                    @Override
                    public void onFailed(String msg) {
                        callback.onQueueingFailed(msg);
                        isWaitingResult = false;
                        lastPending = System.currentTimeMillis();
                    }

                    @Override
                    public void onCanceled() {
                        callback.onQueueingCanceled();
                        isWaitingResult = false;
                        lastPending = System.currentTimeMillis();
                    }
                });

                dialog.show();
            }

            @Override
            public void onFailed(String msg) {
                // A server or network failure starts the same window as a dialog failure.
                lastPending = System.currentTimeMillis();
                callback.onQueueingFailed(msg);
                isWaitingResult = false;
            }
        });
    }

    /**
     * The field is static, so one listener serves every activity, and a later call replaces the
     * earlier one.
     */
    public static void setCallback(Callback callback) {
        XDTrafficControl.callback = callback;
    }

    public interface Callback {
        void onQueueingFinished();

        void onQueueingFailed(String message);

        void onQueueingCanceled();
    }
}
