/*
 * Robolectric tests that run XDTrafficControl against a local HttpServer that returns bodies each
 * test queues in advance, recording every request query and every callback outcome as strings.
 * Each test queues bodies, calls check, drives the main looper with await until a callback or
 * dialog appears, then asserts on results, queries and the latest dialog.
 */
package com.xd.sdk.trafficcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XDTrafficControlTest {
    private static final String SUCCESS = "{\"code\":200,\"result\":\"success\"}";
    /**
     * A pending answer with a 3000 ms delay and a server time of 1000000, which the queueing test
     * expects back later as orign_time.
     */
    private static final String PENDING = "{\"code\":200,\"result\":\"pending\",\"delay\":3000,\"now\":1000000}";

    /**
     * Each request takes the next queued body in order, so a test must queue one body for each
     * request it expects.
     */
    private final Queue<String> answers = new ArrayDeque<>();
    /**
     * A Vector, because the server thread appends to it while the test thread reads it.
     */
    private final List<String> queries = new Vector<>();
    private final List<String> results = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = answers.remove().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("xd.traffic.base_url", "http://127.0.0.1:" + server.getAddress().getPort());
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                results.add("finished");
            }

            @Override
            public void onQueueingFailed(String message) {
                results.add("failed " + message);
            }

            @Override
            public void onQueueingCanceled() {
                results.add("canceled");
            }
        });
        // Lifts the 5-second rule that a failure or cancel in an earlier test set.
        java.lang.reflect.Field lastPending = XDTrafficControl.class.getDeclaredField("lastPending");
        lastPending.setAccessible(true);
        lastPending.setLong(null, -1L);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Moves the main looper's clock on by millis, then runs it until done.
    private static void await(long millis, BooleanSupplier done) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The HTTP work runs on real threads, so the looper is polled every 10 ms for up to 500
        // rounds, about 5 seconds of real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void admissionFinishesWithoutDialogAndCheckWhileWaitingIsIgnored() throws Exception {
        answers.add(SUCCESS);
        // The second call comes while the first request is still in flight, and queries shows only
        // one request was sent, with orign_time -1 because no origin was stored.
        XDTrafficControl.check(activity, "game");
        XDTrafficControl.check(activity, "game");
        await(0, () -> !results.isEmpty());
        assertEquals(List.of("finished"), results);
        assertEquals(List.of("appid=game&orign_time=-1"), queries);
        assertNull(dialog());
    }

    @Test
    public void queueingAsksAgainWithOriginTimeUntilAdmittedThenForgetsIt() throws Exception {
        answers.addAll(List.of(PENDING, PENDING.replace("3000", "2000"), SUCCESS));
        XDTrafficControl.check(activity, "game");
        await(0, () -> dialog() != null);
        // 3000 ms rounds up to 3 s.
        assertEquals("Queueing… estimated wait: 3 s", message());
        // Moving the clock on 3000 ms fires the recheck, and the second pending answer shows 2 s.
        await(3000, () -> message().endsWith(" 2 s"));
        await(2000, () -> !results.isEmpty());
        // The third request carries the now value from the pending answers as its origin time.
        assertEquals("appid=game&orign_time=1000000", queries.get(2));
        assertEquals(List.of("finished"), results);
        assertFalse(dialog().isShowing());
        // After success, the stored origin time is gone from shared preferences.
        assertFalse(activity.getSharedPreferences("com.xd.sdk.trafficcontrol.sp", 0).contains("origin_time"));
    }

    @Test
    public void cancelStopsAskingAndReopensWithinFiveSeconds() throws Exception {
        answers.add(PENDING);
        XDTrafficControl.check(activity, "game");
        await(0, () -> dialog() != null);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The clock passes the 3000 ms estimate, yet queries stays at one request, so the
        // cancelled recheck never ran.
        await(5000, () -> !results.isEmpty());
        assertFalse(dialog().isShowing());

        // Within 5 seconds of the cancel, check opens a dialog at once with a 0 s wait and sends
        // no request.
        XDTrafficControl.check(activity, "game");
        assertEquals("Queueing… estimated wait: 0 s", message());
        dialog().onBackPressed();
        await(0, () -> results.size() == 2);
        assertEquals(List.of("canceled", "canceled"), results);
        assertEquals(1, queries.size());
    }

    // The first fails from check() at once; the 5-second rule sends the others through a dialog.
    @Test
    public void badAnswersAndNoServerFail() throws Exception {
        // Each body fails in its own way: an error code, an unknown result, pending without a
        // delay, non-JSON text, and, with the server stopped, no connection at all, so the queued
        // empty body is never served.
        for (String body : List.of("{\"code\":403}", "{\"code\":200,\"result\":\"later\"}", "{\"code\":200,\"result\":\"pending\"}", "busy", "")) {
            if (body.isEmpty()) {
                server.stop(0);
            }
            answers.add(body);
            XDTrafficControl.check(activity, "game");
            await(0, () -> !results.isEmpty());
            assertTrue(results.remove(0).startsWith("failed "));
            assertTrue(dialog() == null || !dialog().isShowing());
        }
    }

    @Test
    public void misuseThrows() {
        // The test expects check to throw NullPointerException first for an empty appid and then
        // for a missing callback.
        assertThrows(NullPointerException.class, () -> XDTrafficControl.check(activity, ""));
        XDTrafficControl.setCallback(null);
        assertThrows(NullPointerException.class, () -> XDTrafficControl.check(activity, "game"));
    }
}
