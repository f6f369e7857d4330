package com.sz.tci.blekds;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper that plays the Bluetooth LE device through Robolectric's Bluetooth shadows: it
 * advertises, accepts the app's connection, offers the serial service, records every frame the app
 * writes and notifies values on the receive characteristic.
 */
class Peripheral {
    final BluetoothDevice device;
    final BluetoothGattCharacteristic receive;
    final BluetoothGattDescriptor descriptor;
    private final BluetoothGattService service;
    private final List<byte[]> written = new ArrayList<>();
    private static final List<ActivityController<?>> PAGES = new ArrayList<>();
    private static final List<ActivityController<?>> STOPPED = new ArrayList<>();
    private BluetoothGatt gatt;
    private int accepted;
    private BluetoothGattCallback app;

    Peripheral(String name, String address, boolean withSend) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(uuid(R.string.service_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withSend) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(R.string.send_characteristic_UUID),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        receive = new BluetoothGattCharacteristic(uuid(R.string.receive_characteristic_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        descriptor = new BluetoothGattDescriptor(uuid(R.string.descriptor_UUID), BluetoothGattDescriptor.PERMISSION_WRITE);
        receive.addDescriptor(descriptor);
        service.addCharacteristic(receive);
    }

    private static UUID uuid(int id) {
        return UUID.fromString(RuntimeEnvironment.getApplication().getString(id));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to eight seconds, running the main looper, until the condition holds. */
    static boolean await(java.util.function.BooleanSupplier condition) {
        return await(condition, 8000);
    }

    static boolean await(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
        return true;
    }

    /** Lets the app's timers run for a while, running the main looper meanwhile. */
    static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                Thread.sleep(Math.min(20, ms));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Answers every running scan with one advertisement. */
    void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
        idle();
    }

    /** Waits for the app's connectGatt, offers the service and reports the connection. */
    void accept() {
        if (!await(() -> shadowOf(device).getBluetoothGatts().size() > accepted)) {
            throw new AssertionError("the app did not connect to " + device.getAddress());
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        accepted = gatts.size();
        gatt = gatts.get(accepted - 1);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            private boolean linkUp;

            /**
             * The shadow reports a disconnect again on a re-entrant disconnect(); a real stack
             * reports the end of a link once.
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && !linkUp) return;
                linkUp = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                synchronized (written) {
                    written.add(ch.getValue().clone());
                }
                app.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(g, ch);
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(receive);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    /** The link drops, as when the device goes out of range. */
    void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
    }

    /** Sends a value on the receive characteristic. */
    void notify(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        receive.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receive);
        idle();
    }

    List<byte[]> written() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    int count(byte[] frame) {
        int n = 0;
        for (byte[] w : written()) if (Arrays.equals(w, frame)) n++;
        return n;
    }

    /** Waits until the app has written the frame at least n times in all. */
    boolean awaitWritten(byte[] frame, int n) {
        return await(() -> count(frame) >= n);
    }

    /** Starts a page as Android does, with the intent the app sent. */
    static <T extends Activity> T open(Class<T> page, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        PAGES.add(controller);
        return controller.get();
    }

    /** Closes one page as Android does when it is left for good. */
    static void close(Activity page) {
        for (ActivityController<?> controller : PAGES) {
            if (controller.get() == page) {
                PAGES.remove(controller);
                (STOPPED.contains(controller) ? controller : controller.pause().stop()).destroy();
                return;
            }
        }
    }

    /** Taps a row of one of the device list's lists. */
    static void choose(ConnectActivity list, int listId, int position) {
        ListView rows = list.findViewById(listId);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
    }

    /** From the device list: choose the device, press Connect and accept the connection. */
    static void connect(ConnectActivity list, int listId, int position, Peripheral device) {
        choose(list, listId, position);
        if (!list.findViewById(R.id.btn_connect).isEnabled()) throw new AssertionError("Connect stays disabled");
        list.findViewById(R.id.btn_connect).performClick();
        device.accept();
    }

    /** Bluetooth on, the device list scans, finds this device, connects and opens the control page. */
    MainActivity openControlPage() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectActivity list = open(ConnectActivity.class, null);
        advertise();
        connect(list, R.id.lv_detection_device, 0, this);
        Intent next = startedIntent(MainActivity.class);
        // the list goes to the background behind the control page
        STOPPED.add(PAGES.get(PAGES.size() - 1).pause().stop());
        return open(MainActivity.class, next);
    }

    /** The intent of the page the app started last, which must be of the given class. */
    static Intent startedIntent(Class<?> page) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !page.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + page.getSimpleName() + " to be started, got " + intent);
        }
        return intent;
    }

    /** Closes every page a test opened and clears the app's static state, as a new process would. */
    static void closeAll() {
        for (int i = PAGES.size() - 1; i >= 0; i--) {
            try {
                ActivityController<?> page = PAGES.get(i);
                (STOPPED.contains(page) ? page : page.pause().stop()).destroy();
            } catch (RuntimeException ignored) {
                // a page that already finished itself
            }
        }
        PAGES.clear();
        STOPPED.clear();
        resetApp();
    }

    private static void resetApp() {
        MainActivity.cancelStatusTimer();
        MainActivity.cancelNoticeTimer();
        MainActivity.powerOn = false;
        MainActivity.fixedModeOn = false;
        MainActivity.noticeCounter = 0;
        MainActivity.currentPage = "";
        MainActivity.alertDialog = null;
        ConnectActivity.gatt = null;
        ConnectActivity.sendCharacteristic = null;
        ConnectActivity.connected = false;
        CommandState.setAlertText(null);
        CommandState.setPowerOn(false);
    }
}
