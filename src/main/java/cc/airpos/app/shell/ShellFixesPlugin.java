package cc.airpos.app.shell;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * JS-callable helpers the in-page shell shim uses:
 * <ul>
 *   <li>{@code print()} — open Android's print service with the main
 *   WebView's current document.</li>
 *   <li>{@code printHtml({html})} — load the given HTML into a
 *   throwaway off-screen WebView and print that.</li>
 *   <li>{@code setKeepScreenOn({enabled})} — set or clear
 *   <code>FLAG_KEEP_SCREEN_ON</code> on the activity window.</li>
 * </ul>
 */
@CapacitorPlugin(name = "ShellFixes")
public class ShellFixesPlugin extends Plugin {

    /**
     * The off-screen WebViews of printHtml calls whose pages still load. Their own client alone
     * would not keep them from garbage collection, and then the print would never start.
     */
    private final Set<WebView> printWebViews = new HashSet<>();

    @PluginMethod
    public void print(PluginCall call) {
        // WebView access must happen on the UI thread. Every path inside the runnable either
        // resolves or rejects the call.
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView == null) {
                    call.reject("WebView not ready");
                    return;
                }
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (pm == null) {
                    call.reject("Print service unavailable");
                    return;
                }
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("AirPOS");
                pm.print("AirPOS", adapter, new PrintAttributes.Builder().build());
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Could not open the print dialog.", e);
            }
        });
    }

    /**
     * Open a print dialog seeded with the HTML the caller passes in.
     * Creates an off-screen WebView, loads the HTML, and prints once
     * onPageFinished fires.
     */
    @PluginMethod
    public void printHtml(PluginCall call) {
        // A missing or empty html string is rejected before any WebView is created.
        String html = call.getString("html", "");
        if (html == null || html.isEmpty()) {
            call.reject("Nothing to print");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // A one-element array lets the anonymous client below change state captured by
                // this lambda.
                boolean[] started = new boolean[]{false};
                WebView printWebView = new WebView(getContext());
                printWebViews.add(printWebView);
                // With JavaScript off, the HTML is printed as static markup and its scripts never
                // run.
                printWebView.getSettings().setJavaScriptEnabled(false);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once for a load. The flag ensures only
                        // one print job starts and the call settles only once.
                        if (started[0]) return;
                        started[0] = true;
                        try {
                            PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                            if (pm == null) {
                                call.reject("Print service unavailable");
                                return;
                            }
                            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("AirPOS");
                            pm.print("AirPOS", adapter, new PrintAttributes.Builder().build());
                            JSObject ret = new JSObject();
                            ret.put("ok", true);
                            call.resolve(ret);
                        } catch (Exception e) {
                            call.reject("Could not print HTML.", e);
                        } finally {
                            // Drop the reference to the print WebView.
                            printWebViews.remove(view);
                        }
                    }
                });
                // Relative URLs in the HTML resolve against this base URL. The content is read as
                // UTF-8.
                printWebView.loadDataWithBaseURL("https://pos.shop.example/",
                        html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                call.reject("Could not print HTML.", e);
            }
        });
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // A missing or null "enabled" counts as false, so the flag is cleared.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("enabled", enabled);
            call.resolve(ret);
        });
    }
}
