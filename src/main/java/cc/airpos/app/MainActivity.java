package cc.airpos.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.airpos.app.print.PrintBridgePlugin;
import cc.airpos.app.print.PrintBridgeService;
import cc.airpos.app.shell.ShellChromeClient;
import cc.airpos.app.shell.ShellFixesPlugin;
import cc.airpos.app.shell.ShellInjector;
import cc.airpos.app.update.AppUpdateChecker;

import com.getcapacitor.BridgeActivity;

/**
 * The AirPOS Android shell.
 *
 *  • window.open / popups are allowed and handled by the shell's chrome client.
 *  • Adds the shell's WebView listener and plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before the bridge boots, so the
        // JS plugin proxies are created in the same pass.
        registerPlugin(PrintBridgePlugin.class);
        registerPlugin(ShellFixesPlugin.class);
        super.onCreate(savedInstanceState);

        // The bridge can be null if the bridge failed to boot, so every WebView setup step below
        // is skipped rather than crashing.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            WebSettings ws = webView.getSettings();
            ws.setSupportMultipleWindows(true);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
            ws.setMediaPlaybackRequiresUserGesture(false);

            // Multiple windows are enabled above, so window.open and popups go to this chrome
            // client.
            webView.setWebChromeClient(new ShellChromeClient(getBridge()));
            getBridge().addWebViewListener(new ShellInjector());
        }

        // Handles a deep link that launched the activity; later links arrive through onNewIntent.
        maybeOpenShellPage(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUpdateChecker.checkOnResume(this);
        // Make sure the print bridge service runs if it has been enabled.
        PrintBridgeService.startIfEnabled(this);
    }

    /** Handles deep links delivered to the already running activity. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this deep link, not the launch
        // intent.
        setIntent(intent);
        maybeOpenShellPage(intent);
    }

    /**
     * Opens a bundled shell page for airpos:// deep links.
     *
     * <ul>
     *   <li>airpos://open?url=https%3A%2F%2Fshop.example%2Finventory
     *   <li>airpos://print → public/print-setup.html
     *   <li>airpos://setup → ?setup=1
     * </ul>
     */
    private void maybeOpenShellPage(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        if (!"airpos".equalsIgnoreCase(data.getScheme())) return;

        String path;
        if ("print".equalsIgnoreCase(data.getHost())) {
            path = "/print-setup.html";
        } else if ("setup".equalsIgnoreCase(data.getHost())) {
            path = "/index.html?setup=1";
        } else if ("open".equalsIgnoreCase(data.getHost()) && data.getQueryParameter("url") != null) {
            path = "/index.html?pos=" + Uri.encode(data.getQueryParameter("url"));
        } else {
            // Unknown hosts, and open without a url parameter, are ignored.
            return;
        }

        if (getBridge() == null || getBridge().getWebView() == null) return;
        final String target = path;
        // Posted so the load runs after the current callback returns instead of inside onCreate or
        // onNewIntent.
        getBridge().getWebView().post(
            () -> getBridge().getWebView().loadUrl(getBridge().getLocalUrl() + target));
    }
}
