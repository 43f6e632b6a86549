package com.zh.isaw.le;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** Shared steps of the tests: the server stand-in, a signed-in agent, the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts an empty server stand-in on a free port and points the app's URL fields at it. */
    static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(0, 0, null);
        System.setProperty("isaw.server", server.root());
        return server;
    }

    /** Stores the agent as signed in, the way UserLoginActivity.userLogin does. */
    static void signIn(Context context, String agent) {
        SQLiteDatabase db = new BlueOpenHelper(context, "zhly_bledata", null, 2).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("paraname", "isalun");
        values.put("paravalue", EndeCode.encode(agent));
        values.put("remark", "1");
        db.insert("userpara", "_id", values);
        db.close();
    }

    static Map<String, String> form(String... keysAndValues) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    /** Runs the main looper while background threads work, until done or the time is up. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app's URL fields at a server that takes each request and hangs up unanswered after 3 s. */
    static ServerSocket silentServer() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("isaw.server", "http://127.0.0.1:" + socket.getLocalPort());
        Timer hangUp = new Timer(true);
        Thread taker = new Thread(() -> {
            try {
                while (true) {
                    Socket request = socket.accept();
                    hangUp.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                request.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }, 3000);
                }
            } catch (IOException closed) {
                // the test is done with it
            }
        });
        taker.setDaemon(true);
        taker.start();
        return socket;
    }

    /** Real milliseconds the main thread spends on the step. */
    static long millis(Runnable step) {
        long start = System.nanoTime();
        step.run();
        return (System.nanoTime() - start) / 1_000_000;
    }
}
