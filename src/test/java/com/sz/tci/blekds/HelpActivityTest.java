/*
 * Checks that the help page, opened from the control page, shows the device name and the top
 * status the control page already had, keeps following battery notices while it is open, and that
 * its Settings and Return buttons work.
 */
package com.sz.tci.blekds;

import static com.sz.tci.blekds.MainActivityTest.background;
import static com.sz.tci.blekds.MainActivityTest.powerOn;
import static com.sz.tci.blekds.MainActivityTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    @Test
    public void helpShowsTheControlPageStatusAndItsTextAndFollowsNotices() {
        MainActivity control = device.openControlPage();
        powerOn(device);
        // Two notices in one value, a battery level and a temperature alert, five bytes each, so
        // the app has to split the value into frames.
        device.notify('3', 'A', '3', 0xFF, 0x0A, '3', 'C', '1', 0xFF, 0x0A);
        control.findViewById(R.id.btn_help).performClick();
        // Robolectric only records the start, so the help page is opened here with the intent the
        // control page sent.
        HelpActivity help = Peripheral.open(HelpActivity.class, Peripheral.startedIntent(HelpActivity.class));

        assertEquals("KDS-A", ((TextView) help.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("Temperature alert", ((TextView) help.findViewById(R.id.tv_error)).getText().toString());
        assertEquals(R.mipmap.most_battery_icon, background(root(help), R.id.iv_battery));
        assertEquals(R.mipmap.warning_icon, background(root(help), R.id.iv_error));
        assertTrue(((TextView) help.findViewById(R.id.tv_QA)).getText().toString().startsWith("Help\n\nConnecting\n"));

        // A notice that arrives while help is in front must update help's own battery icon.
        device.notify('3', 'A', '1', 0xFF, 0x0A);
        assertEquals(R.mipmap.some_battery_icon, background(root(help), R.id.iv_battery));

        help.findViewById(R.id.btn_setting).performClick();
        Intent settings = org.robolectric.Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        help.findViewById(R.id.btn_return).performClick();
        assertTrue(help.isFinishing());
    }
}
