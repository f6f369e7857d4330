/*
 * Scans for Bluetooth LE peripherals whose names carry a configured prefix, lets the user pick one
 * from the results or from a saved history, connects over GATT and then opens MainActivity. Scan,
 * GATT and timer callbacks report to the UI by posting integer codes to messageHandler, which
 * toggles the progress views and controls. A timer loop makes up to three connection attempts, and
 * after service discovery the device is put at the head of a JSON history in SharedPreferences.
 * The static gatt, sendCharacteristic and connected fields serve other pages through
 * sendCommandCode and disconnectGatt, and notifications are rebroadcast as intents. Adapter state
 * broadcasts stop or restart scanning and dismiss Bluetooth-off dialogs.
 */
package com.sz.tci.blekds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ConnectActivity extends AppCompatActivity {

    /**
     * Cleared when leaving for MainActivity or the help page; while it is false, onPause and
     * onRestart skip their background and active log lines.
     */
    private boolean isAppActive = true;

    /**
     * Set by jumpToCtrlPage; onRestart then clears the selection, the scan list and the connect
     * button before scanning again.
     */
    private boolean returnedToCtrl = false;

    /**
     * True while this page drives connections; cleared on leaving for MainActivity or help and set
     * again in onRestart. When false, a successful service discovery neither saves history nor
     * opens MainActivity, a retry loop that gives up posts code 6 instead of 5, and a Bluetooth
     * power-off sets connectPending so the device is reconnected once power returns.
     */
    private boolean autoReconnect = true;


    /**
     * Holds the last Bluetooth-off dialog so the STATE_ON branch of bluetoothStateReceiver can
     * dismiss it once the adapter is back on.
     */
    private AlertDialog dialog;

    /**
     * Returns, without showing, a non-cancelable dialog whose OK button opens the system developer
     * settings; if no activity takes that intent, the exception is only logged. onCreate shows it
     * when the always-finish-activities setting reads 1.
     */
    private AlertDialog.Builder buildDevelopmentDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.writeLog("Click_Alert_jumpToApplicationDevelopment");
                try{
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                }catch (Exception e){
                    Utils.writeLog("Exception_ConnectActivity_actionDialog: " + e.toString());
                }
            }
        });
        return builder;
    }

    /**
     * Pairs a display name with its BluetoothDevice. Lists of these feed DeviceListAdapter, and
     * history entries are stored as JSON through HISTORY_GSON, where name is written as a plain
     * field and the device through the registered adapter.
     */
    public static class Device {
        public String name = "";
        public BluetoothDevice device;

        public void setDeviceInfo(String name, BluetoothDevice device) {
            this.name = name;
            this.device = device;
        }
    }

    /**
     * Writes a BluetoothDevice as {"mAddress": address} and reads it back through the adapter, so
     * the history keeps its stored shape without Gson reflecting into the framework class.
     */
    private static final Gson HISTORY_GSON = new GsonBuilder()
            .registerTypeAdapter(BluetoothDevice.class, (JsonSerializer<BluetoothDevice>) (device, type, context) -> {
                // Only the address is kept, so a restored device is looked up again from the
                // default adapter by that address in the deserializer below.
                JsonObject json = new JsonObject();
                json.addProperty("mAddress", device.getAddress());
                return json;
            })
            .registerTypeAdapter(BluetoothDevice.class, (JsonDeserializer<BluetoothDevice>) (json, type, context) ->
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(json.getAsJsonObject().get("mAddress").getAsString()))
            .create();

    private ListView historyListView;
    private ListView scanListView;
    /**
     * Saved devices, most recently connected first; loaded from preferences in onCreate and
     * rewritten after each successful connection made while autoReconnect is true.
     */
    private List<Device> historyDevices;
    /**
     * Devices found by the current scan; cleared whenever a scan starts, and a device already in
     * it is not added twice.
     */
    private List<Device> scannedDevices;
    /**
     * Scratch entry reused both for a newly scanned device and for the entry pushed onto the
     * history; its name is also logged after history is saved.
     */
    private Device currentDevice;
    private SharedPreferences preferences;
    /**
     * Device that the connect button and the retry loop will use; null until a list row is tapped,
     * and reset whenever a scan starts or the page returns from MainActivity.
     */
    private BluetoothDevice selectedDevice;
    /**
     * Copied from the tapped row; passed to MainActivity as an extra and used in log lines.
     */
    private String deviceName;
    /**
     * Address of the selected device; after Bluetooth comes back on with connectPending set, the
     * scan callback connects to the first result with this address.
     */
    private String deviceAddress;

    /**
     * Static handle to the live activity, assigned in onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    static ConnectActivity instance;

    /**
     * Shows the connecting or reconnecting text beside tvProgressBar while the retry loop runs.
     */
    private TextView statusText;

    //scan标记
    private boolean scanStopped = true;
    //scan开关
    private boolean scanEnabled = true;
    /**
     * Set when Bluetooth turns off while autoReconnect is false; on the next STATE_ON a scan
     * starts, and the scan callback connects to deviceAddress as soon as it appears, then clears
     * this flag.
     */
    private boolean connectPending;
    //是否scan到didiscover
    private boolean devicesFound = false;
    /**
     * Counts one-second search timer ticks; reset to zero by setScanning(true) and by every newly
     * listed device, so the timeout is measured from the last new find.
     */
    private int searchTicks;
    /**
     * Non-null only while a search timer is scheduled; setScanning(true) keeps an existing one
     * instead of starting a second.
     */
    private Timer searchTimer= null;

    //连接成功记录
    private boolean connectionEstablished = false;

    private Button settingButton;
    private Button helpButton;
    private Button searchButton;
    private Button connectButton;


    /**
     * Default adapter, assigned in onCreate before the first scan; the isEnabled checks throughout
     * this class read it.
     */
    static BluetoothAdapter bluetoothAdapter;
    /**
     * Taken from the adapter each time a scan starts; stopScan uses whichever scanner was stored
     * last.
     */
    private BluetoothLeScanner scanner;

    /**
     * Non-null while the retry loop runs; the disconnect callback posts code 5 only when it is
     * null, so drops between attempts inside the loop produce no toast.
     */
    private Timer reconnectTimer = null;
    /**
     * Attempt number of the retry loop, 1 to 3; the tick after the third attempt ends the loop.
     */
    private int reconnectCount;

    /**
     * Set when opening help so that the next onRestart skips its automatic scan; onRestart clears
     * it again.
     */
    private boolean returnedFromHelp = false;

    // Retries starting the scan once Bluetooth has been switched on
    private Timer scanStartTimer = null;

    /**
     * Spinner area shown while a search runs.
     */
    private ConstraintLayout progressBar;
    /**
     * Spinner shown with statusText while connecting; hidden again by codes 4, 5 and 9.
     */
    private ConstraintLayout tvProgressBar;

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main looper and each case touches views on the UI thread even when posted from timer
     * or GATT threads. Codes: 1 and 2 start and stop of search, 3 and 7 enable or disable connect,
     * 4 and 5 connection result, 6 failure while another page is in front, 8 connecting, 9 wrong
     * device, 10 send failure, 11 Bluetooth off.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Type 1 in setControlsEnabled disables connect and the other controls but leaves
                // search enabled, so the user can still stop the scan.
                case 1://disableOfConnectButton
                    progressBar.setVisibility(View.VISIBLE);
                    searchButton.setBackgroundResource(R.drawable.bg_connecting_btn);
                    searchButton.setText(getString(R.string.searching));
                    setControlsEnabled(msg.what, false);
                    Utils.writeLog("State_enableOfConnectButton: false");
                    break;
                // Type 2 re-enables settings, help and both lists but leaves connect and search
                // alone, so connect keeps the state set by codes 3 and 7.
                case 2://enableOfConnectButton
                    progressBar.setVisibility(View.INVISIBLE);
                    searchButton.setBackgroundResource(R.drawable.bg_connect_btn);
                    searchButton.setText(getString(R.string.search));
                    setControlsEnabled(msg.what, true);
                    break;
                // Posted by selectDevice once a row is tapped.
                case 3://normalActionOfConnectButton
                    connectButton.setBackgroundResource(R.drawable.bg_connect_btn);
                    connectButton.setEnabled(true);
                    Utils.writeLog("State_enableOfConnectButton: true");
                    break;
                // Posted after services were found with the send characteristic present; every
                // control is enabled again.
                case 4://connectPeripheralSuccessful
                    Toast.makeText(BleApplication.getContext(), getString(R.string.connection_succeeded), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    tvProgressBar.setVisibility(View.INVISIBLE);
                    setControlsEnabled(msg.what, true);
                    Utils.writeLog("State_enableOfConnectButton: true");
                    break;
                // Posted for a disconnect outside the retry loop and when the loop gives up with
                // autoReconnect true. connectionEstablished picks the message: a connection that
                // had completed shows the disconnect toast and clears both flags, otherwise the
                // failure toast shows and reconnectCount is reset.
                case 5: {//connectPeripheralFailure
                    if (connectionEstablished) {
                        Utils.writeLog("BLE_didDisConnectPeripheralNamed" + deviceName + " " + deviceAddress);
                        Toast.makeText(BleApplication.getContext(), getString(R.string.disconnect), Toast.LENGTH_SHORT).show();
                        connected = false;
                        connectionEstablished = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        tvProgressBar.setVisibility(View.INVISIBLE);
                        setControlsEnabled(msg.what, true);
                    } else {
                        reconnectCount = 0;
                        Utils.writeLog("BLE_connectPeripheralFailure_peripheral: " + deviceName + " " + deviceAddress);
                        Toast.makeText(BleApplication.getContext(), getString(R.string.connection_fail), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                        tvProgressBar.setVisibility(View.INVISIBLE);
                        setControlsEnabled(msg.what, true);
                    }
                    Utils.writeLog("State_enableOfConnectButton: true");
                    break;
                }
                // Posted when the retry loop gives up while autoReconnect is false; the alert goes
                // to whichever page MainActivity.currentPage names, and nothing shows for any
                // other value. An exception from building or showing it is only printed.
                case 6://It has tried 3 time to reconnection
                    try {
                        if (MainActivity.currentPage.equals("fixedModeOperationActivity")) {
                            FixedModeOperationActivity.buildMessageDialog(getString(R.string.reconnection_failure)).show();
                            Utils.writeLog("Page_presentConnectFailAlertInSlopePage");
                        } else if (MainActivity.currentPage.equals("mainActivity")) {
                            MainActivity.buildNoticeDialog(getString(R.string.reconnection_failure)).show();
                            Utils.writeLog("Page_presentConnectFailAlertInCtrlPage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Posted when a scan starts or the page returns from MainActivity, since both
                // clear selectedDevice.
                case 7://disableOfConnectButton
                    connectButton.setBackgroundResource(R.drawable.bg_no_connect_btn);
                    connectButton.setEnabled(false);
                    Utils.writeLog("State_enableOfConnectButton: false");
                    break;
                // A count of 0 or 1 means the first attempt, so only later attempts show the
                // reconnecting text; all controls, search included, are disabled until code 4, 5
                // or 9 arrives.
                case 8://reconnectGattWithTimer
                    if (reconnectCount > 1) {
                        statusText.setText(getString(R.string.reconnecting));
                        Utils.writeLog("BLE_tryToReconnect: " + reconnectCount + " times");
                    } else {
                        statusText.setText(getString(R.string.connecting));
                    }
                    tvProgressBar.setVisibility(View.VISIBLE);
                    setControlsEnabled(msg.what, false);
                    Utils.writeLog("State_enableOfConnectButton: false");
                    break;
                // Posted when service discovery finished without the send characteristic;
                // onServicesDiscovered then drops the link.
                case 9://discoverPeripheralWithoutCharacteristic
                    Toast.makeText(BleApplication.getContext(), getString(R.string.device_type_error), Toast.LENGTH_SHORT).show();
                    tvProgressBar.setVisibility(View.INVISIBLE);
                    setControlsEnabled(msg.what, true);
                    Utils.writeLog("State_enableOfConnectButton: true");
                    break;
                // Posted by onCharacteristicWrite on a non-success status; it only toasts and
                // logs, and the connection is left as it is.
                case 10://sendCommandCodeFailure
                    Utils.writeLog("BLE_sendCommandCodeFailure_error");
                    Toast.makeText(BleApplication.getContext(), getString(R.string.send_instruction_failed), Toast.LENGTH_SHORT).show();
                    break;
                // Posted by the search timer when nothing was found and the adapter is off; it
                // cancels that timer, resets the search button and asks the user to turn Bluetooth
                // on.
                case 11://BleOff
                    cancelSearchTimer();
                    progressBar.setVisibility(View.INVISIBLE);
                    searchButton.setBackgroundResource(R.drawable.bg_connect_btn);
                    searchButton.setText(getString(R.string.search));
                    //showBluetoothOffDialog
                    showBluetoothOffDialog();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * type selects which buttons change: 2 touches neither connect nor search, 1 touches connect
     * but not search, and any other value touches both. Settings, help and both lists always
     * follow isEnable. Example: setControlsEnabled(1, false) disables connect, settings, help and
     * the lists while search stays tappable.
     */
    private void setControlsEnabled(int type, boolean isEnable) {
        if (type != 2) {
            connectButton.setEnabled(isEnable);
            if (type != 1) {
                searchButton.setEnabled(isEnable);
            }
        }
        settingButton.setEnabled(isEnable);
        helpButton.setEnabled(isEnable);
        historyListView.setEnabled(isEnable);
        scanListView.setEnabled(isEnable);
    }

    /**
     * Results are handled in one of three ways: ignored while scanEnabled is false, matched
     * against deviceAddress while connectPending is set, or else added to the scan list when the
     * name has the configured prefix. Any exception inside is logged.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String printMessage = "";
            if ((result != null) && (result.getDevice() != null)) {
                try {
                    if (scanEnabled) {
                        // A result with a different address returns at once, so the pending
                        // connection waits for its own device.
                        if (connectPending) {
                            if (deviceAddress.equals(result.getDevice().getAddress())) {
                                cancelSearchTimer();
                                // Cleared so onServicesDiscovered sees null until the new
                                // connection finds its own characteristic, not one left over from
                                // an earlier link.
                                sendCharacteristic = null;
                                // setScanning cleared the selection; later reconnects need it again.
                                selectedDevice = result.getDevice();
                                // autoConnect false asks for a direct connection whose events
                                // arrive in gattCallback; clearing connectPending stops later
                                // results from connecting again, and the scan keeps running until
                                // STATE_CONNECTED stops it.
                                gatt = result.getDevice().connectGatt(ConnectActivity.this, false, gattCallback);
                                connectPending = false;
                                printMessage = "BLE_connectingPeripheral_peripheral: " + result.getDevice().getName() + " " + result.getDevice().getAddress();
                            }else{
                                return;
                            }
                        } else {
                            // A device with no name or with an empty address is dropped without
                            // logging.
                            if ((result.getDevice().getName() != null) && (result.getDevice().getAddress() != null) && !"".equals(result.getDevice().getAddress())) {
                                if (result.getDevice().getName().startsWith(getString(R.string.device_name_prefix))) {
                                    currentDevice = new Device();
                                    currentDevice.setDeviceInfo(result.getDevice().getName(), result.getDevice());
                                    // A device already listed returns before the list or the tick
                                    // counter change, so repeated advertisements do not extend the
                                    // search.
                                    for (int i = 0; i < scannedDevices.size(); i++) {
                                        if (result.getDevice().equals(scannedDevices.get(i).device)) {
                                            return;
                                        }
                                    }
                                    // Resetting searchTicks restarts the short grace period of the
                                    // search timer.
                                    devicesFound = true;
                                    searchTicks = 0;
                                    scannedDevices.add(currentDevice);
                                    // A new adapter is set each time so the list shows the added
                                    // row.
                                    scanListView.setAdapter(new DeviceListAdapter(scannedDevices, ConnectActivity.this));
                                    printMessage = "BLE_discoverPeripheralNamed: " + result.getDevice().getName() + " " + result.getDevice().getAddress();
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                        Utils.writeLog(printMessage);
                    }
                } catch (Exception e) {
                    Utils.writeLog("Exception_ConnectActivity_mLeScanCallback: " + e.toString());
                }
            }
        }
    };

    /**
     * The one active GATT client, shared with other classes; set by the scan callback or the retry
     * loop, and closed and nulled on disconnect or at the next retry tick. Inside gattCallback a
     * parameter of the same name shadows it, so the callbacks name ConnectActivity.gatt to reach
     * this field.
     */
    static BluetoothGatt gatt;
    /**
     * Null until service discovery finds the send characteristic; sendCommandCode writes nothing
     * while it is null, and onServicesDiscovered treats null as a wrong device type.
     */
    static BluetoothGattCharacteristic sendCharacteristic;
    /**
     * True from STATE_CONNECTED until a disconnect, a Bluetooth power-off or a retry tick closes
     * the client; onServicesDiscovered opens MainActivity only while it is true.
     */
    static boolean connected;

    /**
     * GATT callbacks arrive on a Binder thread, so every UI change here goes through
     * sendUiMessage.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Only the connected and disconnected states are acted on; every other state falls through
        // to default.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Stops the retry loop first; otherwise its next tick would disconnect and
                    // close this new connection.
                    cancelReconnectTimer();
                    // A scan that is still running is stopped once a link exists.
                    if (!scanStopped)
                        setScanning(false);
                    connected = true;
                    connectionEstablished = true;
                    try {
                        // The one-second sleep blocks this callback thread before service
                        // discovery is requested; the results come back in onServicesDiscovered.
                        Thread.sleep(1000);
                        ConnectActivity.gatt.discoverServices();
                        // MainActivity.noticeCounter is reset only when that page exists.
                        if (MainActivity.instance != null)
                            MainActivity.noticeCounter = 0;
                        Utils.writeLog("BLE_didConnectWith:" + selectedDevice.getName());
                    } catch (Exception e) {
                        Utils.writeLog("Exception_ConnectActivity_BluetoothProfile.STATE_CONNECTED: " + e.toString());
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    try {
                        disconnectGatt();
                        // Other pages learn of the drop from this broadcast carrying the
                        // disconnect action string.
                        Intent iDisconnect = new Intent(getString(R.string.disconnect_action));
                        sendBroadcast(iDisconnect);
                        // Inside the retry loop the loop itself reports failure after its last
                        // attempt, so the toast code is posted only when no loop is running.
                        if (reconnectTimer == null) {
                            sendUiMessage(5);
                        }
                        if (!bluetoothAdapter.isEnabled()) {
                            disconnectGatt();
                            connected = false;
                        }
                        // Closing frees the client; the next connection creates a new one through
                        // connectGatt.
                        if (ConnectActivity.gatt != null) {
                            ConnectActivity.gatt.close();
                            ConnectActivity.gatt = null;
                            connected = false;
                        }
                        Utils.writeLog("BLE disConnect success");
                    } catch (Exception e) {
                        Utils.writeLog("Exception_ConnectActivity_BluetoothProfile.STATE_DISCONNECTED: " + e.toString());
                    }
                    break;
                default:
                    break;
            }
        }


        // A non-success discovery status is ignored here, with no UI message posted.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    BluetoothGattService service;
                    BluetoothGattCharacteristic receiveCharacteristic;
                    List<BluetoothGattService> services = ConnectActivity.gatt.getServices();
                    Utils.writeLog("BLE_didDiscoverServices: " + services);
                    // Walks every service; for the one whose UUID equals service_UUID it keeps the
                    // send characteristic and subscribes to the receive characteristic.
                    for (int serviceCounter = 0; serviceCounter < services.size(); serviceCounter++) {
                        if(services.get(serviceCounter).getUuid().equals(
                                UUID.fromString(getString(R.string.service_UUID)))) {
                            service = ConnectActivity.gatt.getService(UUID.fromString(getString(R.string.service_UUID)));
                            List<BluetoothGattCharacteristic> characteristics = services.get(serviceCounter).getCharacteristics();
                            Utils.writeLog("BLE_didDiscoverCharacteristics: " + characteristics);
                            for (int characteristicCounter = 0; characteristicCounter < characteristics.size(); characteristicCounter++) {
                                if (characteristics.get(characteristicCounter).getUuid().equals(UUID.fromString(getString(R.string.send_characteristic_UUID)))) {
                                    sendCharacteristic = service.getCharacteristic(UUID.fromString(getString(R.string.send_characteristic_UUID)));
                                    Utils.writeLog("BLE_characteristicForSend: " + getString(R.string.send_characteristic_UUID));
                                }
                                if (characteristics.get(characteristicCounter).getUuid().equals(UUID.fromString(getString(R.string.receive_characteristic_UUID)))) {
                                    receiveCharacteristic = service.getCharacteristic(UUID.fromString(getString(R.string.receive_characteristic_UUID)));
                                    // Notification needs both steps: setCharacteristicNotification
                                    // turns on local delivery, and writing
                                    // ENABLE_NOTIFICATION_VALUE to the descriptor asks the
                                    // peripheral to send, after which data reaches
                                    // onCharacteristicChanged. If the descriptor is missing, the
                                    // exception leaves every loop and is printed.
                                    ConnectActivity.gatt.setCharacteristicNotification(receiveCharacteristic, true);
                                    BluetoothGattDescriptor descriptor = receiveCharacteristic.getDescriptor(UUID.fromString(getString(R.string.descriptor_UUID)));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    ConnectActivity.gatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Three outcomes: no send characteristic posts code 9 and disconnects whatever
                // autoReconnect is; a send characteristic with autoReconnect false does nothing
                // more, as after leaving for MainActivity or help; otherwise history is saved,
                // code 4 posted and MainActivity opened.
                if (!autoReconnect || (sendCharacteristic == null)) {
                    if (sendCharacteristic == null) {
                        try {
                            sendUiMessage(9);
                            disconnectGatt();
                        } catch (Exception e) {
                            Utils.writeLog("Exception_ConnectActivity_startToDisconnect: " + e.toString());
                        }
                    }
                } else {
                    try {
                        // Entries with the same address, or with no address, are removed before
                        // the selected device is put first. Example: history [B, A] and a
                        // connection to A gives [A, B].
                        if ((historyDevices != null) && (selectedDevice.getAddress() != null)) {
                            currentDevice = new Device();
                            currentDevice.setDeviceInfo(selectedDevice.getName(), selectedDevice);
                            if (historyDevices.size() > 0) {
                                for (int i = 0; i < historyDevices.size(); i++) {
                                    if ((historyDevices.get(i).device.getAddress() == null) || (selectedDevice.getAddress().equals(historyDevices.get(i).device.getAddress()))) {
                                        historyDevices.remove(i);
                                    }
                                }
                            }
                            historyDevices.add(0, currentDevice);
                            String jsonHistoryDevices = HISTORY_GSON.toJson(historyDevices);
                            SharedPreferences.Editor editor = preferences.edit();
                            // clear() wipes every key of this preferences file before the single
                            // history key is written; apply() saves asynchronously.
                            editor.clear();
                            editor.putString(getString(R.string.device), jsonHistoryDevices);
                            editor.apply();
                        }
                        // Code 4 is posted before the jump, and MainActivity opens only if the
                        // link is still up at this point.
                        sendUiMessage(4);
                        if (connected) {
                            jumpToCtrlPage();
                        }
                        Utils.writeLog("BLE_saveHistoryConnectedPeripherals: " + currentDevice.name);
                    } catch (Exception e) {
                        Utils.writeLog("Exception_ConnectActivity_saveHistory" + e.toString());
                    }
                }
            }
        }

        // Incoming data is made of 5-byte command frames
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A value whose length is not a multiple of 5 is dropped silently. Otherwise the first
            // byte decides: 50 with a last byte of 10 sends the whole value as one broadcast, 51
            // splits it into 5-byte frames, and anything else is logged as a comma-separated byte
            // list. Example: a 10-byte value starting with 51 gives two broadcasts, bytes 0 to 4
            // and bytes 5 to 9. An empty value passes the length test, then fails on index 0,
            // which is caught and printed.
            try {
                byte[] btResult = characteristic.getValue();
                StringBuilder bytesText;
                if (btResult.length % 5 != 0) {
                    //do nothing
                } else {
                    // broadcastCommand logs only the first five bytes here, while the intent
                    // carries the full array.
                    if ((btResult[0] == 50) && (btResult[btResult.length - 1] == 10)) {
                        broadcastCommand(btResult);
                    } else if (btResult[0] == 51) {
                        for (int i = 0; i < btResult.length / 5; i++) {
                            // The -1 fill is entirely overwritten by the five bytes copied from
                            // offset i * 5.
                            byte[] frame = {-1, -1, -1, -1, -1};
                            System.arraycopy(btResult, i * 5, frame, 0, 5);
                            broadcastCommand(frame);
                        }
                    } else {
                        bytesText = new StringBuilder();
                        for (byte btByte : btResult) {
                            bytesText.append(",").append(btByte);
                        }
                        Utils.writeLog("Command_receiveFormatErrorBytes: [" + bytesText.substring(1) + "]");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // With the default write type the stack reports each write here; any non-success status
        // posts code 10.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    sendUiMessage(10);
                } else {
                    Utils.writeLog("BLE_didSendCommand");
                }
            } catch (Exception e) {
                Utils.writeLog("Exception_ConnectActivity_onCharacteristicWrite: " + e.toString());
            }
        }
    };

    /**
     * Static, so it is callable without an instance. btCode must hold at least five bytes, because
     * the log line reads indices 0 to 4 before the try block. Nothing is sent while
     * sendCharacteristic is null, and no message says so. WRITE_TYPE_DEFAULT requests a write with
     * response, whose result arrives in onCharacteristicWrite.
     */
    public static void sendCommandCode(byte[] btCode) {
        Utils.writeLog("Command_sendCommandCode_code: [" + btCode[0] + "," + btCode[1] + "," + btCode[2] + "," + btCode[3] + "," + btCode[4] + "]");
        try {
            if (sendCharacteristic != null) {
                sendCharacteristic.setValue(btCode);
                sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.writeCharacteristic(sendCharacteristic);
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_ConnectActivity_sendData: " + e.toString());
        }
    }

    /**
     * Rebroadcasts received bytes under the action string from resources, with the array in the
     * return_byte extra; its log line reads five indices, so a shorter array throws.
     */
    private void broadcastCommand(byte[] btResult) {
        Utils.writeLog("Command_receiveCommand_code: [" + btResult[0] + "," + btResult[1] + "," + btResult[2] + "," + btResult[3] + "," + btResult[4] + "]");
        Intent receiveCommandCode = new Intent(getString(R.string.action));
        receiveCommandCode.putExtra(getString(R.string.return_byte), btResult);
        sendBroadcast(receiveCommandCode);
    }

    /**
     * Lets any thread hand a code to messageHandler; the switch there runs on the main thread.
     */
    private void sendUiMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        messageHandler.sendMessage(msg);
    }

    /**
     * Only asks the stack to disconnect; the client is closed later by the STATE_DISCONNECTED
     * branch or by the next retry tick. Does nothing when no client exists.
     */
    public static void disconnectGatt() {
        if (gatt != null) {
            Utils.writeLog("BLE_startToDisconnect");
            gatt.disconnect();
        }
    }

    /**
     * Nulling the field keeps the null check in setScanning meaningful, so a later search can
     * schedule a fresh timer.
     */
    private void cancelSearchTimer() {
        if (searchTimer!= null) {
            searchTimer.cancel();
            searchTimer = null;
            Utils.writeLog("Timer_invalidateSearchingTimerAndStopSearchingAction");
        }
    }

    /**
     * Same pattern for the retry loop; a null reconnectTimer also lets the disconnect callback
     * post code 5 again.
     */
    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Stops the poll that waits for a scanner after Bluetooth turns on.
     */
    private void cancelScanStartTimer() {
        if (scanStartTimer != null) {
            scanStartTimer.cancel();
            scanStartTimer= null;
        }
    }

    /**
     * i indexes devices; type 1 means the history list and any other value the scan list. The
     * tapped list gets the gray selector and the other list gets a new adapter. deviceAddress is
     * read from the BluetoothDevice, not from the row name.
     */
    private void selectDevice(int i, int type, List<Device> devices) {
        sendUiMessage(3);
        selectedDevice = devices.get(i).device;
        deviceName = devices.get(i).name;
        deviceAddress = selectedDevice.getAddress();
        if (type == 1) {
            historyListView.setSelector(R.color.colorGray);
            scanListView.setAdapter(new DeviceListAdapter(scannedDevices, ConnectActivity.this));
        } else {
            historyListView.setAdapter(new DeviceListAdapter(historyDevices, ConnectActivity.this));
            scanListView.setSelector(R.color.colorGray);
        }
    }

    //BLE接続
    private void startReconnectLoop() {
        // Resetting the count gives each press of connect, or each connect broadcast, three fresh
        // attempts; a loop that is already running keeps its schedule but restarts its count.
        reconnectCount = 0;
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
            // Ticks run at once and then every 5000 ms, and each tick first tears down the
            // previous client, so an attempt has five seconds to reach STATE_CONNECTED, which
            // cancels this timer. Trace: the tick at 0 s makes attempt 1, 5 s attempt 2 (posting
            // code 8), 10 s attempt 3, and at 15 s the count is 3, so the loop stops and posts its
            // failure code.
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    disconnectGatt();
                    sendCharacteristic = null;
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                        connected = false;
                    }
                    if (reconnectCount > 2){
                        cancelReconnectTimer();
                        // Code 5 is handled on this page; code 6 raises the alert on the page
                        // named by MainActivity.currentPage.
                        sendUiMessage((autoReconnect) ? 5 : 6);
                    }else{
                        reconnectCount++;
                        if (reconnectCount > 1) {
                            sendUiMessage(8);
                        }
                        try {
                            Thread.sleep(100);
                            if (gatt != null) {
                                gatt.close();
                                gatt = null;
                            }
                            // Both callers check selectedDevice before starting the loop;
                            // autoConnect false asks for a direct connection.
                            gatt = selectedDevice.connectGatt(ConnectActivity.this, false, gattCallback);
                            Utils.writeLog("BLE_connectingPeripheral_peripheral: " + deviceName + " " + deviceAddress);
                        } catch (Exception e) {
                            Utils.writeLog("Exception_ConnectActivity_connect: " + e.toString());
                        }
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * Marks the page as left for MainActivity: onRestart will reset the selection, and with
     * autoReconnect false later reconnections neither save history nor open MainActivity again.
     */
    private void jumpToCtrlPage() {
        Utils.writeLog("BLE_jumpToCtrlPage");
        Utils.writeLog("Page_willAppear: Ctrl");
        isAppActive = false;
        returnedToCtrl = true;
        autoReconnect = false;
        Intent nextIntent = new Intent(ConnectActivity.this, MainActivity.class);
        nextIntent.putExtra(getString(R.string.name), deviceName);
        startActivity(nextIntent);
    }

    /**
     * Synchronized, and called both on the main thread and from the search timer thread. Starting
     * resets scan state and the selection, clears the scan list, starts the scan and, if none
     * exists, a one-second search timer; stopping cancels that timer and stops the scanner.
     * Exceptions on either path are only logged, for example when the adapter hands out no scanner
     * because Bluetooth is off.
     */
    public synchronized void setScanning(boolean enable) {
        if (enable) {
            try {
                scanStopped = false;
                devicesFound = false;
                searchTicks = 0;
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                selectedDevice = null;
                // Code 7 disables connect because the selection was just cleared.
                sendUiMessage(7);
                //ClearscannedPeripherals
                scannedDevices.clear();
                scanListView.setAdapter(null);
                //PrintregisteredPeripheralState
                historyListView.setAdapter(new DeviceListAdapter(historyDevices, ConnectActivity.this));
                //BLEStartScan
                scanner.startScan(scanCallback);
                // Code 1 is posted after startScan, so the searching state shows only if startScan
                // did not throw.
                sendUiMessage(1);
                if (searchTimer == null) {
                    searchTimer = new Timer();
                    Utils.writeLog("Timer_initSearchingTimer");
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            searchTicks++;
                            // Trace: with nothing found the check passes on the eleventh tick,
                            // about ten seconds after the start; once a device appears the ticks
                            // restart at 0, and the check passes on the fourth tick after the last
                            // new device.
                            if (devicesFound ? (searchTicks > 3) : (searchTicks > 10)) {
                                if (!devicesFound) {
                                    // With nothing found and the adapter off, code 11 is posted
                                    // instead of stopping the scan, and the handler cancels this
                                    // timer.
                                    if (!bluetoothAdapter.isEnabled()) {
                                        Utils.writeLog("BLE_bluetoothPoweredOff");
                                        sendUiMessage(11);
                                        return;
                                    }
                                    Utils.writeLog("BLE_bluetoothPoweredOn");
                                }
                                // Called from the timer thread; it cancels this same timer.
                                setScanning(false);
                            }
                        }
                    }, 0, 1000);
                }
                Utils.writeLog("BLE_scanPeripheral");
            } catch (Exception e) {
                Utils.writeLog("Exception_ConnectActivity_startScan: " + e.toString());
            }
        } else {
            try {
                scanStopped = true;
                cancelSearchTimer();
                sendUiMessage(2);
                Utils.writeLog("BLE_stopScan");
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Utils.writeLog("Exception_ConnectActivity_stopScan: " + e.toString());
            }
        }
        // Asks the framework to rebuild the options menu after the scan state changed.
        invalidateOptionsMenu();
    }

    /**
     * Filter for adapter on and off broadcasts, consumed by bluetoothStateReceiver.
     */
    public IntentFilter createStateFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws on a broadcast without an action.
            switch (Objects.requireNonNull(intent.getAction())) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as 0, which matches neither branch.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        try {
                            // With another page in front, the device is marked for reconnection
                            // once power returns; the dialog here shows only if a scan was
                            // running.
                            if (!autoReconnect) {
                                connectPending = true;
                                if (!scanStopped) {
                                    setScanning(false);
                                    showBluetoothOffDialog();
                                }
                            }
                            if (!scanStopped) {
                                setScanning(false);
                            }
                            //取消滞后结果
                            cancelScanStartTimer();
                        } catch (Exception e) {
                            Utils.writeLog("Exception_ConnectActivity_BluetoothAdapter.STATE_OFF: " + e.toString());
                        }
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        try {
                            // With connectPending set, a scan starts so the scan callback can
                            // reconnect to deviceAddress; otherwise a running scan is stopped.
                            if (connectPending) {
                                setScanning(true);
                            } else if (!scanStopped) {
                                setScanning(false);
                            }
                            // Bluetooth-off dialogs from this page, MainActivity and the
                            // fixed-mode page are dismissed now that power is back.
                            if (dialog != null) {
                                dialog.dismiss();
                                Utils.writeLog("Alert_dismiss");
                            }
                            if (MainActivity.alertDialog != null) {
                                MainActivity.alertDialog.dismiss();
                                Utils.writeLog("Alert_dismiss");
                            }
                            if (FixedModeOperationActivity.bluetoothAlertDialog != null) {
                                FixedModeOperationActivity.bluetoothAlertDialog.dismiss();
                                Utils.writeLog("Alert_dismiss");
                            }
                            // While this page is in front, a timer polls every second until the
                            // adapter hands out a scanner, then starts a scan with scanEnabled
                            // false so scanCallback ignores its results, and cancels itself. The
                            // search button stops that scan before its own start or stop.
                            if (autoReconnect) {
                                if (scanStartTimer == null) {
                                    scanStartTimer = new Timer();
                                    scanStartTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            scanner = bluetoothAdapter.getBluetoothLeScanner();
                                            if (scanner != null) {
                                                scanStopped = false;
                                                scanEnabled = false;
                                                scanner.startScan(scanCallback);
                                                cancelScanStartTimer();
                                            }
                                        }
                                    }, 0, 1000);
                                }
                            }
                        } catch (Exception e) {
                            Utils.writeLog("Exception_ConnectActivity_BluetoothAdapter.STATE_ON: " + e.toString());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The dialog cannot be dismissed by back or outside taps; the positive button exits the app
     * through Utils.exitApp, and the negative button calls BluetoothAdapter.enable, whose STATE_ON
     * broadcast then dismisses the stored dialog.
     */
    public void showBluetoothOffDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(getString(R.string.dialog_title));
        dialogBuilder.setMessage(getString(R.string.dialog_message));
        dialogBuilder.setPositiveButton(getString(R.string.app_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.writeLog("Click_Alert_appTerminate");
                Utils.writeLog("Alert_dismiss");
                Utils.exitApp(BleApplication.getContext());
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.authorization), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.writeLog("Click_Alert_openBluetooth");
                Utils.writeLog("Alert_dismiss");
                bluetoothAdapter.enable();
            }
        });
        // dialog keeps the shown dialog for bluetoothStateReceiver to dismiss; a failure to show
        // is only logged.
        try {
            dialog = dialogBuilder.show();
            dialog.show();
        } catch (Exception e) {
            Utils.writeLog("Exception_ConnectActivity_dialog: " + e.toString());
        }
        Utils.writeLog("Alert_show: BLEStateOFF");
    }

    /**
     * Lets other pages ask for a reconnection through the connect action broadcast; without a
     * selected device it only shows a toast.
     */
    BroadcastReceiver connectActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (selectedDevice != null) {
                startReconnectLoop();
            } else {
                Toast.makeText(BleApplication.getContext(), getString(R.string.no_device_connected), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Wires the views, registers both receivers, loads the history, then either starts a scan or
     * shows the Bluetooth-off dialog, checks the developer option and attaches the click
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        instance = this;
        progressBar = findViewById(R.id.progressBar);
        tvProgressBar = findViewById(R.id.tv_progressBar);
        scanListView = findViewById(R.id.lv_detection_device);
        searchButton = findViewById(R.id.btn_search);
        connectButton = findViewById(R.id.btn_connect);
        historyListView = findViewById(R.id.lv_registered_device);
        settingButton = findViewById(R.id.btn_setting);
        helpButton = findViewById(R.id.btn_help);
        TextView versionText = findViewById(R.id.version);
        statusText = findViewById(R.id.tv_pg);
        versionText.setText(StartActivity.appVersion);
        registerReceiver(bluetoothStateReceiver, createStateFilter());
        IntentFilter connectFilter = new IntentFilter(getString(R.string.connect_action));
        registerReceiver(connectActionReceiver, connectFilter);
        // Connect stays disabled until a device row is tapped, which posts code 3.
        connectButton.setEnabled(false);
        Utils.writeLog("State_enableOfConnectButton: false");
        historyDevices = new ArrayList<>();
        scannedDevices = new ArrayList<>();
        historyDevices.clear();
        scannedDevices.clear();
        preferences = getSharedPreferences(getString(R.string.deviceList), MODE_PRIVATE);
        // The history is read from the preferences key and rebuilt through HISTORY_GSON; when
        // parsing yields null, the empty list created above is kept.
        ArrayList<Device> tempDevices = HISTORY_GSON.fromJson(preferences.getString(getString(R.string.device), ""), new TypeToken<List<Device>>() {
        }.getType());
        if (tempDevices != null) {
            historyDevices = tempDevices;
            historyListView.setAdapter(new DeviceListAdapter(historyDevices, ConnectActivity.this));
        }
        // Assigned here, before setScanning and the listeners read it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothPoweredOn = false;
        Utils.writeLog("BLE_initBLEManager");
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothOffDialog();
        } else {
            setScanning(true);
            bluetoothPoweredOn = true;
        }
        Utils.writeLog(bluetoothPoweredOn ? "BLE_bluetoothPoweredOn" : "BLE_bluetoothPoweredOff");
        boolean developmentMode = false;
        // The value 1 means the system finishes each activity as soon as it leaves the screen; the
        // dialog sends the user to developer settings to change it.
        if (Settings.System.getInt(this.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            developmentMode = true;
        }
        if (developmentMode) {
            buildDevelopmentDialog(getString(R.string.action_message)).show();
        }

        // Opening help sets returnedFromHelp, so the next onRestart does not scan, and clears
        // autoReconnect as jumpToCtrlPage does.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.writeLog("Click_TopStatus_jumpToHelp");
                returnedFromHelp = true;
                isAppActive = false;
                autoReconnect = false;
                Utils.startHelpActivity("", "", "", 0, 0);
            }
        });

        // Opens the system Bluetooth settings in a new task; a missing settings screen is only
        // logged.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.writeLog("Click_Top_jumpToSetting");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Utils.writeLog("Exception_ConnectActivity_BluetoothSetting: " + e.toString());
                }
            }
        });

        // Toggles scanning. It first cancels the post-power-on scanner poll and stops that poll's
        // ignored scan, restoring scanEnabled and scanStopped, so the toggle below starts a fresh
        // scan whose results are used.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScanStartTimer();
                if (!scanEnabled) {
                    if (scanner != null) {
                        scanner.stopScan(scanCallback);
                        scanEnabled = true;
                        scanStopped = true;
                    }
                }
                String printMessage = "";
                if (scanStopped) {
                    if (!bluetoothAdapter.isEnabled()) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                    } else {
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                        setScanning(true);
                    }
                    printMessage = "Click_startSearch";
                } else {
                    setScanning(false);
                    printMessage = "Click_stopSearch";
                }
                Utils.writeLog(printMessage);
            }
        });

        // Starts the retry loop only with a device selected and the adapter on; code 8 is posted
        // here because the loop itself posts it only from its second attempt.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.writeLog("Click_startConnectionLoop");
                if (selectedDevice != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        showBluetoothOffDialog();
                    } else {
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                        startReconnectLoop();
                        sendUiMessage(8);
                    }
                } else {
                    Toast.makeText(BleApplication.getContext(), getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Row positions index historyDevices directly; type 1 marks the history list.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectDevice(position, 1, historyDevices);
                    Utils.writeLog("Click_PeripheralList_selectHistoryPeripheralNamed: " + deviceName);
                } catch (Exception e) {
                    Utils.writeLog("Exception_ConnectActivity_registeredDvListView.setOnItemClickListener: " + e.toString());
                }
            }
        });

        // Type 0 marks the scan list, so selectDevice takes its else branch.
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectDevice(position, 0, scannedDevices);
                    Utils.writeLog("Click_PeripheralList_selectSearchedPeripheralNamed: " + selectedDevice.getName());
                } catch (Exception e) {
                    Utils.writeLog("Exception_ConnectActivity_detectDvListView.setOnItemClickListener: " + e.toString());
                }
            }
        });
    }

    /**
     * Unregisters both receivers, requests a disconnect and stops scanning, then cancels every
     * timer so none fires into the destroyed page. The static client is closed later by the
     * STATE_DISCONNECTED branch of gattCallback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Utils.writeLog("Page_willDisappear: PeripheralList");
            unregisterReceiver(bluetoothStateReceiver);
            unregisterReceiver(connectActionReceiver);
            disconnectGatt();
            if (!scanStopped) {
                setScanning(false);
            }
            cancelSearchTimer();
            cancelReconnectTimer();
            cancelScanStartTimer();
            Utils.writeLog("BLE_startToDisconnect");
        } catch (Exception e) {
            Utils.writeLog("Exception_ConnectActivity_onDestroy: " + e.toString());
        }
    }


    /**
     * Back exits the app through Utils.exitApp, and the event is still passed on to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                Utils.writeLog("Click_PeripheralList_back");
                Utils.exitApp(BleApplication.getContext());
            } catch (Exception e) {
                Utils.writeLog("Exception_ConnectActivity_onKeyDown: " + e.toString());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any running scan stops whenever the page leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (!scanStopped) {
                setScanning(false);
            }
            if (isAppActive) {
                Utils.writeLog("APP_applicationDidEnterBackground");
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_ConnectActivity_onPause: " + e.toString());
        }
    }

    /**
     * Runs when the page comes back from MainActivity, help or another stop. autoReconnect turns
     * true again, a return from MainActivity resets the selection and the scan list, and then it
     * scans unless Bluetooth is off, in which case it shows the dialog, or the return is from
     * help.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            autoReconnect = true;
            if (returnedToCtrl) {
                sendUiMessage(7);
                selectedDevice = null;
                historyListView.setAdapter(new DeviceListAdapter(historyDevices, this));
                //ClearscannedPeripherals
                scannedDevices.clear();
                scanListView.setAdapter(null);
            }
            String printMessage = "";
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothOffDialog();
                printMessage = "BLE_bluetoothPoweredOff";
                Utils.writeLog(printMessage);
            } else if ((bluetoothAdapter.isEnabled() && !returnedFromHelp)) {
                setScanning(true);
                printMessage = "BLE_bluetoothPoweredOn";
                Utils.writeLog(printMessage);
            }
            // Only the return from help itself skips the scan.
            returnedFromHelp = false;
            if (isAppActive) {
                Utils.writeLog("APP_applicationDidBecomeActive");
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_ConnectActivity_onRestart: " + e.toString());
        }
    }
}
