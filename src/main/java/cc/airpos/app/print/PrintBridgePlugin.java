/*
 * Each public method hands its work to whenLocalCaller, which checks the WebView's current URL on
 * the main thread and then runs the matching do-method on the bridge's executor. configure
 * validates and stores a printer pairing. start and stop switch the stored enabled flag and the
 * service together, status reports the stored printers, and clear removes them and stops the
 * bridge.
 */
package cc.airpos.app.print;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native surface for the LAN print bridge.
 *
 * The page passes a pairing URL. We parse it into the server base + private
 * token, validate it against the bridge path shape, store it, and start the
 * background service.
 *
 * Guards:
 *   • every method is LOCAL-only — the app's own bundled origin. Calls made
 *     while the WebView shows any other origin are refused.
 *   • status never returns raw tokens — only a redacted last-4 hint.
 */
@CapacitorPlugin(name = "PrintBridge")
public class PrintBridgePlugin extends Plugin {

    // Pairing URL path: /api/v1/bridge/<token>
    private static final Pattern BRIDGE_PATH =
        Pattern.compile("^/api/v1/bridge/([A-Za-z0-9_-]+)$");

    @PluginMethod
    public void configure(PluginCall call) {
        // Both the check and the work run later, so the call is resolved or rejected only after
        // this method returns.
        whenLocalCaller(call, () -> doConfigure(call));
    }

    private void doConfigure(PluginCall call) {
        // Missing values default to an empty string and are trimmed, so blank input fails the
        // checks below instead of throwing. The label falls back to the trimmed host.
        String pairingUrl = call.getString("pairingUrl", "").trim();
        String printerHost = call.getString("printerHost", "").trim();
        int printerPort = call.getInt("printerPort", 9100);
        String label = call.getString("label", printerHost);

        Uri uri;
        try {
            uri = Uri.parse(pairingUrl);
        } catch (Exception e) {
            call.reject("That is not a valid absolute URL.");
            return;
        }
        // Input with no scheme, such as "shop.example/api/v1/bridge/x", parses without a scheme or
        // host and is refused here.
        if (uri.getScheme() == null || uri.getHost() == null) {
            call.reject("That is not a valid absolute URL.");
            return;
        }
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        boolean localDev = "http".equalsIgnoreCase(uri.getScheme())
            && ("localhost".equalsIgnoreCase(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
        if (!https && !localDev) {
            call.reject("Bridge pairing requires HTTPS (HTTP only for localhost).");
            return;
        }

        // Only the path is matched, without query or fragment. "/api/v1/bridge/abc_123" gives the
        // token "abc_123", while "/api/v1/bridge/abc/" fails.
        String path = uri.getPath() == null ? "" : uri.getPath();
        Matcher m = BRIDGE_PATH.matcher(path);
        if (!m.matches()) {
            call.reject("The URL should end with /api/v1/bridge/ followed by its private printer token.");
            return;
        }
        if (printerHost.isEmpty()) {
            call.reject("Enter the printer Wi-Fi address (port 9100).");
            return;
        }
        if (printerPort <= 0 || printerPort > 65535) {
            call.reject("Printer port must be between 1 and 65535.");
            return;
        }

        String baseUrl = uri.getScheme() + "://" + uri.getHost()
            + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        String token = m.group(1);

        // Saving replaces an earlier entry with the same token. The reply echoes the stored values
        // but never the token.
        try {
            BridgeConfigStore.upsert(
                getContext(),
                new BridgeConfigStore.Entry(baseUrl, token, printerHost, printerPort, label));
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("baseUrl", baseUrl);
            ret.put("printerHost", printerHost);
            ret.put("printerPort", printerPort);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not save printer setup.", e);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        whenLocalCaller(call, () -> doStart(call));
    }

    private void doStart(PluginCall call) {
        // This path never enables the bridge while no printer is stored.
        if (BridgeConfigStore.read(getContext()).isEmpty()) {
            call.reject("Pair a printer first.");
            return;
        }
        // The flag is written before the service starts, so a later startIfEnabled on resume or on
        // a broadcast restarts the service too.
        BridgeConfigStore.setEnabled(getContext(), true);
        PrintBridgeService.start(getContext());
        requestKeepAlivePermissions();  // notification (Android 13+) + battery exemption
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        whenLocalCaller(call, () -> doStop(call));
    }

    private void doStop(PluginCall call) {
        // The flag is cleared first, so resume or broadcast restarts do not bring the service
        // back.
        BridgeConfigStore.setEnabled(getContext(), false);
        PrintBridgeService.stop(getContext());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        whenLocalCaller(call, () -> doStatus(call));
    }

    private void doStatus(PluginCall call) {
        List<BridgeConfigStore.Entry> entries = BridgeConfigStore.read(getContext());
        JSArray list = new JSArray();
        for (BridgeConfigStore.Entry e : entries) {
            JSObject p = new JSObject();
            p.put("label", e.label);
            p.put("printerHost", e.printerHost);
            p.put("printerPort", e.printerPort);
            p.put("baseUrl", e.baseUrl);
            // Never leak raw tokens to the JS bridge — last4 hint only.
            p.put("tokenHint", e.token.length() <= 4 ? "****" : "…" + e.token.substring(e.token.length() - 4));
            list.put(p);
        }
        JSObject ret = new JSObject();
        ret.put("printerCount", entries.size());
        ret.put("printers", list);
        call.resolve(ret);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        whenLocalCaller(call, () -> doClear(call));
    }

    private void doClear(PluginCall call) {
        BridgeConfigStore.clear(getContext());
        BridgeConfigStore.setEnabled(getContext(), false);
        PrintBridgeService.stop(getContext());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /** Android 13+ runtime notification grant, and the battery optimization
     *  exemption, so the bridge keeps running in the background.
     *  Both best-effort and non-fatal. */
    private void requestKeepAlivePermissions() {
        // Before Android 13, notifications need no runtime grant, so only newer versions are
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7301);
        }
        // The settings prompt opens only when the app is not already exempt. If it cannot open,
        // the exception is swallowed and start still resolves.
        PowerManager pm = getContext().getSystemService(PowerManager.class);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
            try {
                getActivity().startActivity(
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getContext().getPackageName())));
            } catch (Exception ignored) {
                // No settings screen for this request — ignore.
            }
        }
    }

    /** Run work only when the WebView currently shows the app's own bundled origin. */
    private void whenLocalCaller(PluginCall call, Runnable work) {
        // WebView methods must be called on the main thread, so the URL is read there. The work
        // then moves to the bridge's executor.
        bridge.executeOnMainThread(() -> {
            WebView wv = bridge.getWebView();
            String where = wv != null ? wv.getUrl() : null;
            // A missing WebView or a page with no URL counts as not local, so the call is
            // rejected.
            if (!isLocalUrl(where)) {
                call.reject("Print setup is only available from the AirPOS app shell.");
                return;
            }
            bridge.execute(work);
        });
    }

    private boolean isLocalUrl(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(bridge.getLocalUrl());
        return base.getScheme() != null
            && base.getScheme().equalsIgnoreCase(u.getScheme())
            && base.getAuthority() != null
            && base.getAuthority().equalsIgnoreCase(u.getAuthority());
    }
}
