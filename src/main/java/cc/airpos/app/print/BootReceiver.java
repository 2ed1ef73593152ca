package cc.airpos.app.print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the print bridge service when the broadcast arrives, if the bridge
 * has been enabled.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // This receiver does not check the intent action; the enabled check is left to
            // startIfEnabled.
            PrintBridgeService.startIfEnabled(context);
        } catch (RuntimeException e) {
            // Starting the service can throw here; never crash the broadcast —
            // the app starts it again on its next resume.
            Log.w("AirPOSPrintBridge", "could not restart the bridge", e);
        }
    }
}
