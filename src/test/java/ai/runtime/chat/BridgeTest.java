/*
 * Lets each test drive plugin methods end to end. Before every test, startApp builds a fresh
 * MainActivity and a new download server. start files a call under a new id, and the overridden
 * sendResponseMessage appends each resolve or reject to that id's list. call and await then poll
 * the list, idling the main looper between polls so that work posted back to the main thread can
 * finish. Calls that answer more than once, such as listeners, keep all their answers in arrival
 * order.
 */
package ai.runtime.chat;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import ai.runtime.chat.stubs.DownloadServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the tests: starts MainActivity under Robolectric and the download server stand-in, and
 * calls the Bootstrap plugin through MainActivity's Capacitor bridge as the web side does; a
 * MessageHandler captures every answer by callback id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    /** One answer of the plugin: resolved with data, or rejected with a message. */
    static final class Answer {
        /**
         * True when no error result came with the answer, so a call resolved with no result at all
         * also counts as ok.
         */
        final boolean ok;
        /**
         * The result's JSON parsed again, or an empty object when both results were null.
         */
        final JSObject data;

        Answer(boolean ok, JSObject data) {
            this.ok = ok;
            this.data = data;
        }

        /**
         * Meaningful for rejections, whose data carries the error text under message.
         */
        String message() {
            return data.getString("message");
        }

        @Override
        public String toString() {
            return (ok ? "resolved " : "rejected ") + data;
        }
    }

    MainActivity activity;
    DownloadServer server;
    private MessageHandler handler;
    /**
     * Keyed by callback id. The concurrent map and lists let sendResponseMessage add from any
     * thread while await reads sizes on the test thread.
     */
    private final Map<String, List<Answer>> answers = new ConcurrentHashMap<>();
    /**
     * JUnit makes a new instance for each test, so ids start again at test-1 in every test.
     */
    private int nextId;

    @Before
    public void startApp() throws IOException {
        server = new DownloadServer();
        // setup() runs the activity through create, start and resume, so onCreate has registered
        // the plugin and getBridge has a bridge to return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // Plugin answers reach this override instead of being sent to a page, so no web content
        // needs to load.
        handler = new MessageHandler(bridge, new WebView(activity), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
                // An error takes precedence over a success; when both are null the answer is an
                // empty, resolved object.
                PluginResult result = errorResult != null ? errorResult : successResult;
                try {
                    JSObject data = result == null ? new JSObject() : new JSObject(result.toString());
                    answers.computeIfAbsent(call.getCallbackId(), id -> new CopyOnWriteArrayList<>())
                            .add(new Answer(errorResult == null, data));
                } catch (JSONException e) {
                    // A result that is not valid JSON fails the test here instead of losing the
                    // answer.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @After
    public void stopServer() {
        server.close();
    }

    File filesDir() {
        return activity.getFilesDir();
    }

    /** Starts a call and answers its callback id. */
    String start(String method, JSObject options) {
        // Pre-increment, so the first call of a test gets test-1.
        String id = "test-" + (++nextId);
        // The empty list exists before the call runs, so a call that answers synchronously is
        // recorded, and await never reads null for this id while it waits.
        answers.put(id, new CopyOnWriteArrayList<>());
        // Goes through the bridge by plugin name and method name, the same route a call from the
        // web side takes.
        activity.getBridge().callPluginMethod("Bootstrap", method, new PluginCall(handler, "Bootstrap", id, method, options));
        return id;
    }

    /** Calls a method and waits for its first answer. */
    Answer call(String method, JSObject options) {
        // Returns only the first answer; any later answers stay in the list for answers(id).
        return await(start(method, options), 1).get(0);
    }

    Answer call(String method) {
        return call(method, new JSObject());
    }

    /** Waits, idling the main looper, until the call has at least count answers. */
    List<Answer> await(String id, int count) {
        // A limit of 300,000 ms (five minutes); past it the test fails and the message names the
        // call id.
        long deadline = System.currentTimeMillis() + 300_000;
        while (answers.get(id).size() < count) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer from call " + id);
            // Tasks posted to the main looper run only when it is idled here; the 10 ms sleep
            // between rounds gives background threads time to answer.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answers.get(id);
    }

    /**
     * Returns the live list, which can still grow afterwards; gives null for an id that start
     * never used.
     */
    List<Answer> answers(String id) {
        return answers.get(id);
    }
}
