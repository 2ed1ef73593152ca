package cc.airpos.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cc.airpos.app.MainActivity;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric leaves out, shared by the launcher and the tests: a WebView
 * package, a service worker controller, a print service that records its jobs, page loads that
 * finish, the services that the app asks Android to start, and plugin calls handed to the bridge
 * the way the page's JavaScript does. The shadows are named in robolectric.properties.
 */
public final class Host {

    /** When set, every load and every reply of the bridge is printed, as the launcher does. */
    public static boolean echo;
    /** The documents that were sent to the print service. */
    public static final List<PrintDocumentAdapter> printed = new CopyOnWriteArrayList<>();
    /** Every script that a WebView evaluated, replies of the bridge included. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    /** The app's running services, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int callbackIds;

    private Host() {}

    /** Starts MainActivity as the launcher does, with the deep link when one is given. */
    public static ActivityController<MainActivity> launch(String link) {
        // A service of an earlier launch must not keep running its rounds beside the new one.
        services.values().forEach(ServiceController::destroy);
        services.clear();
        scripts.clear();
        printed.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return activity;
    }

    /** Runs what waits on the main looper, and the services that the app started or stopped. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            Intent i = started;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                services.computeIfAbsent(type.getName(), t -> Robolectric.buildService(type, i).create()).startCommand(0, 1);
                if (echo) System.out.println("service started: " + type.getName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
            if (service == null) continue;
            service.destroy();
            if (echo) System.out.println("service stopped: " + i.getComponent().getClassName());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app's service of this class runs now. */
    public static boolean running(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    /**
     * Hands a plugin call to the bridge as the page's JavaScript does, e.g.
     * {"pluginId":"PrintBridge","methodName":"status","options":{}}, and returns its callbackId.
     */
    public static String call(WebView webView, String json) throws Exception {
        JSONObject message = new JSONObject(json);
        String callbackId = String.valueOf(++callbackIds);
        message.put("callbackId", callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the bridge's reply to a call, as window.Capacitor.fromNative receives it. */
    public static JSONObject reply(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String s : scripts) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject data = new JSONObject(s.substring(28, s.length() - 1));
                if (callbackId.equals(data.optString("callbackId"))) return data;
            }
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    /** Asks the WebView's client for a URL, as WebView does for each request of a page. */
    public static WebResourceResponse serve(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    /** WebView as the host runs it: each load finishes, and what is loaded or replied is kept. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            if (echo) System.out.println("load: " + url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            if (echo && script.startsWith("window.Capacitor.fromNative(")) System.out.println("reply: " + script);
        }
    }

    /** Android's print service, which records each job it is given. */
    @Implements(PrintManager.class)
    public static class HostPrintManager {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(adapter);
            if (echo) System.out.println("print job: " + name);
            return null;
        }
    }

    /** Robolectric has no service worker controller; Capacitor only hands it its client. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
