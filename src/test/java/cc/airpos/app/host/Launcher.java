package cc.airpos.app.host;

import android.content.Intent;
import android.net.Uri;

import cc.airpos.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as its host: MainActivity with the deep link given as the
 * argument, if any; then each line of standard input, an airpos: deep link delivered to the running
 * activity, or a plugin call as the page's JavaScript makes it, e.g.
 * {"pluginId":"PrintBridge","methodName":"status","options":{}}. Prints each load and each reply,
 * and keeps the app running for a few seconds after the input ends.
 */
public final class Launcher {

    /** Marks the end of the input; no line read is this very object. */
    private static final String END = new String("end");

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("airpos.link", args[0]);
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run inside Robolectric, which starts only through a JUnit runner. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host.echo = true;
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
                } catch (Exception ignored) {
                    // The input ended.
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();

            ActivityController<MainActivity> app = Host.launch(System.getProperty("airpos.link"));
            for (String line; (line = lines.poll(50, TimeUnit.MILLISECONDS)) != END; Host.idle()) {
                if (line == null || line.isEmpty()) continue;
                System.out.println("> " + line);
                if (line.startsWith("airpos:")) {
                    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
                } else {
                    Host.call(app.get().getBridge().getWebView(), line);
                }
            }
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                Host.idle();
            }
        }
    }
}
