/*
 * Checks, under Robolectric, that AppUpdateChecker.check starts the immediate in-app update flow
 * only when the Play Core fake manager reports an update. Each case uses its own
 * FakeAppUpdateManager, so one case's state cannot leak into the other.
 */
package cc.airpos.app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cc.airpos.app.host.Host;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {

    @Test
    public void anAvailableUpdateStartsTheImmediateFlowAndNoUpdateNone() {
        Activity activity = Host.launch(null).get();

        // A fresh fake with nothing set reports no update, so the flow must stay hidden.
        FakeAppUpdateManager none = new FakeAppUpdateManager(activity);
        AppUpdateChecker.check(activity, none);
        Host.idle();
        assertFalse(none.isImmediateFlowVisible());

        FakeAppUpdateManager available = new FakeAppUpdateManager(activity);
        // Offers version code 2 and allows only the IMMEDIATE type.
        available.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        AppUpdateChecker.check(activity, available);
        Host.idle();
        assertTrue(available.isImmediateFlowVisible());
    }
}
