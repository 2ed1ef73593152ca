package cc.airpos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cc.airpos.app.host.Host;
import cc.airpos.app.shell.ShellChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeOnTheBundledIndexPage() {
        MainActivity activity = Host.launch(null).get();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof ShellChromeClient);
        assertEquals("https://localhost/", webView.getUrl());
        assertTrue(activity.getBridge().getPlugin("PrintBridge") != null);
        assertTrue(activity.getBridge().getPlugin("ShellFixes") != null);
    }
}
