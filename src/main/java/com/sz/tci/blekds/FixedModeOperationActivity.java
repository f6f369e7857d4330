/*
 * Drives a connected Bluetooth LE device from a fixed-mode control page: eight direction buttons,
 * a receiver button and a return button turn presses into command frames sent through
 * ConnectActivity.sendCommandCode. Device bytes arrive by broadcast. responseReceiver passes
 * answers (first byte 0x32) to handleResponse and notices (0x33) to handleNotice, which redraw the
 * battery, mode and alert icons and the error line. Timer tasks do not touch views; they post
 * numbered messages to uiHandler, which handles them on the main thread. The full-speed repeat
 * loop and the stop retry loop coordinate through hasResponse, which 0x36 and 0x37 answers set.
 */
package com.sz.tci.blekds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * instance lets the static buildMessageDialog use and finish this page. instance and
 * receiverButton are set in onCreate, so both are null before it runs.
 */
public class FixedModeOperationActivity extends AppCompatActivity {

    /**
     * Cleared in onPause and set again in onRestart. It starts true, so it reads true during the
     * first onCreate.
     */
    public static boolean isActivityVisible = true;
    /**
     * Set false when the user confirms the dialog from buildMessageDialog; onPause and onRestart
     * write their lifecycle log lines only while it is true.
     */
    static boolean isAppActive = true;
    @SuppressLint("StaticFieldLeak")
    static FixedModeOperationActivity instance;
    @SuppressLint("StaticFieldLeak")
    static ImageButton receiverButton;
    /**
     * Keeps the dialog returned by the last showBluetoothOffDialog call; each call replaces it.
     */
    static AlertDialog bluetoothAlertDialog;

    /**
     * Each timer is created on demand and set back to null when cancelled, because a cancelled
     * Timer rejects new tasks. monitorTimer and progressTimer guard one receiver or return
     * command, and handler message 1 or 3 ends both together. repeatTimer resends a full-speed
     * frame every second, and stopTimer retries the stop frame.
     */
    private Timer monitorTimer, progressTimer, repeatTimer, stopTimer;

    private Button helpButton, settingButton;
    private ImageView operationIcon, actionModeIcon, batteryIcon, errorIcon;
    private ImageButton leftSingleButton, rightSingleButton, leftFullButton, rightFullButton,
            upperSingleButton, lowerSingleButton, upperFullButton, lowerFullButton, returnButton;
    private TextView deviceNameText, errorText;
    private ConstraintLayout progressLayout;

    /**
     * Broadcast instead of a command whenever a button is used while ConnectActivity.connected is
     * false; the log names this a reconnect attempt.
     */
    private Intent connectIntent;
    /**
     * The frame that startRepeatSend, stopRepeatSend and their timer tasks send on each tick; the
     * full-speed touch handlers set it right before calling them.
     */
    private byte[] commandFrame = null;
    /**
     * Eight '0'/'1' characters of the last status detail byte, highest bit first; index 5 is the
     * bit of value 4 and drives the receiver button. Because it starts as all zeros, the first
     * receiver press treats the receiver as off.
     */
    private String lastStatusCode = "00000000";
    /**
     * First part of the error line. It is set from the error extra in onCreate or from
     * CommandState on an alert notice, and cleared on disconnect or power-off.
     */
    private String alertText = "";
    /**
     * Second part of the error line, filled by setErrorDetail and emptied at the start of every
     * answer.
     */
    private String errorMessage = "";
    /**
     * Icon resource ids passed to the help page. 0 means no icon, the same value
     * setBackgroundResource(0) uses to clear an icon.
     */
    private int batteryIconId = 0;
    private int actionModeIconId = 0;
    /**
     * True only after the return button sent its command, and the receiver button clears it.
     * handleResponse leaves the page on a status or 0x35 answer only while it is true.
     */
    private boolean returnRequested = false;
    /**
     * The single-step buttons set it to 4–7 on every touch event, even without a link.
     * sendSingleCommand and the delayed icon reset read it, using the same numbers as
     * setActiveDirectionIcon.
     */
    private int directionIndex = 0;

