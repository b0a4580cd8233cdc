/*
 * Base of the job tests. Before each test it gives the package a signature, replaces AsyncTask's
 * executor, starts the local NewsServer and resets it. AsyncTask work runs one task at a time on a
 * daemon thread while TASKS counts the queued and running tasks. waitUntil idles the main looper
 * until that count is zero and a condition holds, and start, click and press call it so that every
 * step ends settled. The other helpers read views as text, follow the intent an activity started,
 * and send the test's own HTTP requests to the same server.
 */
package it.soldenex.technews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import it.soldenex.technews.server.NewsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared steps of the job tests: the news-server stand-in, the host's state, waiting for the tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
    /**
     * post builds every request URL from this base.
     */
    static final String API = "http://127.0.0.1:18080/api";

    /**
     * Counts the tasks that are submitted and not yet finished. It is raised before queuing, so
     * waitUntil cannot see zero between submit and run.
     */
    private static final AtomicInteger TASKS = new AtomicInteger();
    /**
     * A single thread keeps tasks in submit order. It is a daemon so that a task still pending
     * never keeps the JVM alive after the tests.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });

    /** What a device has and Robolectric's host lacks: the app's certificate, AsyncTask's executor. */
    static void setUpDevice() {
        // Sets one signature, from a fixed hex string, so that code reading the package's
        // signatures finds an entry.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("it.soldenex.technews");
        info.signatures = new Signature[]{new Signature("3082")};
        // One task at a time, as AsyncTask.execute runs them, counted so the tests can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so the count drops even when a task throws; otherwise every
                    // later wait would run out its 15 s.
                    TASKS.decrementAndGet();
                }
            });
        });
    }

    @Before
    public void setUpHost() {
        // Repeated before each test, because Robolectric gives every test a fresh application and
        // package manager.
        setUpDevice();
        NewsServer.start();
        NewsServer.reset();
    }

    /** Runs the main looper until the condition holds and no task is running. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // busy is read before idling and loading() after it, because a looper message can
            // start a new task. For example, a click posts a message, idle runs it, and it starts
            // an AsyncTask: busy was false but loading() is now true, so the loop goes round
            // again.
            boolean busy = loading();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !loading() && done.getAsBoolean()) {
                return;
            }
            try {
                // The 20 ms pause lets the task thread progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    static void settle() {
        // Waits only for quiet: no task pending and the looper idled.
        waitUntil(() -> true);
    }

    private static boolean loading() {
        return TASKS.get() > 0;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, resume and visible before the settle.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Starts the screen the given one asked for, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
        }
        return start(cls, intent);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static AlertDialog dialog() {
        // Returns the latest dialog Robolectric recorded, which can be one from an earlier step if
        // no new dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE, ...). */
    static void press(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    /** The text views of every row the list shows, row by row. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, headers included, giving one string
            // per adapter position.
            View row = list.getAdapter().getView(i, null, list);
            out.add(texts(row));
        }
        return out;
    }

    static String texts(View v) {
        // A TextView, Button included, gives its text and a bar. Groups join their children's
        // texts depth-first, and any other view adds nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Logs in on the server and stores what LoginActivity stores. */
    static String logIn(String email, String password) {
        // Stores isUserLogged as the string "true", and commit writes synchronously so the next
        // screen started reads both values.
        String token = post("/login", "email=" + email + "&password=" + password, null).optString("token");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", token).putString("isUserLogged", "true").commit();
        return token;
    }

    /** A request of the test's own, to read what the server holds. */
    static JSONObject post(String path, String body, String token) {
        try {
            // Each call opens its own connection. A body turns the request into a POST through
            // setDoOutput; with no body it stays a GET.
            HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
            if (token != null) {
                c.setRequestProperty("PICOAPI-ACCESS-TOKEN", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            // The \A delimiter makes next return the whole reply as one token. An error status
            // makes getInputStream throw, and the catch rethrows it as a RuntimeException.
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(s.next());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
