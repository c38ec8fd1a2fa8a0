/*
 * Sends the "action.pushAllAccountBooks" local broadcast to the running application with no one
 * signed in. It then checks that the application responded by starting MMRDataService with its
 * data sync action.
 */
package com.melvaren.app.application;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.modservice.service.MMRDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MMRApplicationTest {

    @Test
    public void pushAllAccountBooksSignedOutSyncsAccountBooks() {
        MMRApplication app = (MMRApplication) RuntimeEnvironment.getApplication();
        // sendBroadcastSync delivers to receivers before returning, so the service start is
        // already recorded when the next line checks.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("action.pushAllAccountBooks"));

        // Returns the earliest started service intent not yet consumed, so a different service
        // started first would make the class check below fail.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MMRDataService.class.getName(), started.getComponent().getClassName());
        assertEquals(MMRDataService.ACTION_DATA_SYNC, started.getAction());
    }
}
