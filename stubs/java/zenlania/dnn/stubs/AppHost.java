package zenlania.dnn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zenlania.dnn.MainActivity;

/**
 * The start command: stands in for the device, hosted by Robolectric, and for the web layer.
 * Starts MainActivity as Android does, then posts each line of standard input, a plugin call
 * {"pluginId", "methodName", "options"}, through Capacitor's bridge. Prints, one line each, what
 * the bridge sends back to the web layer and each notification that the app posts. Android's clock
 * keeps pace with real time. Runs until standard input ends, and two seconds more.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("stdin: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Device device = new Device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebLayer web = new WebLayer(activity.getBridge().getWebView());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<Integer, Notification> shown = new HashMap<>();
        System.out.println("app started");

        long clock = System.nanoTime();
        long stopAt = Long.MAX_VALUE;
        while (clock < stopAt) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                // What the last calls started gets two seconds to answer.
                stopAt = System.nanoTime() + 2_000_000_000L;
            } else if (line != null && !line.isBlank()) {
                try {
                    web.post(new JSONObject(line));
                } catch (Exception e) {
                    System.out.println("not a plugin call: " + line);
                }
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            device.deliverStartedServices();
            for (JSONObject message : web.received()) {
                System.out.println(message);
            }
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                if (shown.put(posted.getId(), posted.getNotification()) != posted.getNotification()) {
                    Notification notification = posted.getNotification();
                    System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
                }
            }
        }
    }
}
