/*
 * Tests the ShellFixes plugin and the chrome client of the main WebView. Covered are printing
 * through the print service that Host records, the keep-screen-on window flag, window.open popups
 * shown in a dialog, and the script injected into each page. Every test starts from a fresh
 * launch, which clears Host.printed and Host.scripts, so asserted counts start from zero. Popups
 * are opened the way WebView opens them: onCreateWindow gets a message carrying a
 * WebViewTransport, and the popup is read back from that transport.
 */
package cc.airpos.app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.airpos.app.MainActivity;
import cc.airpos.app.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = Host.launch(null).get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void printSendsTheMainDocumentToThePrintService() throws Exception {
        // Host's print manager records the adapter and returns no job, yet the reply still reports
        // ok.
        JSONObject reply = call("print", "{}");
        assertTrue(reply.getJSONObject("data").getBoolean("ok"));
        assertEquals(1, Host.printed.size());
    }

    @Test
    public void printHtmlPrintsTheGivenHtmlAndRefusesNone() throws Exception {
        assertTrue(call("printHtml", "{\"html\":\"<p>Table 4</p>\"}").getJSONObject("data").getBoolean("ok"));
        assertEquals(1, Host.printed.size());
        // An empty html string and a missing html key are both refused with the same message, and
        // neither reaches the print service.
        for (String empty : new String[] {"{\"html\":\"\"}", "{}"}) {
            JSONObject reply = call("printHtml", empty);
            assertEquals("Nothing to print", reply.getJSONObject("error").getString("message"));
        }
        assertEquals(1, Host.printed.size());
    }

    @Test
    public void setKeepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        call("setKeepScreenOn", "{\"enabled\":true}");
        assertTrue(keepsScreenOn());
        call("setKeepScreenOn", "{\"enabled\":false}");
        assertFalse(keepsScreenOn());
        call("setKeepScreenOn", "{\"enabled\":true}");
        // An options object without enabled counts as false and clears the flag set just before.
        call("setKeepScreenOn", "{}");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void popupsKeepOwnHostsInsideAndHandOthersToTheOs() throws Exception {
        WebView popup = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // These URLs, a subdomain, localhost, about:blank and a data URL among them, must stay
        // inside the popup. false from shouldOverrideUrlLoading lets the popup load them itself.
        for (String own : new String[] {"https://shop.example/a", "https://pos.shop.example/r/1", "http://localhost/x", "about:blank", "data:text/html,x"}) {
            assertFalse(own, client.shouldOverrideUrlLoading(popup, own));
        }

        // The popup's AirposPopup interface is called by reflection, as the page's script would
        // call it, and must hand one document to the print service.
        shadowOf(popup).getJavascriptInterface("AirposPopup").getClass().getMethod("print").invoke(
            shadowOf(popup).getJavascriptInterface("AirposPopup"));
        Host.idle();
        assertEquals(1, Host.printed.size());

        // Any other host goes to the OS. true stops the popup's own load, an ACTION_VIEW intent
        // for the URL is started, and the popup is dismissed and destroyed.
        assertTrue(client.shouldOverrideUrlLoading(popup, "https://maps.example.com/place"));
        Host.idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://maps.example.com/place", sent.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void windowCloseClosesThePopupAndASecondPopupReplacesTheFirst() {
        WebView first = openPopup();
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        // A second popup must close and destroy the first, so only one popup dialog shows at a
        // time.
        WebView second = openPopup();
        Dialog secondDialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(firstDialog.isShowing());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(secondDialog.isShowing());
        assertFalse(shadowOf(second).wasDestroyCalled());

        // window.close in the popup arrives as onCloseWindow on the popup's chrome client, which
        // must dismiss the dialog and destroy that WebView.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        Host.idle();
        assertFalse(secondDialog.isShowing());
        assertTrue(shadowOf(second).wasDestroyCalled());
    }

    @Test
    public void everyPageLoadInjectsTheShim() {
        // The launch already loaded one page, so the shim was injected once; each further load
        // must inject it again.
        assertEquals(1, shimInjections());
        webView.loadUrl("https://shop.example/kds");
        Host.idle();
        assertEquals(2, shimInjections());
    }

    private long shimInjections() {
        // Counts the evaluated scripts that contain the shim's flag assignment, so each injection
        // counts once.
        return Host.scripts.stream().filter(s -> s.contains("window.__airposShellFixes=true")).count();
    }

    /** window.open in the page, as WebView hands it to the chrome client. */
    private WebView openPopup() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The transport rides in the message. The chrome client must set the new WebView on it,
        // and Host.idle runs what it posted, before the transport is read.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Not a dialog and started by a user gesture, as for a window.open after a tap.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        Host.idle();
        return transport.getWebView();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private JSONObject call(String method, String options) throws Exception {
        String json = "{\"pluginId\":\"ShellFixes\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        return Host.reply(Host.call(webView, json));
    }
}