    /**
     * Message codes: 1 (answer arrived) and 3 (timeout, plus a toast) end a receiver or return
     * wait by stopping both timers, hiding the overlay and re-enabling the two buttons. 2 disables
     * those buttons, 8 shows the overlay, 4–7 restore all direction icons and 9 shows a
     * format-error toast. The handler is created while the activity is built on the main thread,
     * so it handles messages there and timer tasks use it to reach views.
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 3:
                    if (msg.what == 3) {
                        Toast.makeText(BleApplication.getContext(), getString(R.string.no_response), Toast.LENGTH_SHORT).show();
                    }
                    invalidateMonitorTimer();
                    invalidateProgressTimer();
                    progressLayout.setVisibility(View.INVISIBLE);
                    setButtonsEnabled(true);
                    break;
                case 2:
                    setButtonsEnabled(false);
                    break;
                case 8:
                    progressLayout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    resetDirectionIcons(true);
                    break;
                case 9:
                    Toast.makeText(BleApplication.getContext(), R.string.instruction_format_error, Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Written on the main thread by 0x36 and 0x37 answers, and read and cleared on the repeat and
     * stop timer threads. false means the last frame sent has no answer yet.
     */
    private boolean hasResponse = false;
    /**
     * Counts stop-timer ticks; stopRepeatSend resets it before scheduling.
     */
    private int stopRetryCount;
    /**
     * An answer is byte 0x32 followed by command code, result code and detail; a notice is 0x33
     * followed by notice code and value. Other first bytes are ignored. A missing bundle or too
     * few bytes raises an exception that the catch only logs.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                byte[] data = Objects.requireNonNull(extras).getByteArray(getString(R.string.return_byte));
                if (data != null && data.length > 0 && data[0] == 0x32) {
                    // Every answer posts message 1 first, whatever command it belongs to, so it
                    // also ends a pending receiver or return wait before handleResponse reads it.
                    uiHandler.sendMessage(getMessage(1));
                    Utils.writeLog("Command_didReceiveResponseInTenSeconds");
                    handleResponse(data[1], data[2], data[3]);
                } else if (data != null && data.length > 0 && data[0] == 0x33) {
                    MainActivity.noticeCounter = 0;
                    handleNotice(data[1], data[2]);
                }
            } catch (Exception e) {
                Utils.writeLog("Exception_FixedModeOperationActivity_broadcastReceiver: " + e.toString());
            }
        }
    };

    /**
     * Only the top-status display and the receiver icon change here; timers, the repeat loops and
     * the buttons' enabled state are left as they are.
     */
    BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A disconnect wipes the cached icons and texts. With both texts empty,
                // refreshErrorText hides the error line, and setBackgroundResource(0) removes each
                // icon.
                batteryIconId = 0;
                actionModeIconId = 0;
                batteryIcon.setBackgroundResource(0);
                actionModeIcon.setBackgroundResource(0);
                errorIcon.setBackgroundResource(0);
                alertText = "";
                errorMessage = "";
                refreshErrorText();
                receiverButton.setImageResource(R.mipmap.off_receiver_icon);
            } catch (Exception e) {
                Utils.writeLog("Exception_FixedModeOperationActivity_receiver: " + e.toString());
            }
        }
    };

    /**
     * Stops MainActivity's status timer and, if present, its notice timer, then builds a dialog
     * that cannot be cancelled and returns the builder for the caller to show. Pressing OK marks
     * the app inactive, finishes ConnectActivity, MainActivity and this page through their static
     * instances, and starts ConnectActivity again. instance must be set before the call because it
     * is the dialog's context.
     */
    public static AlertDialog.Builder buildMessageDialog(String message) {
        MainActivity.cancelStatusTimer();
        if (MainActivity.noticeTimer != null) {
            MainActivity.noticeCounter = 0;
            MainActivity.noticeTimer.cancel();
            MainActivity.noticeTimer = null;
            Utils.writeLog("Timer_invalidateNoticeTimer");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(instance).setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                dialog.dismiss();
                isAppActive = false;
                Utils.writeLog("Click_OKButtonBackToPeripheralsListPage");
                ConnectActivity.instance.finish();
                MainActivity.instance.finish();
                FixedModeOperationActivity.instance.finish();
                // The new ConnectActivity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK because it is not an activity.
                Intent intent = new Intent(instance, ConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BleApplication.getContext().startActivity(intent);
            }
        });
        return builder;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_mode_operation);
        instance = this;
        progressLayout = findViewById(R.id.progressBar);
        deviceNameText = findViewById(R.id.tv_device_name);
        errorText = findViewById(R.id.tv_error);
        helpButton = findViewById(R.id.btn_help);
        settingButton = findViewById(R.id.btn_setting);
        errorIcon = findViewById(R.id.iv_error);
        actionModeIcon = findViewById(R.id.iv_action_mode);
        batteryIcon = findViewById(R.id.iv_battery);
        upperFullButton = findViewById(R.id.btn_upper_full);
        upperSingleButton = findViewById(R.id.btn_upper_single);
        leftFullButton = findViewById(R.id.btn_left_full);
        leftSingleButton = findViewById(R.id.btn_left_single);
        rightFullButton = findViewById(R.id.btn_right_full);
        rightSingleButton = findViewById(R.id.btn_right_single);
        lowerSingleButton = findViewById(R.id.btn_lower_single);
        lowerFullButton = findViewById(R.id.btn_lower_full);
        receiverButton = findViewById(R.id.btn_receiver);
        returnButton = findViewById(R.id.btn_return);
        operationIcon = findViewById(R.id.iv_operation);
        TextView version = findViewById(R.id.version);
        version.setText(StartActivity.appVersion);
        deviceNameText.setText(getIntent().getStringExtra(getString(R.string.name)));
        // Any error extra other than the empty string becomes alertText and is shown with the
        // warning icon.
        if (!"".equals(getIntent().getStringExtra(getString(R.string.error)))) {
            alertText = getIntent().getStringExtra(getString(R.string.error));
            errorText.setText(alertText);
            errorIcon.setBackgroundResource(R.mipmap.warning_icon);
            errorText.setVisibility(View.VISIBLE);
        }
        connectIntent = new Intent(getString(R.string.connect_action));
        // The extra holds a char: '1' shows the on icon and '0' the off icon. The default '2',
        // used when the extra is absent, leaves the layout's icon untouched.
        if (getIntent().getCharExtra(getString(R.string.receiverBtn), '2') == '1') {
            receiverButton.setImageResource(R.mipmap.on_receiver_icon);
        } else if (getIntent().getCharExtra(getString(R.string.receiverBtn), '2') == '0') {
            receiverButton.setImageResource(R.mipmap.off_receiver_icon);
        }

        // Register the broadcasts of receiving commands and disconnection actions
        IntentFilter responseFilter = new IntentFilter(getString(R.string.action));
        registerReceiver(responseReceiver, responseFilter);
        IntentFilter disconnectFilter = new IntentFilter(getString(R.string.disconnect_action));
        registerReceiver(disconnectReceiver, disconnectFilter);

        // Must equal the literal compared in handleResponse before leaving the page on a
        // status answer; onRestart sets it again.
        MainActivity.currentPage = "fixedModeOperationActivity";

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.writeLog("Click_TopStatus_jumpToHelp");
                // Passes the current device name, error line, alert text and icon ids so the help
                // page can show the same top status.
                Utils.startHelpActivity(deviceNameText.getText().toString(), errorText.getText().toString(), alertText, batteryIconId, actionModeIconId);
                Utils.writeLog("BLE_bluetoothPoweredOn");
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.writeLog("Click_Top_jumpToSetting");
                Intent settingsIntent = new Intent();
                // Opens the system Bluetooth settings; the catch covers a device with no activity
                // for that action.
                settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(settingsIntent);
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_BluetoothSetting: " + ex.toString());
                }

            }
        });

        // Full-speed buttons run a press-and-hold cycle. ACTION_DOWN sets the direction frame,
        // starts the one-second resend loop and highlights the icon. ACTION_UP or ACTION_CANCEL
        // sets the axis stop frame and calls stopRepeatSend, which also restores every icon.
        // Returning false lets the ImageButton's own touch handling consume the gesture, which
        // keeps the later UP and CANCEL events reaching this listener.
        upperFullButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    // With Bluetooth off, only ACTION_DOWN opens the dialog, so one gesture gives
                    // one dialog; the later events of that gesture fail the enabled check below
                    // and do nothing.
                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                        if (ConnectActivity.connected) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Utils.writeLog("Click_didSelectedItem: Upper direction(Full speed)");
                                    // Upper full speed uses frame 19 and highlight index 0.
                                    commandFrame = Constants.commandFrame19;
                                    startRepeatSend();
                                        setActiveDirectionIcon(0);
                                    break;
                                case MotionEvent.ACTION_UP:
                                // A gesture taken away, e.g. by a dialog, ends like a release.
                                case MotionEvent.ACTION_CANCEL:
                                    Utils.writeLog("Click_endLongPress: UpOrDown Up");
                                    // Upper and lower share stop frame 21, and left and right
                                    // share frame 16, so the stop frame depends only on the axis.
                                    commandFrame = Constants.commandFrame21;
                                    stopRepeatSend();
                                    break;
                                default:
                                    break;
                            }

                        } else {
                            // Without a link, every event of the gesture, moves and release
                            // included, sends the reconnect broadcast, and no frame is sent.
                            sendBroadcast(connectIntent);
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                        return false;

                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_upperFullSpeedBtn: " + ex.toString());
                }
                return false;
            }
        });

        leftFullButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                        if (ConnectActivity.connected) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Utils.writeLog("Click_didSelectedItem: Left direction(Full speed)");
                                    // Left full speed uses frame 14 and highlight index 1.
                                    commandFrame = Constants.commandFrame14;
                                    startRepeatSend();
                                        setActiveDirectionIcon(1);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Utils.writeLog("Click_endLongPress: LeftOrRight Left");
                                    commandFrame = Constants.commandFrame16;
                                    stopRepeatSend();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_leftFullSpeedBtn: " + ex.toString());
                }
                return false;
            }
        });

        rightFullButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                        if (ConnectActivity.connected) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Utils.writeLog("Click_didSelectedItem: Right direction(Full speed)");
                                    // Right full speed uses frame 18 and highlight index 2.
                                    commandFrame = Constants.commandFrame18;
                                    startRepeatSend();
                                        setActiveDirectionIcon(2);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Utils.writeLog("Click_endLongPress: LeftOrRight Right");
                                    commandFrame = Constants.commandFrame16;
                                    stopRepeatSend();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_rightFullSpeedBtn: " + ex.toString());
                }
                return false;
            }
        });

        lowerFullButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                        if (ConnectActivity.connected) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Utils.writeLog("Click_didSelectedItem: Lower direction(Full speed)");
                                    // Lower full speed uses frame 23 and highlight index 3.
                                    commandFrame = Constants.commandFrame23;
                                    startRepeatSend();
                                        setActiveDirectionIcon(3);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Utils.writeLog("Click_endLongPress: UpOrDown Down");
                                    commandFrame = Constants.commandFrame21;
                                    stopRepeatSend();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_lowerFullSpeedBtn: " + ex.toString());
                }
                return false;
            }
        });

        // Single-step buttons send one frame on ACTION_DOWN and ignore the rest of the gesture.
        // sendSingleCommand picks the frame from directionIndex 4 and the icon is highlighted. 500
        // ms later a one-shot timer posts directionIndex as a message so the handler restores all
        // icons on the main thread. The release sends no stop frame, unlike the full-speed
        // buttons.
        upperSingleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                    Utils.writeLog("Click_didSelectedItem: Upper direction(Single)");
                    // Set on every event of the gesture and before the link check;
                    // sendSingleCommand below depends on it being 4.
                    directionIndex = 4;
                    if (ConnectActivity.connected) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                    sendSingleCommand();
                                    setActiveDirectionIcon(directionIndex);
                                resetDirectionIcons(false);
                                // Clear the highlighted icons shortly after the single step
                                Timer timer = new Timer();
                                TimerTask resetIconsTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // directionIndex is read when the task runs, not when it
                                        // was scheduled; any value from 4 to 7 leads the handler
                                        // to the same full icon reset.
                                        if (directionIndex > 3) {
                                            uiHandler.sendMessage(getMessage(directionIndex));
                                        }
                                        // Cancelling its own Timer after the single run ends that
                                        // Timer's background thread.
                                        timer.cancel();
                                    }
                                };
                                timer.schedule(resetIconsTask, 500);
                                break;
                            default:
                                break;
                        }
                    } else {
                        sendBroadcast(connectIntent);
                        Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                    }
                    Utils.writeLog("BLE_bluetoothPoweredOn");
                }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_upperSingleBtn: " + ex.toString());
                }
                return false;
            }
        });

        leftSingleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                        Utils.writeLog("Click_didSelectedItem: Left direction(Single)");
                        // Left single step uses index 5, which sendSingleCommand maps to frame 15.
                        directionIndex = 5;
                        if (ConnectActivity.connected) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    sendSingleCommand();
                                    setActiveDirectionIcon(directionIndex);
                                    resetDirectionIcons(false);
                                    Timer timer = new Timer();
                                    TimerTask resetIconsTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (directionIndex > 3) {
                                                uiHandler.sendMessage(getMessage(directionIndex));
                                            }
                                            timer.cancel();
                                        }
                                    };
                                    timer.schedule(resetIconsTask, 500);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_leftSingleBtn: " + ex.toString());
                }
                return false;
            }
        });

        rightSingleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {
                    Utils.writeLog("Click_didSelectedItem: Right direction(Single)");
                        // Right single step uses index 6, mapped to frame 17.
                        directionIndex = 6;
                    if (ConnectActivity.connected) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                sendSingleCommand();
                                    setActiveDirectionIcon(directionIndex);
                                resetDirectionIcons(false);
                                Timer timer = new Timer();
                                TimerTask resetIconsTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (directionIndex > 3) {
                                            uiHandler.sendMessage(getMessage(directionIndex));
                                        }
                                        timer.cancel();
                                    }
                                };
                                timer.schedule(resetIconsTask, 500);
                                break;
                            default:
                                break;
                        }
                    } else {
                        sendBroadcast(connectIntent);
                        Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                    }
                    Utils.writeLog("BLE_bluetoothPoweredOn");
                }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_rightSingleBtn: " + ex.toString());
                }
                return false;
            }
        });

        lowerSingleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (!ConnectActivity.bluetoothAdapter.isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothOffDialog();
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return false;
                    }
                    if (ConnectActivity.bluetoothAdapter.isEnabled()) {

                    Utils.writeLog("Click_didSelectedItem: Lower direction(Single)");
                        // Lower single step uses index 7, mapped to frame 22.
                        directionIndex = 7;
                    if (ConnectActivity.connected) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                sendSingleCommand();
                                    setActiveDirectionIcon(directionIndex);
                                resetDirectionIcons(false);
                                Timer timer = new Timer();
                                TimerTask resetIconsTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (directionIndex > 3) {
                                            uiHandler.sendMessage(getMessage(directionIndex));
                                        }
                                        timer.cancel();
                                    }
                                };
                                timer.schedule(resetIconsTask, 500);
                                break;
                            default:
                                break;
                        }
                    } else {
                        sendBroadcast(connectIntent);
                        Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                    }
                    Utils.writeLog("BLE_bluetoothPoweredOn");
                }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_lowerSingleBtn: " + ex.toString());
                }
                return false;
            }
        });

        // Sends one receiver command and waits. The buttons are disabled, a monitor timeout is
        // armed and the progress overlay is scheduled; an answer's message 1 or the timeout's
        // message 3 ends the wait.
        receiverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before anything is sent. For example, a last status byte of 0x34 gives
                // "00110100", whose index 5 is '1', so receiverOff is false and frame 24 is sent;
                // with the initial "00000000" frame 25 is sent.
                boolean receiverOff = lastStatusCode.charAt(5) == '0';
                try {
                    // Buttons are disabled before sending and re-enabled by message 1 or 3. With
                    // Bluetooth off or no link, message 1 re-enables them at once.
                    uiHandler.sendMessage(getMessage(2));
                    if (!ConnectActivity.bluetoothAdapter.isEnabled()) {
                        showBluetoothOffDialog();
                        uiHandler.sendMessage(getMessage(1));
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                    } else {
                        if (ConnectActivity.connected) {
                            Utils.writeLog("Timer_AlreadyAddMonitorOn: " + receiverButton.getId());
                            // Clearing returnRequested keeps the status answer to this command
                            // from leaving the page.
                            returnRequested = false;
                            byte[] frame = receiverOff ? Constants.commandFrame25 : Constants.commandFrame24;
                            if (Utils.verifyCommand(frame)) {
                                ConnectActivity.sendCommandCode(frame);
                                if (monitorTimer == null) {
                                    monitorTimer = new Timer();
                                }
                                Utils.writeLog("Timer_initMonitorTimer");
                                // The first timeout comes after 5 s, then every 10 s. The first
                                // one posts message 3, whose handling cancels this timer, so
                                // normally one toast ends the wait.
                                monitorTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Utils.writeLog("Monitor_Timeout: " + receiverButton.getId());
                                        uiHandler.sendMessage(getMessage(3));
                                    }
                                }, 5000, 10000);

                                TimerTask progressTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        uiHandler.sendMessage(getMessage(8));
                                    }
                                };

                                if (progressTimer == null) {
                                    progressTimer = new Timer();
                                }
                                // The overlay shows only if no answer came within 2 s; message 1
                                // or 3 cancels this timer and hides the overlay either way.
                                progressTimer.schedule(progressTimerTask, 2000);
                                Utils.writeLog("Click_mainBtnClick:" + receiverButton.getId());
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            uiHandler.sendMessage(getMessage(1));
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_mainBtnClick: " + ex.toString());
                }
            }

        });

        // With fixed mode already off, the page is left at once without a command. Otherwise the
        // button sends frame 12 with returnRequested set. The page is then left when
        // handleResponse sees a 0x35 answer with result 0x30, or an accepted status answer whose
        // lowest bit is 0.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!MainActivity.fixedModeOn) {
                        onBackPressed();
                        return;
                    }
                    uiHandler.sendMessage(getMessage(2));
                    if (!ConnectActivity.bluetoothAdapter.isEnabled()) {
                        showBluetoothOffDialog();
                        uiHandler.sendMessage(getMessage(1));
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                    } else {
                        if (ConnectActivity.connected) {
                            Utils.writeLog("Timer_AlreadyAddMonitorOn: " + returnButton.getId());
                            returnRequested = true;
                            byte[] frame = Constants.commandFrame12;
                            if (Utils.verifyCommand(frame)) {
                                ConnectActivity.sendCommandCode(frame);
                                if (monitorTimer == null) {
                                    monitorTimer = new Timer();
                                }
                                Utils.writeLog("Timer_initMonitorTimer");
                                // Same timeout and overlay scheme as the receiver button: the
                                // first timeout comes at 5 s, and the overlay appears after 2 s
                                // without an answer.
                                monitorTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Utils.writeLog("Monitor_Timeout: " + returnButton.getId());
                                        uiHandler.sendMessage(getMessage(3));
                                    }
                                }, 5000, 10000);

                                TimerTask progressTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        uiHandler.sendMessage(getMessage(8));
                                    }
                                };

                                if (progressTimer == null) {
                                    progressTimer = new Timer();
                                }
                                progressTimer.schedule(progressTimerTask, 2000);
                                Utils.writeLog("Click_mainBtnClick:" + returnButton.getId());
                            }
                        } else {
                            sendBroadcast(connectIntent);
                            uiHandler.sendMessage(getMessage(1));
                            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        }
                        Utils.writeLog("BLE_bluetoothPoweredOn");
                    }
                } catch (Exception ex) {
                    Utils.writeLog("Exception_FixedModeOperationActivity_mainBtnClick: " + ex.toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Utils.writeLog("Page_willDisappear: Slope");
            // Receivers are unregistered first so no later broadcast reaches views being torn
            // down.
            unregisterReceiver(responseReceiver);
            unregisterReceiver(disconnectReceiver);
            // Drops pending messages so no queued timer message touches views after destroy; the
            // monitor, progress, repeat and stop timers are then cancelled so they post or send no
            // more.
            uiHandler.removeCallbacksAndMessages(null);
            invalidateMonitorTimer();
            invalidateProgressTimer();
            // The fields are copied to locals because timer tasks null repeatTimer and stopTimer
            // on their own threads; each local keeps the reference stable between the null check
            // and cancel.
            Timer repeat = repeatTimer, pendingStop = stopTimer;
            if (repeat != null) repeat.cancel();
            if (pendingStop != null) pendingStop.cancel();
        } catch (Exception ex) {
            Utils.writeLog("Exception_FixedModeOperationActivity_onDestroy: " + ex.toString());
        }
    }

    /**
     * The back key finishes the page directly, without the command the return button sends, and
     * the event is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Utils.writeLog("Click_Slope_back");
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only the visibility flag changes on pause; timers and the repeat loops keep running.
            isActivityVisible = false;
            if (isAppActive) {
                Utils.writeLog("APP_applicationDidEnterBackground");
            }
        } catch (Exception ex) {
            Utils.writeLog("Exception_FixedModeOperationActivity_onPause: " + ex.toString());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Restores the page name that handleResponse compares before leaving on a status
            // answer.
            MainActivity.currentPage = "fixedModeOperationActivity";
            isActivityVisible = true;
            if (isAppActive) {
                Utils.writeLog("APP_applicationDidBecomeActive");
            }
        } catch (Exception ex) {
            Utils.writeLog("Exception_FixedModeOperationActivity_onRestart: " + ex.toString());
        }
    }

    /**
     * Show the alert text followed by the detailed error message
     */
    private void refreshErrorText() {
        // The two parts are joined with no separator: alertText "Low" and errorMessage " E1" show
        // "Low E1".
        errorText.setText(alertText + errorMessage);
        // Hidden only when both parts are empty; otherwise the alert text comes first, then the
        // detail.
        if ("".equals(alertText) && "".equals(errorMessage)) {
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle a notice pushed by the device (battery, mode, alert and power items)
     */
    @SuppressLint("SetTextI18n")
    private void handleNotice(byte commonCode, byte value) {
        // Codes 0x41 (battery), 0x42 (mode icon) and 0x43 (alert) are dropped while
        // MainActivity.powerOn is false. 0x44 is the power notice and is handled in either state.
        // Unknown codes return without logging, and comment holds the log line written at the end.
        String comment;
        switch (commonCode) {
            case 0x41:
                if (!MainActivity.powerOn) {
                    return;
                }
                batteryIconId = Utils.getBatteryIcon(value);
                batteryIcon.setBackgroundResource(batteryIconId);
                // The value is logged as value minus 0x30, so a value of 0x33 is logged as 3.
                comment = "Command_showBatteryIcon: " + (value - 0x30);
                break;
            case 0x42:
                if (!MainActivity.powerOn) {
                    return;
                }
                // Only 0x31 starts flashing, and any other value stops it. This case returns
                // before the final log line, because setIconFlashing logs its own.
                boolean flashing = value == 0x31;
                actionModeIconId = Utils.getCorrectionIcon(value);
                setIconFlashing(actionModeIcon, flashing);
                actionModeIcon.setBackgroundResource(actionModeIconId);
                return;
            case 0x43:
                if (!MainActivity.powerOn) {
                    return;
                }
                // The alert icon changes, and the alert text is refreshed from CommandState while
                // the detailed errorMessage is kept.
                int alertIcon = Utils.getAlertIcon(value);
                alertText = CommandState.getAlertText();
                errorIcon.setBackgroundResource(alertIcon);
                refreshErrorText();
                comment = "Command_TopStatus_errorMsgs: " + errorText.getText();
                break;
            case 0x44:
                switch (value) {
                    case 0x30:
                        // Power off clears all top-status icons and texts, stops the status and
                        // notice timers and shows the receiver as off.
                        batteryIconId = 0;
                        actionModeIconId = 0;
                        batteryIcon.setBackgroundResource(batteryIconId);
                        actionModeIcon.setBackgroundResource(actionModeIconId);
                        errorIcon.setBackgroundResource(0);
                        alertText = "";
                        errorMessage = "";
                        refreshErrorText();
                        MainActivity.cancelStatusTimer();
                        MainActivity.cancelNoticeTimer();
                        receiverButton.setImageResource(R.mipmap.off_receiver_icon);
                        comment = "Command_ReceiveNoticeForPowerItem: turnOFF";
                        break;
                    case 0x31:
                        // Power on changes no view here; it only broadcasts the timer_action
                        // intent.
                        sendBroadcast(new Intent(getString(R.string.timer_action)));
                        comment = "Command_ReceiveNoticeForPowerItem: turnON";
                        break;
                    // Power values other than 0x30 and 0x31 return without logging.
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        Utils.writeLog(comment);
    }

    /**
     * Handle the device's response to a sent command
     *
     * @param commonCode   code of the answered command
     * @param resultCode result code, 0x30 on success and 0x31 on error
     * @param detailCode error detail or status bits
     */
    @SuppressLint("SetTextI18n")
    private void handleResponse(byte commonCode, byte resultCode, byte detailCode) {
        // Called only from responseReceiver, after message 1 is queued. After the error-line steps
        // below, the command code decides the rest: 0x39 carries status bits in detailCode, 0x35
        // can complete a pending return request, 0x36 and 0x37 only set hasResponse, and any other
        // code returns without a log line.
        try {
            String comment = "";
            // Every answer first clears the detailed message, so an earlier error detail
            // disappears unless this answer carries result 0x31 again. Visibility here depends on
            // alertText alone, because errorMessage was just emptied.
            errorMessage = "";
            errorText.setText(alertText + errorMessage);
            if ("".equals(alertText)) {
                errorText.setVisibility(View.INVISIBLE);
            } else {
                errorText.setVisibility(View.VISIBLE);
            }
            Utils.writeLog("Command_TopStatus_errorMsgs: " + errorText.getText());
            // Result 0x31 fills errorMessage from detailCode before the switch, for every
            // answered command code.
            if (resultCode == 0x31) {
                setErrorDetail(detailCode);
            }
            switch (commonCode) {


                case 0x39: {
                    // (detailCode & 0xFF) turns the signed byte into 0–255. Adding 0x100 forces a
                    // ninth leading digit so leading zeros survive, and substring(1) drops that
                    // digit. Example: 0x34 becomes 0x134, "100110100", then "00110100"; a byte of
                    // -1 becomes 0x1FF, then "11111111".
                    lastStatusCode = Integer.toBinaryString((detailCode & 0xFF) + 0x100).substring(1);
                    // Status is accepted only when indexes 2 and 3 (bits of value 32 and 16) are
                    // both '1'. Otherwise it returns without logging, although lastStatusCode has
                    // already been replaced and the next receiver press uses it.
                    if (lastStatusCode.charAt(2) =='1') {
                        if (lastStatusCode.charAt(3) =='1') {
                            if (lastStatusCode.charAt(5) =='1') {
                                receiverButton.setImageResource(R.mipmap.on_receiver_icon);
                            } else if (lastStatusCode.charAt(5) == '0') {
                                receiverButton.setImageResource(R.mipmap.off_receiver_icon);
                            }


                            // Index 7 is the lowest bit and is copied into
                            // MainActivity.fixedModeOn; "00110100" ends in '0', so fixed mode is
                            // recorded as off.
                            if (lastStatusCode.charAt(7)=='1') {
                                MainActivity.fixedModeOn = true;
                            } else if (lastStatusCode.charAt(7)=='0') {
                                MainActivity.fixedModeOn = false;
                                // The page is left only when the status follows the return button
                                // (returnRequested true) and this page is still current. A status
                                // that follows the receiver button only updates fixedModeOn,
                                // because that button clears returnRequested.
                                if ("fixedModeOperationActivity".equals(MainActivity.currentPage) && returnRequested) {
                                    onBackPressed();
                                }
                            }
                            // Logs indexes 5, 6 and 7, the three lowest bits.
                            comment = "Command_receiveSTATUSResponseInSlopePage: [" + lastStatusCode.charAt(5) + "," + lastStatusCode.charAt(6) + "," + lastStatusCode.charAt(7) + "]";
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                }
                case 0x35: {
                    // A 0x35 answer leaves the page only when the result is 0x30 and
                    // returnRequested is set. Any other answer is ignored without a log.
                    if (resultCode == 0x30 && returnRequested) {
                        MainActivity.fixedModeOn = false;
                        onBackPressed();
                        comment = "Command_receiveACKForSlopeItem: backToCtrlPage";
                    } else {
                        return;
                    }
                }
                break;
                // These answers only set hasResponse and return without logging. The resend loop
                // cancels on its next tick, and a pending stop retry cancels too.
                case 0x36:
                case 0x37:
                    hasResponse = true;
                    return;
                default:
                    return;
            }
            Utils.writeLog(comment);
        } catch (Exception ex) {
            Utils.writeLog("Exception_FixedModeOperationActivity_getResponseCommand: " + ex.toString());
        }
    }

    // Show the detailed error message for the given error code
    @SuppressLint("SetTextI18n")
    private void setErrorDetail(byte errorCode) {

        // Replaces only the detail part; alertText stays in front of it.
        errorMessage = Utils.getErrorMessage(errorCode);
        refreshErrorText();
        Utils.writeLog("Command_TopStatus_errorMsgs: " + errorText.getText());

    }

    // Start or stop the flashing animation of the mode/correction icon
    private void setIconFlashing(ImageView buttonIcon, boolean flash) {
        // Flashing fades the icon from fully visible to invisible in 500 ms and back, reversing
        // without end, so one blink lasts 1 s; clearAnimation stops it.
        String comment;
        if (flash) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            buttonIcon.setAnimation(alphaAnimation);
            comment = "Command_startIconFlashAnimation";
        } else {
            buttonIcon.clearAnimation();
            comment = "Command_stopIconFlashAnimation";
        }
        Utils.writeLog(comment);
    }

    /**
     * Alert dialog box display without turning on bluetooth
     */
    public void showBluetoothOffDialog() {
        // The dialog cannot be dismissed by back or an outside touch, so the user must either
        // close the app or let it call BluetoothAdapter.enable(). The touch handlers call this on
        // ACTION_DOWN, and the receiver and return buttons on each click.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getString(R.string.dialog_message));
        builder.setPositiveButton(getString(R.string.app_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.writeLog("Click_Alert_appTerminate");
                Utils.writeLog("Alert_dismiss");
                Utils.exitApp(BleApplication.getContext());
            }
        });

        builder.setNegativeButton(getString(R.string.authorization), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.writeLog("Click_Alert_openBluetooth");
                Utils.writeLog("Alert_dismiss");
                ConnectActivity.bluetoothAdapter.enable();
            }
        });
        try {
            bluetoothAlertDialog = builder.show();
            bluetoothAlertDialog.show();


        } catch (Exception ex) {
            Utils.writeLog("Exception_FixedModeOperationActivity_BluetoothAlertDialog: " + ex.toString());
        }
        Utils.writeLog("Alert_show: BLEStateOFF");
    }

    // Build a handler message carrying the given code
    private Message getMessage(int index) {
        // Uses a fresh Message for each send, because one Message can be in the queue only once.
        Message msg = new Message();
        msg.what = index;
        return msg;
    }

    /**
     * Set the buttons to clickable and not clickable
     * @param clickEnabled Whether the button can be clicked
     */
    private void setButtonsEnabled(boolean clickEnabled) {
        // Only the receiver and return buttons are locked during a wait; the direction buttons
        // stay usable.
        receiverButton.setEnabled(clickEnabled);
        returnButton.setEnabled(clickEnabled);
    }

    /**
     * Cancel the timer that waits for a command response
     */
    private void invalidateMonitorTimer() {
        // Setting the field to null lets the next button press build a new Timer, since a
        // cancelled Timer throws on schedule.
        if (monitorTimer != null) {
            monitorTimer.cancel();
            monitorTimer = null;
            Utils.writeLog("Timer_invalidateMonitorTimer");
        }
    }

    /**
     * Cancel the timer that shows the progress layout
     */
    private void invalidateProgressTimer() {
        // Same pattern as invalidateMonitorTimer, without a log line.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void setActiveDirectionIcon(int directionIndex) {
        // Indexes 0–3 are the full-speed buttons and 4–7 the single-step buttons; other values
        // change nothing. This only switches an icon on, and resetDirectionIcons(true) switches
        // them all back.
        switch (directionIndex) {
            case 0:
                upperFullButton.setImageResource(R.mipmap.upper_full_on_icon);
                break;
            case 1:
                leftFullButton.setImageResource(R.mipmap.left_full_on_icon);
                break;
            case 2:
                rightFullButton.setImageResource(R.mipmap.right_full_on_icon);
                break;
            case 3:
                lowerFullButton.setImageResource(R.mipmap.lower_full_on_icon);
                break;
            case 4:
                upperSingleButton.setImageResource(R.mipmap.upper_single_on_icon);
                break;
            case 5:
                leftSingleButton.setImageResource(R.mipmap.left_single_on_icon);
                break;
            case 6:
                rightSingleButton.setImageResource(R.mipmap.right_single_on_icon);
                break;
            case 7:
                lowerSingleButton.setImageResource(R.mipmap.lower_single_on_icon);
                break;
            default:
                break;
        }
    }

    private void resetDirectionIcons(boolean isInactive) {
        // With false, only the operation icon is set. With true, it is at once replaced by the
        // no-operation icon, and all eight direction buttons get their normal icons back.
        operationIcon.setImageResource(R.mipmap.operation_icon);

        if (isInactive) {
            operationIcon.setImageResource(R.mipmap.no_operation_icon);
            upperFullButton.setImageResource(R.mipmap.upper_full_icon);
            leftFullButton.setImageResource(R.mipmap.left_full_icon);
            rightFullButton.setImageResource(R.mipmap.right_full_icon);
            lowerFullButton.setImageResource(R.mipmap.lower_full_icon);

            upperSingleButton.setImageResource(R.mipmap.upper_single_icon);
            leftSingleButton.setImageResource(R.mipmap.left_single_icon);
            rightSingleButton.setImageResource(R.mipmap.right_single_icon);
            lowerSingleButton.setImageResource(R.mipmap.lower_single_icon);


        }
    }

    // Resend the current command every second until a response arrives
    private void startRepeatSend() {
        // A new press first cancels pending stop retries so they cannot send a stop frame during
        // the new hold.
        Timer pendingStop = stopTimer;
        if (pendingStop != null) {
            pendingStop.cancel();
            stopTimer = null;
        }

        if (Utils.verifyCommand(commandFrame)) {
            // Cleared before the loop starts so an answer to an earlier command does not end it.
            hasResponse = false;

            // The loop sends at once and then every second, reading commandFrame on each tick. For
            // example, an answer arriving at 2.5 s gives sends at 0, 1 and 2 s, and the tick at 3
            // s cancels the loop. If a loop already exists, no second one starts, and the running
            // one picks up the new frame.
            if (repeatTimer == null) {
                repeatTimer = new Timer();
                repeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if (hasResponse) {
                            repeatTimer.cancel();
                            repeatTimer = null;
                            return;
                        }

                        ConnectActivity.sendCommandCode(commandFrame);
                    }
                }, 0, 1000);
            }
        }

        // Shows the operation icon; the caller sets the direction highlight after this returns.
        resetDirectionIcons(false);
    }

    // Send the stop command, retrying at most twice while no response arrives
    private void stopRepeatSend() {
        // stopRetryCount is shared with the retry task. Resetting it here restarts the limit of
        // two retries.
        stopRetryCount = 0;
        // The resend loop is stopped first so no later tick resends the direction frame after the
        // stop frame.
        Timer repeat = repeatTimer;
        if (repeat != null) {
            repeat.cancel();
            repeatTimer = null;
        }

        if (Utils.verifyCommand(commandFrame)) {
            // Retries are set up only when the start command was answered and no retry timer
            // exists. Ticks at 1 s and 2 s resend while no answer has come. The third tick sees
            // stopRetryCount 3 and cancels, so the stop frame goes out at most three times in all.
            // If the start was never answered, the stop frame is sent once with no retries.
            if (hasResponse && stopTimer == null) {

                stopTimer = new Timer();
                stopTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopRetryCount++;
                        if (stopRetryCount > 2) {
                            stopTimer.cancel();
                            stopTimer = null;
                            return;
                        }
                        if (hasResponse) {

                            stopTimer.cancel();
                            stopTimer = null;
                            return;
                        }
                        ConnectActivity.sendCommandCode(commandFrame);
                        hasResponse = false;
                    }
                }, 1000, 1000);
            }

            // The stop frame is sent at once, after the retries are scheduled, and hasResponse is
            // cleared so the retry ticks wait for an answer to this frame.
            ConnectActivity.sendCommandCode(commandFrame);
            hasResponse = false;
        }
        // All eight direction icons return to normal.
        resetDirectionIcons(true);
    }

    private void sendSingleCommand() {
        byte[] singleFrame;
        // Maps directionIndex 4–7 to frames 20, 15, 17 and 22; any other index gives null.
        switch (directionIndex) {
            case 4:
                singleFrame = Constants.commandFrame20;
                break;
            case 5:
                singleFrame = Constants.commandFrame15;
                break;
            case 6:
                singleFrame = Constants.commandFrame17;
                break;
            case 7:
                singleFrame = Constants.commandFrame22;
                break;
            default:
                singleFrame = null;
                break;
        }


        // A frame that Utils.verifyCommand rejects is not sent.
        if (Utils.verifyCommand(singleFrame)) {
            ConnectActivity.sendCommandCode(singleFrame);
        }
    }
}
