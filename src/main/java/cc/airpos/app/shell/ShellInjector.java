package cc.airpos.app.shell;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

/**
 * Injects a small JS shim into every page load:
 *
 * <ol>
 *   <li>Override <code>window.print()</code> to delegate to the native
 *   {@link ShellFixesPlugin#print} method so the Android print service
 *   handles it.</li>
 *   <li>Override <code>window.open(url, ...)</code>: a returned window is
 *   wrapped in a Proxy whose <code>print()</code> sends the window's
 *   HTML to the native <code>printHtml</code> method, falling back to
 *   the window's own <code>print()</code>.</li>
 *   <li>Forward keep-screen-on state to the ShellFixes plugin on every
 *   route change: on for kds, display and deliveries routes, off
 *   elsewhere.</li>
 * </ol>
 *
 * The script is idempotent and safe to re-inject on navigation.
 */
public class ShellInjector extends WebViewListener {

    /**
     * The guard flag makes a second injection into the same document do nothing, while a new
     * document gets the shim again. The proxied window binds functions to the real window so calls
     * like close() keep the right this, and writes go straight through. If creating the Proxy
     * throws, the raw window is returned. The wake regex matches kds, display or deliveries as a
     * whole path segment in the path plus hash. For example, "/app/kds" and "#/display?x=1" turn
     * the flag on, but "/kdsx" does not. waitPlugin checks every 200 ms up to 25 times (about 5 s)
     * and then syncs anyway. Wrapping pushState and replaceState catches in-app route changes,
     * which fire no popstate event.
     */
    private static final String SCRIPT =
            "(function(){" +
                    "if(window.__airposShellFixes)return;" +
                    "window.__airposShellFixes=true;" +

                    // Helper: safely reach the ShellFixes plugin.
                    "var plugin=function(){try{return window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.ShellFixes;}catch(e){return null;}};" +

                    // window.print → native print dialog.
                    "var origPrint=window.print?window.print.bind(window):function(){};" +
                    "window.print=function(){var p=plugin();if(p&&p.print){p.print();return;}origPrint();};" +

                    // window.open → wrap the returned window so its print()
                    // goes to the native plugin.
                    "var realOpen=window.open.bind(window);" +
                    "window.open=function(url,name,features){" +
                    "  var w=realOpen(url,name,features);" +
                    "  if(!w)return w;" +
                    "  try{" +
                    "    return new Proxy(w,{" +
                    "      get:function(target,prop){" +
                    "        if(prop==='print'){" +
                    "          return function(){" +
                    "            try{" +
                    "              var html=target.document.documentElement.outerHTML;" +
                    "              var p=plugin();" +
                    "              if(p&&p.printHtml){p.printHtml({html:html});return;}" +
                    "            }catch(e){}" +
                    "            try{target.print();}catch(e2){}" +
                    "          };" +
                    "        }" +
                    "        var v=target[prop];" +
                    "        return typeof v==='function'?v.bind(target):v;" +
                    "      }," +
                    "      set:function(target,prop,value){target[prop]=value;return true;}" +
                    "    });" +
                    "  }catch(e){return w;}" +
                    "};" +

                    // Keep the screen on for KDS/Display/Deliveries routes.
                    "function syncWake(){" +
                    "  var path=(location.pathname||'')+(location.hash||'');" +
                    "  var on=/\\/(kds|display|deliveries)(\\/|$|\\?)/i.test(path);" +
                    "  var p=plugin();if(p&&p.setKeepScreenOn)p.setKeepScreenOn({enabled:!!on});" +
                    "}" +
                    "function waitPlugin(n){if(plugin()||n<=0){syncWake();return;}setTimeout(function(){waitPlugin(n-1);},200);}" +
                    "waitPlugin(25);" +
                    "try{" +
                    "  var _ps=history.pushState;history.pushState=function(){_ps.apply(this,arguments);syncWake();};" +
                    "  var _rs=history.replaceState;history.replaceState=function(){_rs.apply(this,arguments);syncWake();};" +
                    "}catch(e){}" +
                    "window.addEventListener('popstate',syncWake);" +
                    "window.addEventListener('hashchange',syncWake);" +
                    "document.addEventListener('visibilitychange',syncWake);" +
                    "})();";

    @Override
    public void onPageLoaded(WebView webView) {
        // This runs on every page load. The guard inside the script stops a reload of the same
        // document from installing the overrides twice.
        webView.evaluateJavascript(SCRIPT, null);
    }
}
