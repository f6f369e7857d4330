/*
 * Drives the app's Bluetooth on and off handling under Robolectric: Peripheral plays the device
 * and opens pages, and bluetooth() changes the shadow adapter and sends the state broadcast that
 * the app listens for. Each test leaves open pages and static app state behind, so the @After hook
 * has to run Peripheral.closeAll() before the next test starts.
 */
package com.sz.tci.blekds;

import static com.sz.tci.blekds.Peripheral.await;
import static com.sz.tci.blekds.Peripheral.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The device every test connects to; the second test checks that a reconnect goes to this
     * address even when another device is heard first.
     */
    private final Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    /** What Android broadcasts when Bluetooth changes state. */
    private void bluetooth(boolean on) {
        // The shadow state is what isEnabled() reports and the broadcast is what reaches the app's
        // receivers, so both are set to keep the two views of the adapter in step.
        shadowOf(adapter).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Broadcasts are delivered on the main looper, so idling here lets the receivers finish
        // before the caller asserts.
        idle();
    }

    @Test
    public void turnOnInTheDialogEnablesBluetoothAndStateOnClosesTheDialog() {
        // The adapter has not been enabled, so opening the list shows the Bluetooth-off dialog,
        // and its negative button is the one that turns Bluetooth on.
        Peripheral.open(ConnectActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(adapter.isEnabled());
        // Turning the adapter on leaves the dialog open; only the STATE_ON broadcast closes it.
        bluetooth(true);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offAndOnAfterTheControlPageReconnectsToTheSameDevice() {
        MainActivity control = device.openControlPage();
        // Bluetooth goes off first and the link drops after, so the control page already knows
        // Bluetooth is off when the disconnect arrives.
        bluetooth(false);
        device.drop();
        assertFalse(ConnectActivity.connected);
        assertTrue("the control page shows the Bluetooth-off dialog",
                await(() -> MainActivity.alertDialog != null && MainActivity.alertDialog.isShowing()));
        bluetooth(true);
        assertFalse(MainActivity.alertDialog.isShowing());
        // KDS-B is heard before the original device, so device.accept() would time out if the app
        // connected to the first row it saw instead of the remembered address.
        new Peripheral("KDS-B", "00:11:22:33:44:02", true).advertise();
        device.advertise();
        device.accept();
        assertTrue(ConnectActivity.connected);

        // the device stays selected: a press after a later lost link reconnects to it
        device.drop();
        control.findViewById(R.id.btn_oneV).performClick();
        device.accept();
        assertTrue(ConnectActivity.connected);
    }

    @Test
    public void exhaustedReconnectsShowTheFailureDialogOnTheControlPage() {
        MainActivity control = device.openControlPage();
        device.drop();
        control.findViewById(R.id.btn_oneV).performClick();
        // three attempts five seconds apart, none answered
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Reconnection failed. Check the device and try again.".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
        // The first GATT object on the device is the connection made by openControlPage, so
        // subtracting one leaves only the reconnect attempts.
        assertEquals(3, shadowOf(device.device).getBluetoothGatts().size() - 1);
    }

    @Test
    public void dontKeepActivitiesShowsTheDeveloperDialogAndSettingsOpenBluetoothSettings() {
        // Android answers this System key from Global; Robolectric's shadow keeps it under System
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        // Bluetooth is on so that the only dialog shown is the developer-option one.
        shadowOf(adapter).setEnabled(true);
        ConnectActivity list = Peripheral.open(ConnectActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("\"Don't keep activities\" is on"));

        list.findViewById(R.id.btn_setting).performClick();
        // The list page starts the settings intent itself, so that page's shadow holds it.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }
}
