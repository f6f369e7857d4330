/*
 * Checks the launch flow of StartActivity. On first start it shows the version and asks for the
 * storage permissions. Ticking the checkbox and then pressing start stores the choice, leads on to
 * ConnectActivity and finishes the page. A second launch in the same test then finishes at once,
 * because the stored choice carries over.
 */
package com.sz.tci.blekds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startStoresTheChoiceAndTheNextLaunchSkipsThePage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BleApplication);
        // setup() takes the activity through create, start and resume, so the permission request
        // made at launch is already recorded by its shadow.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Ver 1.0", ((TextView) start.findViewById(R.id.version)).getText().toString());
        assertArrayEquals(Constants.storagePermissions,
                shadowOf(start).getLastRequestedPermission().requestedPermissions);

        ((CheckBox) start.findViewById(R.id.checkBox)).setChecked(true);
        start.findViewById(R.id.btn_start).performClick();
        // The default passed to getBoolean is true, so this passes only when the click wrote false
        // under is_reminder in the reminder preferences.
        assertFalse(app.getSharedPreferences("reminder", 0).getBoolean("is_reminder", true));
        Peripheral.startedIntent(ConnectActivity.class);
        assertTrue(start.isFinishing());

        // Same application and preferences as above, so this launch sees the stored false and is
        // expected to finish straight away without any click.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Peripheral.startedIntent(ConnectActivity.class);
    }
}
