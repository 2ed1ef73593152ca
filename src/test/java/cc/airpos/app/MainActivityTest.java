/*
 * Robolectric tests of how the app starts and where it lands. Each test starts MainActivity
 * through Host.launch, which first destroys services and clears the scripts and print jobs kept
 * from any earlier launch. Each test then checks one thing: the bridge WebView's settings and
 * plugins, the URL it was sent to for a deep link or shortcut, or which services Host saw started.
 * Page content is read by asking the WebView's client for the URL through Host.serve, so the
 * asserted phrases must be in the pages that client serves.
 */
package cc.airpos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cc.airpos.app.host.Host;
import cc.airpos.app.print.BridgeConfigStore;
import cc.airpos.app.print.PrintBridgeService;
import cc.airpos.app.shell.ShellChromeClient;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The WebView URL after a launch with no deep link or with an ignored one; every expected page
     * URL here is this origin plus a path.
     */
    private static final String LOCAL = "https://localhost";

    @Test
    public void startsTheBridgeOnTheBundledIndexPage() {
        MainActivity activity = Host.launch(null).get();
        WebView webView = activity.getBridge().getWebView();
        // window.open needs both window settings to reach the chrome client, and media is expected
        // to start without a tap.
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof ShellChromeClient);
        assertNotNull(activity.getBridge().getPlugin("PrintBridge"));
        assertNotNull(activity.getBridge().getPlugin("ShellFixes"));
        // Without a link the WebView stays on the bare origin, while the start page is fetched
        // from the origin's root path.
        assertEquals(LOCAL, webView.getUrl());
        assertTrue(page(webView, LOCAL + "/").contains("Shop address"));
    }

    @Test
    public void deepLinksOpenTheShellPagesAtLaunchAndWhileRunning() {
        // Each row holds a deep link, the path the shell must load for it, and a phrase that page
        // contains. The open link keeps its target percent-encoded all the way:
        // url=https%3A%2F%2Fshop.example%2Finventory becomes
        // /index.html?pos=https%3A%2F%2Fshop.example%2Finventory.
        String[][] links = {
            {"airpos://print", "/print-setup.html", "Print setup"},
            {"airpos://setup", "/index.html?setup=1", "Shop address"},
            {"airpos://open?url=https%3A%2F%2Fshop.example%2Finventory",
                "/index.html?pos=https%3A%2F%2Fshop.example%2Finventory", "Shop address"},
        };
        for (String[] link : links) {
            WebView launched = Host.launch(link[0]).get().getBridge().getWebView();
            assertEquals(LOCAL + link[1], launched.getUrl());
            assertTrue(page(launched, LOCAL + link[1]).contains(link[2]));

            // The same link must also work when it reaches an activity that is already running. A
            // fresh launch without a link is used so the navigation just checked does not carry
            // over.
            assertEquals(LOCAL + link[1], deliver(Host.launch(null), link[0]).getUrl());
        }
        // An unknown host, and an open link without its url parameter, must both leave the start
        // page in place, at launch and when delivered later.
        for (String ignored : new String[] {"airpos://unknown", "airpos://open"}) {
            assertEquals(LOCAL, Host.launch(ignored).get().getBridge().getWebView().getUrl());
            assertEquals(LOCAL, deliver(Host.launch(null), ignored).getUrl());
        }
    }

    @Test
    public void shortcutsSendTheirDeepLinksToMainActivity() throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        int shortcuts = 0;
        for (int event; (event = xml.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (event != XmlResourceParser.START_TAG || !"intent".equals(xml.getName())) continue;
            String ns = "http://schemas.android.com/apk/res/android";
            assertEquals(MainActivity.class.getName(), xml.getAttributeValue(ns, "targetClass"));
            String page = Host.launch(xml.getAttributeValue(ns, "data")).get().getBridge().getWebView().getUrl();
            // The shortcuts must appear in this order. On the first pass shortcuts is 0, so the
            // setup page is expected; the counter then becomes 1, and the print setup page is
            // expected next.
            assertEquals(shortcuts++ == 0 ? LOCAL + "/index.html?setup=1" : LOCAL + "/print-setup.html", page);
        }
        // Exactly two intent elements must be found, so adding or dropping a shortcut fails here.
        assertEquals(2, shortcuts);
    }

    @Test
    public void resumeRestartsAnEnabledBridgeWithoutPlay() {
        // Only the enabled flag is set and no printer is paired. Launch alone must leave the
        // service running, which Host.running sees because launch idles and turns the start
        // request into a service controller.
        BridgeConfigStore.setEnabled(RuntimeEnvironment.getApplication(), true);
        Host.launch(null);
        assertTrue(Host.running(PrintBridgeService.class));
    }

    /**
     * Sends the link as a new intent to the running activity, then idles so the navigation it
     * schedules happens before the URL is read.
     */
    private static WebView deliver(ActivityController<MainActivity> activity, String link) {
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Host.idle();
        return activity.get().getBridge().getWebView();
    }

    /** The page that the bridge's local server answers for a URL, as the WebView gets it. */
    private static String page(WebView webView, String url) {
        // No page load takes place; the response is what the client's request interception
        // returns.
        WebResourceResponse response = Host.serve(webView, url);
        assertEquals(200, response.getStatusCode());
        // The \A delimiter makes the scanner return the whole body as one token; an empty body
        // would make next throw.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }
}
