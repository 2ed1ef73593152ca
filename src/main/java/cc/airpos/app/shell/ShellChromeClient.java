package cc.airpos.app.shell;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * WebView chrome client that adds popup support to the Capacitor WebView:
 * {@code window.open} calls that route through {@code onCreateWindow}
 * get a popup WebView, wired through the returned
 * {@link WebView.WebViewTransport} and mounted inside a full-screen
 * {@link Dialog} that covers the Activity. {@code window.print()} inside
 * the popup is redirected to the native print service.
 */
public class ShellChromeClient extends BridgeWebChromeClient {

    private final Bridge bridge;
    /**
     * At most one popup exists at a time. These two fields are set together in onCreateWindow and
     * cleared together in cleanupPopup.
     */
    private WebView popupWebView;
    private Dialog popupDialog;

    public ShellChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Close any previously-open popup first so we don't stack dialogs.
        if (popupWebView != null) {
            // Dismissing only posts the old dialog's OnDismissListener, which would run after the
            // fields below hold the new popup, so the old WebView is cleaned up here at once.
            dismissPopup();
            cleanupPopup();
        }

        popupWebView = new WebView(view.getContext());
        WebSettings popupSettings = popupWebView.getSettings();
        popupSettings.setJavaScriptEnabled(true);
        popupSettings.setDomStorageEnabled(true);
        // With this off, a window.open from inside the popup does not reach onCreateWindow, so
        // popups never nest.
        popupSettings.setSupportMultipleWindows(false);

        // Expose a native print bridge on the popup so window.print() from
        // the popup page actually prints. Also override window.print via
        // JS bootstrap as a fallback.
        popupWebView.addJavascriptInterface(new PopupPrintBridge(popupWebView), "AirposPopup");
        // This runs before any page is in the popup. onPageFinished applies the same override
        // again after each load.
        popupWebView.evaluateJavascript(
                "(function(){" +
                        "window.print=function(){try{AirposPopup.print();}catch(e){}};" +
                        "})();", null);

        // Full-screen, cancelable dialog hosting the popup WebView.
        popupDialog = new Dialog(bridge.getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        FrameLayout root = new FrameLayout(view.getContext());
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);
        root.addView(popupWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupDialog.setContentView(root);
        popupDialog.setCancelable(true);
        // A cancelable dialog can close through the back button or through dismiss(). Every path
        // runs this listener, so the popup WebView is always destroyed and both fields are
        // cleared; the listener of a dialog that a newer popup replaced leaves the new one alone.
        popupDialog.setOnDismissListener(dialogInterface -> {
            if (dialogInterface == popupDialog) cleanupPopup();
        });
        popupDialog.show();

        // When the popup page calls window.close(), onCloseWindow fires.
        // We close the dialog so the user isn't stuck on a dead window.
        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                dismissPopup();
            }
        });

        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView popupView, String url) {
                // Re-inject the window.print override on every nav — the
                // override is lost when the popup navigates.
                popupView.evaluateJavascript(
                        "(function(){" +
                                "window.print=function(){try{AirposPopup.print();}catch(e){}};" +
                                "})();", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUrl(Uri.parse(url));
            }

            private boolean handleUrl(Uri uri) {
                if (uri == null) return false;
                // Schemes such as tel: and mailto: have no host. Mapping null to "" keeps the
                // comparisons below from throwing.
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                // Own hosts, localhost and about:/data:/blob: → keep inside the popup.
                if (host.equals("shop.example") || host.equals("pos.shop.example")
                        || host.equals("demo.shop.example") || host.endsWith(".shop.example")
                        || host.equals("localhost") || "about".equalsIgnoreCase(uri.getScheme())
                        || "data".equalsIgnoreCase(uri.getScheme())
                        || "blob".equalsIgnoreCase(uri.getScheme())) {
                    // Returning false lets the popup WebView load the URL itself.
                    return false;
                }
                // tel:, mailto:, external http(s) — let the OS handle, then
                // dismiss the popup so the user is returned to the main app.
                try {
                    bridge.getActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {}
                dismissPopup();
                return true;
            }
        });

        // The WebView contract puts a WebViewTransport in resultMsg.obj. Sending the message loads
        // the requested URL into popupWebView, and returning true tells WebView that a window was
        // created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        dismissPopup();
        super.onCloseWindow(window);
    }

    /**
     * A showing dialog is dismissed, and its listener does the cleanup. Otherwise, such as a
     * dialog that is already gone, cleanup runs directly.
     */
    private void dismissPopup() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        } else {
            cleanupPopup();
        }
    }

    private void cleanupPopup() {
        if (popupWebView != null) {
            popupWebView.destroy();
            popupWebView = null;
        }
        // The dialog is only dropped here, not dismissed. Callers reach this method through
        // dismiss or after the dialog has gone.
        popupDialog = null;
    }

    /** JS bridge injected into the popup WebView so window.print triggers the
     *  native print dialog with the popup's own document tree. */
    private class PopupPrintBridge {
        private final WebView target;

        PopupPrintBridge(WebView target) {
            this.target = target;
        }

        @JavascriptInterface
        public void print() {
            // JavascriptInterface methods are called off the UI thread, but WebView and print
            // calls must run on it.
            bridge.getActivity().runOnUiThread(() -> {
                try {
                    PrintManager pm = (PrintManager) bridge.getActivity().getSystemService(Context.PRINT_SERVICE);
                    if (pm == null || target == null) return;
                    // The adapter renders the popup's current document, not the main WebView's
                    // document.
                    PrintDocumentAdapter adapter = target.createPrintDocumentAdapter("AirPOS");
                    pm.print("AirPOS", adapter, new PrintAttributes.Builder().build());
                } catch (Exception ignored) {
                }
            });
        }
    }
}
