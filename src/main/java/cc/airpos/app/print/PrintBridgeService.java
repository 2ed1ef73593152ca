package cc.airpos.app.print;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import cc.airpos.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service of the LAN print bridge: at a short fixed interval it asks each paired
 * AirPOS server for a waiting print job and sends that job's raw ESC/POS bytes to the paired
 * network printer.
 */
public class PrintBridgeService extends Service {

    private static final String TAG = "AirPOSPrintBridge";
    private static final String CHANNEL = "print_bridge";
    private static final int NOTIFICATION_ID = 7302;
    private static final long INTERVAL_MS = 2000;
    private static final int TIMEOUT_MS = 5000;

    private ScheduledExecutorService rounds;
    /** The text the notification shows now, so it is only posted again when it changes. */
    private int shownText;

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, PrintBridgeService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PrintBridgeService.class));
    }

    /** Starts the service only when the page has enabled the bridge and not stopped it since. */
    public static void startIfEnabled(Context context) {
        if (BridgeConfigStore.isEnabled(context)) start(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, getString(R.string.print_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.print_channel_desc));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(statusText(BridgeConfigStore.read(this))),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may deliver start again while the rounds already run.
        if (rounds == null) {
            rounds = Executors.newSingleThreadScheduledExecutor();
            rounds.scheduleWithFixedDelay(this::round, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (rounds != null) rounds.shutdownNow();
        rounds = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One round: the entries are read afresh, so a pairing made while the service runs is used. */
    private void round() {
        List<BridgeConfigStore.Entry> entries = BridgeConfigStore.read(this);
        int text = statusText(entries);
        if (text != shownText) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
        }
        for (BridgeConfigStore.Entry e : entries) {
            try {
                byte[] job = fetchJob(e);
                if (job != null) EscPosClient.send(e.printerHost, e.printerPort, job, TIMEOUT_MS);
            } catch (IOException | RuntimeException ex) {
                // One failing server or printer must not stop the others or the next round.
                Log.w(TAG, "print round failed for " + e.label, ex);
            }
        }
    }

    /** GET <baseUrl>/api/v1/bridge/<token>: 200 carries one job's bytes, 204 means none waits. */
    private static byte[] fetchJob(BridgeConfigStore.Entry e) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(e.baseUrl + "/api/v1/bridge/" + e.token).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        try {
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("server answered " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static int statusText(List<BridgeConfigStore.Entry> entries) {
        return entries.isEmpty() ? R.string.print_no_printer : R.string.print_ready;
    }

    private Notification notification(int text) {
        shownText = text;
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.print_channel_name))
            .setContentText(getString(text))
            .setOngoing(true)
            .build();
    }
}
