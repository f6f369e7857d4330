/*
 * Checks the device list page: scanning and the Search toggle, the Bluetooth-off dialog,
 * connecting with notification setup, refusing an unsupported device, giving up after retries, and
 * the stored connection history. Peripheral answers scans and connections through Robolectric's
 * Bluetooth shadows, and rows() reads back what a ListView shows as "name address" strings. Static
 * state such as ConnectActivity.connected is reset by Peripheral.closeAll() after each test.
 */
package com.sz.tci.blekds;

import static com.sz.tci.blekds.Peripheral.await;
import static com.sz.tci.blekds.Peripheral.connect;
import static com.sz.tci.blekds.Peripheral.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    /**
     * Opens the list with no intent, as a plain launch would.
     */
    private ConnectActivity openList() {
        return Peripheral.open(ConnectActivity.class, null);
    }

    /**
     * Builds each row with a null convertView and reads it as a TextView, so a row layout that
     * isn't a bare TextView would fail the cast; a list with no adapter yet gives an empty list.
     */
    private static List<String> rows(ConnectActivity page, int listId) {
        ListView list = page.findViewById(listId);
        ListAdapter rows = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            texts.add(((TextView) rows.getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    @Test
    public void scanListsPrefixedDevicesOnceAndSearchTogglesIt() {
        shadowOf(adapter).setEnabled(true);
        ConnectActivity page = openList();
        Peripheral a = new Peripheral("KDS-A", "00:11:22:33:44:01", true);
        Peripheral b = new Peripheral("KDS-B", "00:11:22:33:44:02", true);
        Peripheral other = new Peripheral("Headset", "00:11:22:33:44:03", true);
        // KDS-A advertises twice with a non-KDS name in between; the list must keep one row per
        // device, in order of first sighting, and leave out the headset.
        a.advertise();
        other.advertise();
        b.advertise();
        a.advertise();
        assertEquals(List.of("KDS-A 00:11:22:33:44:01", "KDS-B 00:11:22:33:44:02"), rows(page, R.id.lv_detection_device));

        TextView search = page.findViewById(R.id.btn_search);
        // The page starts scanning when it opens, which the button shows as "Searching…"; the
        // first press stops the scan and the second starts exactly one new scan.
        assertEquals("Searching…", search.getText().toString());
        search.performClick();
        idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("Search", search.getText().toString());
        search.performClick();
        idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        a.advertise();
        // the countdown ends the scan a few seconds after the last new device
        assertTrue(await(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        assertEquals("Search", search.getText().toString());
    }

    @Test
    public void bluetoothOffShowsTheDialogInsteadOfScanning() {
        // The adapter is never enabled here, so the page must show its dialog and register no
        // scan.
        ConnectActivity page = openList();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bluetooth is off", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(page.findViewById(R.id.btn_connect).isEnabled());
    }

    @Test
    public void connectEnablesNotificationsAndOpensTheControlPage() {
        shadowOf(adapter).setEnabled(true);
        ConnectActivity page = openList();
        Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);
        device.advertise();
        // Connect stays disabled until a row is chosen; connect() taps row 0 and throws if the
        // button is still disabled.
        assertFalse(page.findViewById(R.id.btn_connect).isEnabled());
        connect(page, R.id.lv_detection_device, 0, device);

        // The app must write the standard enable value to the receive characteristic's descriptor,
        // which is what turns its notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.descriptor.getValue());
        assertTrue(ConnectActivity.connected);
        // startedIntent also asserts that the started page is MainActivity; the device name
        // travels as the "name" extra.
        Intent next = Peripheral.startedIntent(MainActivity.class);
        assertEquals("KDS-A", next.getStringExtra("name"));
        assertTrue(ShadowToast.showedToast("Connected"));
    }

    @Test
    public void aDeviceWithoutTheSendCharacteristicIsRefused() {
        shadowOf(adapter).setEnabled(true);
        ConnectActivity page = openList();
        // Built without the send characteristic, so after service discovery the app finds nothing
        // to write to.
        Peripheral device = new Peripheral("KDS-X", "00:11:22:33:44:09", false);
        device.advertise();
        connect(page, R.id.lv_detection_device, 0, device);

        assertTrue(ShadowToast.showedToast("This device is not supported"));
        // Nothing was started, so the app's queue of started pages is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ConnectActivity.connected);
    }

    @Test
    public void connectGivesUpAfterThreeUnansweredAttempts() {
        shadowOf(adapter).setEnabled(true);
        ConnectActivity page = openList();
        Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);
        device.advertise();
        // The row is chosen but accept() is never called, so every connectGatt goes unanswered.
        Peripheral.choose(page, R.id.lv_detection_device, 0);
        page.findViewById(R.id.btn_connect).performClick();
        // Twenty seconds because the retries take longer than await's default eight seconds.
        assertTrue(await(() -> ShadowToast.showedToast("Connection failed"), 20000));
        // Each attempt is its own connectGatt, so three attempts leave three GATT objects on the
        // device.
        assertEquals(3, shadowOf(device.device).getBluetoothGatts().size());
        assertTrue(page.findViewById(R.id.btn_connect).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void historyListsConnectedDevicesNewestFirstOncePerAddress() {
        shadowOf(adapter).setEnabled(true);
        // history saved earlier, in its stored shape
        app.getSharedPreferences("deviceList", 0).edit().putString("device",
                "[{\"name\":\"KDS-B\",\"device\":{\"mAddress\":\"00:11:22:33:44:02\"}},"
                        + "{\"name\":\"KDS-A\",\"device\":{\"mAddress\":\"00:11:22:33:44:01\"}}]").commit();
        // The history written above is read when the page opens, so commit() has to finish first;
        // the rows keep the stored order, KDS-B first.
        ConnectActivity page = openList();
        assertEquals(List.of("KDS-B 00:11:22:33:44:02", "KDS-A 00:11:22:33:44:01"), rows(page, R.id.lv_registered_device));

        Peripheral a = new Peripheral("KDS-A", "00:11:22:33:44:01", true);
        // Row 1 is KDS-A; connecting from the history must move it to the front without adding a
        // second KDS-A row.
        connect(page, R.id.lv_registered_device, 1, a);
        // Takes the MainActivity intent off the queue and asserts it, so the next launch starts
        // from an empty queue.
        Peripheral.startedIntent(MainActivity.class);

        // A fresh page reads the saved history again, which shows that the new order was stored
        // and not only kept in memory.
        ConnectActivity nextLaunch = openList();
        assertEquals(List.of("KDS-A 00:11:22:33:44:01", "KDS-B 00:11:22:33:44:02"), rows(nextLaunch, R.id.lv_registered_device));
    }
}
