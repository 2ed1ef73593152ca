/*
 * Tests the PrintBridge plugin through the same JSON messages the page sends. Each test opens the
 * print setup page first, so calls come from the shell's origin. Results are checked in the
 * plugin's reply, in BridgeConfigStore, in the services Host records as running, or in the bytes
 * reaching a socket. The start test pairs a stub shop server and a local ServerSocket as the
 * printer, so a polling round of the service fetches a real job over HTTP and writes it to that
 * socket.
 */
package cc.airpos.app.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cc.airpos.app.host.Host;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PrintBridgePluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WebView webView;

    @Before
    public void openPrintSetup() {
        // The deep link puts the WebView on the shell origin the plugin accepts calls from; only
        // the origin test navigates away.
        webView = Host.launch("airpos://print").get().getBridge().getWebView();
    }

    @Test
    public void configureChecksThePairingUrlAndThePrinter() throws Exception {
        // Each refusal breaks one rule: no scheme, plain HTTP to a non-local host, a slash after
        // the token, a blank printer address, or a port above 65535.
        assertEquals("That is not a valid absolute URL.",
            refusal("configure", pairing("shop.example/api/v1/bridge/abc", "10.0.0.5", 9100)));
        assertEquals("Bridge pairing requires HTTPS (HTTP only for localhost).",
            refusal("configure", pairing("http://shop.example/api/v1/bridge/abc", "10.0.0.5", 9100)));
        assertTrue(refusal("configure", pairing("https://shop.example/api/v1/bridge/abc/", "10.0.0.5", 9100))
            .startsWith("The URL should end with /api/v1/bridge/"));
        assertTrue(refusal("configure", pairing("https://shop.example/api/v1/bridge/abc", " ", 9100))
            .startsWith("Enter the printer Wi-Fi address"));
        assertEquals("Printer port must be between 1 and 65535.",
            refusal("configure", pairing("https://shop.example/api/v1/bridge/abc", "10.0.0.5", 65536)));

        JSONObject paired = call("configure", pairing("https://shop.example:8443/api/v1/bridge/abc_123?x=1", "10.0.0.5", 9100));
        assertEquals("https://shop.example:8443", paired.getJSONObject("data").getString("baseUrl"));
        // Same token, another base URL and printer: the store still holds one entry, now with the
        // second printer, so pairing again with a token replaces the entry.
        call("configure", pairing("https://shop.example/api/v1/bridge/abc_123", "10.0.0.6", 9101));
        List<BridgeConfigStore.Entry> entries = BridgeConfigStore.read(context);
        assertEquals(1, entries.size());
        assertEquals("abc_123", entries.get(0).token);
        assertEquals("10.0.0.6", entries.get(0).printerHost);
        assertEquals(9101, entries.get(0).printerPort);
    }

    @Test
    public void startRunsTheBridgeUntilAQueuedJobReachesItsPrinter() throws Exception {
        // Start is refused while nothing is paired, and the refusal leaves the enabled flag off.
        assertEquals("Pair a printer first.", refusal("start", "{}"));
        assertFalse(BridgeConfigStore.isEnabled(context));

        // Port 0 lets the system pick free ports for the shop server and the printer socket.
        ShopServer shop = new ShopServer(0);
        new Thread(shop).start();
        try (ServerSocket printer = new ServerSocket(0)) {
            // accept below waits at most ten seconds, so a bridge that never prints fails the test
            // instead of hanging it.
            printer.setSoTimeout(10000);
            // Plain HTTP passes here only because the host is local, as the configure test's HTTPS
            // rule allows.
            call("configure", pairing("http://127.0.0.1:" + shop.port() + "/api/v1/bridge/kitchen1",
                "127.0.0.1", printer.getLocalPort()));
            call("start", "{}");
            // Idling turns the plugin's start request into a running service. Its rounds then run
            // on the service's own executor thread.
            Host.idle();
            assertTrue(BridgeConfigStore.isEnabled(context));
            assertTrue(Host.running(PrintBridgeService.class));
            // With one printer paired, the status shown is the ready text.
            assertEquals("Print bridge is running.", shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.text"));

            // Non-text bytes and a zero are included so the check covers the job byte for byte.
            byte[] receipt = {0x1b, 0x40, 'T', 'o', 't', 'a', 'l', '\n', 0x1d, 0x56, 0x00};
            // The job is queued after the service has started, so a later round, every two
            // seconds, fetches it.
            shop.queue("kitchen1", receipt);
            try (Socket job = printer.accept()) {
                // readAllBytes returns only at end of stream, so this passes once the sender has
                // written the whole job and closed its connection.
                assertArrayEquals(receipt, job.getInputStream().readAllBytes());
            }
        } finally {
            shop.close();
        }
    }

    @Test
    public void stopAndClearDisableAndStopTheBridge() throws Exception {
        call("configure", pairing("https://shop.example/api/v1/bridge/abc_123", "10.0.0.5", 9100));
        // Each method runs against a started bridge and must clear the enabled flag and get the
        // service destroyed. clear runs last, so the pairing still exists for stop.
        for (String method : new String[] {"stop", "clear"}) {
            call("start", "{}");
            Host.idle();
            call(method, "{}");
            Host.idle();
            assertFalse(BridgeConfigStore.isEnabled(context));
            assertFalse(Host.running(PrintBridgeService.class));
        }
        // After clear the store holds no entries.
        assertTrue(BridgeConfigStore.read(context).isEmpty());
    }

    @Test
    public void statusListsPrintersWithOnlyATokenHint() throws Exception {
        // The two tokens differ, so two printers are listed, in pairing order.
        call("configure", pairing("https://shop.example/api/v1/bridge/secret9876", "10.0.0.5", 9100));
        call("configure", pairing("https://shop.example/api/v1/bridge/abc", "10.0.0.6", 9100));
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertEquals(2, status.getInt("printerCount"));
        // A longer token shows only its last four characters after an ellipsis. A three-character
        // token like abc shows as four asterisks, and no part of either token may appear elsewhere
        // in the reply.
        assertEquals("…9876", status.getJSONArray("printers").getJSONObject(0).getString("tokenHint"));
        assertEquals("****", status.getJSONArray("printers").getJSONObject(1).getString("tokenHint"));
        assertFalse(status.toString().contains("secret"));
    }

    @Test
    public void callsFromAnotherOriginAreRefused() throws Exception {
        // After this load, plugin calls come from another origin; the refusal must come before
        // anything is stored.
        webView.loadUrl("https://shop.example/print-setup.html");
        assertEquals("Print setup is only available from the AirPOS app shell.",
            refusal("configure", pairing("https://shop.example/api/v1/bridge/abc", "10.0.0.5", 9100)));
        assertTrue(BridgeConfigStore.read(context).isEmpty());
    }

    @Test
    public void bootReceiverStartsTheServiceOnlyWhenEnabled() {
        // The receiver is called directly, and Host.idle turns any start request into a running
        // service. The first check therefore shows no start was requested while the bridge was
        // disabled.
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertFalse(Host.running(PrintBridgeService.class));
        BridgeConfigStore.setEnabled(context, true);
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertTrue(Host.running(PrintBridgeService.class));
    }

    private static String pairing(String url, String host, int port) throws Exception {
        return new JSONObject().put("pairingUrl", url).put("printerHost", host).put("printerPort", port).toString();
    }

    private JSONObject call(String method, String options) throws Exception {
        String json = "{\"pluginId\":\"PrintBridge\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        return Host.reply(Host.call(webView, json));
    }

    /**
     * Calls a method that must fail and returns its error message; the assertion catches a call
     * that succeeds by mistake.
     */
    private String refusal(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
