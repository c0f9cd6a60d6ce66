/*
 * Shared JUnit base for the Robolectric UI tests. Before each test it starts the backend process
 * on a free port and saves that address as the app's host; after each test it kills the process.
 * The helpers act like a user. They walk the shown view tree of the activity, or of the latest
 * open alert dialog, to read the screen as text, find a view by the start of its text, click it,
 * and type into an input chosen by its hint. await idles the main looper in a loop so that work
 * posted by background threads is applied, and api calls the backend directly so tests can check
 * what was stored.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts stubs/backend.py for each test and drives MainActivity the way a user does. */
abstract class TestSupport {
    /**
     * One child process per test, started in startBackend and destroyed in stopBackend.
     */
    Process backend;
    String host;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the backend pick a free port. The first line it prints on stdout is read as
        // that port, and readLine blocks until it arrives. stderr is inherited so backend errors
        // appear in the test output.
        backend = new ProcessBuilder("python3", "stubs/backend.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String port = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A null line means the process closed stdout before printing a port.
        assertNotNull("backend did not start", port);
        host = "https://localhost:" + port.trim();
        // The host is written with commit, which is synchronous, before any activity is built, so
        // every activity launched later reads this backend's address.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString("host", host).commit();
    }

    @After
    public void stopBackend() {
        backend.destroy();
    }

    MainActivity launch() {
        // setup runs the activity through create, start and resume, and returns it ready for
        // clicks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    MainActivity loggedIn(String user, String password) {
        MainActivity activity = launch();
        type(activity, "用户名", user);
        type(activity, "密码", password);
        click(activity, "登录");
        // Waits for the greeting that the logged-in screen shows; the login request itself runs
        // off the main thread.
        await(() -> screen(activity).contains("你好，"));
        return activity;
    }

    MainActivity openChat(String nickname) {
        MainActivity activity = loggedIn("admin", "admin123");
        await(() -> find(activity, nickname) != null);
        click(activity, nickname);
        // "消息 20" appearing is the signal that the chat history has been loaded.
        await(() -> screen(activity).contains("消息 20"));
        return activity;
    }

    /** Idles the main looper until the condition holds; background threads run meanwhile. */
    static void await(BooleanSupplier condition) {
        // The overall limit is 15 seconds. Each round idles the main looper, checks the condition,
        // then sleeps 20 ms so background threads can progress. A condition that is already true
        // returns after a single idle.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        // Views are collected in depth-first pre-order, which is the order find, type and screen
        // rely on. Only views with isShown true count, so views under a hidden parent are skipped
        // even though the recursion still visits them.
        if (root instanceof TextView && root.isShown()) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    static View root(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the latest alert dialog is showing, every helper reads and clicks inside the
        // dialog only, so the activity behind it cannot be seen.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : texts(root(activity))) {
            // An EditText is written as "[hint] text", which lets tests see inputs and their
            // contents in screen().
            if (view instanceof EditText) text.append('[').append(view.getHint()).append("] ");
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /** The first shown view whose text starts with the given words, in the dialog if one is open. */
    static TextView find(Activity activity, String words) {
        for (TextView view : texts(root(activity))) {
            // A prefix match returns the first hit in tree order. For example, "供应商群" would also
            // match "供应商群（8人）", so callers must pick words whose first match is the one they mean.
            if (view.getText().toString().startsWith(words)) return view;
        }
        return null;
    }

    static void click(Activity activity, String words) {
        TextView view = find(activity, words);
        // On a miss, the assertion message dumps the whole screen text.
        assertNotNull("no view " + words + " in:\n" + screen(activity), view);
        view.performClick();
        // Idling after performClick runs whatever the click posted to the main looper before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String hint, String value) {
        for (TextView view : texts(root(activity))) {
            // The hint must be equal, not just a prefix. Only the first matching input is filled.
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) {
                view.setText(value);
                return;
            }
        }
        fail("no input " + hint);
    }

    /** A call to the stand-in as another client would make it, with a fresh login. */
    JSONObject api(String method, String path, JSONObject body) throws Exception {
        // Each call logs in again as admin and uses the token from that response. The app's own
        // session is never touched, and a null body sends no request body.
        String token = MainActivity.http(host, "POST", "/api/auth/login", null, "application/json",
                MainActivity.obj("username", "admin", "password", "admin123").toString().getBytes(StandardCharsets.UTF_8))
                .getString("token");
        return MainActivity.http(host, method, path, token, "application/json",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
