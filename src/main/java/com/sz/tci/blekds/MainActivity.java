/*
 * Drives the control screen of a Bluetooth LE device. It sends command frames when the user taps a
 * control, polls the device for status every second, and redraws the power, battery, mode, alert
 * and toggle icons from the bytes that come back. Bytes arrive as broadcasts. Those whose first
 * byte is 50 are replies to a command and end the pending-command watchdog; those starting with 51
 * are device notices and reset a 60-second silence counter. Timer threads never touch views: they
 * post numbered messages to the handler, which runs them on the main thread. Timers, power state,
 * currentPage and instance are static so other pages and static dialog builders can reach them.
 */
package com.sz.tci.blekds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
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

public class MainActivity extends AppCompatActivity {
    /**
     * Set to "mainActivity" in onCreate and onRestart. Handler code 4 switches on it to choose
     * which page's dialog reports a notice timeout. A status reply only opens the slope page while
     * it equals "mainActivity".
     */
    static String currentPage = "";

    /**
     * Set in onCreate; the static dialog builders use it as their context, so they only work after
     * this activity has been created.
     */
    @SuppressLint("StaticFieldLeak")
    static MainActivity instance;
    /**
     * Each runs on its own background thread once started. They stay null when idle so the start
     * methods can tell whether one is running. They are static so buildNoticeDialog and other
     * pages can cancel them.
     */
    static Timer sendStatusTimer, noticeTimer;
    /**
     * powerOn follows power notices and is cleared on disconnect and notice timeout; while false,
     * battery, correction and alert notices are ignored and every control but power is refused.
     * fixedModeOn follows the last bit of the second status byte.
     */
    static boolean powerOn, fixedModeOn;
    /**
     * Set to false just before moving to another screen of the app, so onPause only logs real
     * trips to the background.
     */
    static boolean appVisible = true;

    private TextView deviceNameView;
    private TextView errorText;
    private Button helpButton;
    private ImageButton powerButton;
    private ImageButton fixedModeButton;
    private ImageButton oneVButton;
    private ImageButton twoVButton;
    private ImageButton fourVButton;
    private ImageButton oneHButton;
    private ImageButton fourHButton;
    private ImageButton receiverButton;
    private ImageButton lowSensitivityButton;
    private ImageView batteryIcon;
    private ImageView actionModeIcon;
    private ImageView errorIcon;

    /**
     * Eight-character binary strings of the two status bytes, most significant bit first. The
     * all-zero default keeps the charAt calls in the click listeners valid before the first status
     * reply arrives.
     */
    private String statusBits1 = "00000000";
    private String statusBits2 = "00000000";
    /**
     * Set by a fixed-mode click. The next acknowledgement of type 0x35, or a status reply with
     * fixed mode on while this page is current, clears it and opens the slope page.
     */
    private boolean slopeRequested = false;
    /**
     * Both are shown joined in errorText: alertText comes from control notices, errorMessage from
     * failed command replies.
     */
    private String alertText = "";
    private String errorMessage = "";
    /**
     * Set when a command is sent; the status timer waits while it is set, so the next poll goes
     * out at least half a second after the command.
     */
    private boolean shouldVerifyResponse = false;

    /**
     * Resource ids of the shown battery and correction icons, kept so the help button can pass
     * them on; 0 clears the icon.
     */
    private int batteryIconId = 0;
    private int actionModeIconId = 0;

    private Intent connectIntent;
    private ConstraintLayout progressBar;
    /**
     * monitorTimer reports a missing reply and progressTimer shows the spinner after a delay;
     * handler codes 1, 3 and 4 cancel both.
     */
    private Timer monitorTimer, progressTimer;

    /**
     * Holds the last Bluetooth-off dialog so the status timer can skip showing another while one
     * is up.
     */
    static AlertDialog alertDialog;
    /**
     * Counted once per second by the notice timer while Bluetooth is on; reset to 0 by each notice
     * and by buildNoticeDialog.
     */
    static int noticeCounter = 0;

    private Button settingButton;


    /**
     * Created with the activity on the main thread, so its messages run there. It is the only path
     * by which timer threads change views. Codes: 1 reply received or command aborted, 2 command
     * being sent, 3 reply timed out, 4 no notice for over 60 seconds, 5 hide the spinner, 6 show
     * it.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A reply ends the wait: stop the timeout, drop the spinner and let the user
                    // tap controls again.
                    cancelMonitorTimer();
                    hideProgress();
                    setButtonsEnabled(true);
                    break;
                case 2:
                    setButtonsEnabled(false);
                    break;
                case 3:
                    // Same cleanup as code 1, but the user is also told by a short toast that no
                    // reply came.
                    Toast.makeText(BleApplication.getContext(), getString(R.string.no_response), Toast.LENGTH_SHORT).show();
                    cancelMonitorTimer();
                    hideProgress();
                    setButtonsEnabled(true);
                    break;
                case 4:
                    try {
                        cancelMonitorTimer();
                        hideProgress();
                        // Only the page named by currentPage shows the dialog; for any other value
                        // nothing is shown, yet power is still marked off below.
                        switch (currentPage) {
                            case "fixedModeOperationActivity":
                                FixedModeOperationActivity.buildMessageDialog(getString(R.string.no_notice)).show();
                                FixedModeOperationActivity.receiverButton.setImageResource(R.mipmap.off_receiver_icon);
                                Utils.writeLog("Alert_NotReceiveNOTICEInTime: SlopePage");
                                break;
                            case "mainActivity":
                                buildNoticeDialog(getString(R.string.no_notice)).show();
                                Utils.writeLog("Alert_NotReceiveNOTICEInTime: CtrlPage");
                                break;
                            case "helpActivity":
                                HelpActivity.buildNoticeDialog(getString(R.string.no_notice)).show();
                                Utils.writeLog("Alert_NotReceiveNOTICEInTime: FAQPage");
                                break;
                        }
                        // Whatever page showed the dialog, this page's power state and icons are
                        // cleared as well; resetIcons also redraws the toggles as off.
                        powerOn = false;
                        resetIcons();
                        powerButton.setImageResource(R.mipmap.off_power_icon);
                    } catch (Exception e) {
                        Utils.writeLog("Exception_MainActivity_noticeMaturity: " + e.toString());
                    }
                    break;
                case 5:
                    hideProgress();
                    break;
                case 6:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    BroadcastReceiver returnByteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // requireNonNull turns a broadcast without extras into an exception that is caught
                // and logged below; an array shorter than the indexes read lands there too.
                byte[] value = Objects.requireNonNull(intent.getExtras()).getByteArray(getString(R.string.return_byte));
                // First byte 50 marks a reply to a command sent from here; code 1 re-enables the
                // controls before the reply is applied.
                if (value != null && value[0] == 50) {
                    sendHandlerMessage(1);
                    Utils.writeLog("Command_didReceiveResponseInTenSeconds");
                    handleResponse(value[1], value[2], value[3]);
                } else if (value != null && value[0] == 51) {
                    noticeCounter = 0;
                    handleDeviceCommand(value[1], value[2]);
                }
            } catch (Exception e) {
                Utils.writeLog("Exception_MainActivity_broadcastReceiver: " + e.toString());
            }

        }
    };

    BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A lost link is shown as power off; resetIcons clears the status and redraws the
                // toggles.
                powerOn = false;
                MainActivity.this.resetIcons();
                powerButton.setImageResource(R.mipmap.off_power_icon);
            } catch (Exception e) {
                Utils.writeLog("Exception_MainActivity_receiver: " + e.toString());
            }
        }
    };


    BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both start methods do nothing while their timer exists, so this broadcast only
                // restarts timers that were cancelled.
                startStatusTimer();
                startNoticeTimer();
            } catch (Exception e) {
                Utils.writeLog("Exception_MainActivity_timerReceiver: " + e.toString());
            }
        }
    };

    // Dialog shown when no notice arrived in time; OK goes back to the device list
    public static AlertDialog.Builder buildNoticeDialog(String message) {
        // Polling and the notice watchdog stop before the dialog appears, so it is not raised
        // again each second; the counter reset lets a later watchdog start from zero.
        cancelStatusTimer();

        if (noticeTimer != null) {
            noticeCounter = 0;
            noticeTimer.cancel();
            noticeTimer = null;
            Utils.writeLog("Timer_invalidateNoticeTimer");
        }

        // Uses the static instance as context because this method is static; not cancelable, so OK
        // is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(instance)
                .setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            appVisible = false;
            Utils.writeLog("Click_OKButtonBackToPeripheralsListPage");
            // The device list page is finished and started again from the application context,
            // which needs FLAG_ACTIVITY_NEW_TASK, and then this page closes.
            ConnectActivity.instance.finish();
            Intent intent = new Intent(instance, ConnectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BleApplication.getContext().startActivity(intent);
            instance.finish();
        });
        return builder;
    }


    /**
     * Looks up the text for an error source byte and shows it after any alert text.
     */
    private void setErrorMessage(byte data) {
        errorMessage = Utils.getErrorMessage(data);
        this.refreshErrorText();
        Utils.writeLog("Command_TopStatus_errorMsgs: " + errorText.getText());
    }

    /**
     * Applies a device notice. Battery, correction and control notices are ignored while power is
     * off; power notices always apply. Only cases that reach the end of the switch write a log
     * line.
     */
    private void handleDeviceCommand(byte type, byte info) {
        String log;
        switch (type) {
            //InputBatteryInfo
            case 0x41:
                if (!powerOn) {
                    return;
                }
                batteryIconId = Utils.getBatteryIcon(info);
                batteryIcon.setBackgroundResource(batteryIconId);
                log = "Command_showBatteryIcon: " + (info - 48);
                break;
            //InputCorrectableInfo
            case 0x42:
                if (!powerOn) {
                    return;
                }
                // The correction icon blinks only for info 0x31 and stops blinking for any other
                // value; this case returns before the log.
                boolean animate = (info == 0x31);
                actionModeIconId = Utils.getCorrectionIcon(info);
                setFlashing(actionModeIcon, animate);
                actionModeIcon.setBackgroundResource(actionModeIconId);
                return;
            //InputControlInfo
            case 0x43:
                if (!powerOn) {
                    return;
                }
                int id = Utils.getAlertIcon(info);
                // The alert text is read from CommandState, not from info; info only picks the
                // icon.
                alertText = CommandState.getAlertText();
                errorIcon.setBackgroundResource(id);
                refreshErrorText();
                log = "Command_TopStatus_errorMsgs: " + errorText.getText();
                break;
            //InputPowerInfo
            case 0x44:
                int powerId = Utils.getPowerIcon(info);
                // powerOn is taken from CommandState, while info alone picks the button image and
                // the branch below.
                powerOn = CommandState.isPowerOn();
                powerButton.setImageResource(powerId);
                // Power off clears every indicator and stops polling and the watchdog; power on
                // starts them. Any other info value updates the button image and powerOn but logs
                // nothing.
                if (info == 0x30) {
                    batteryIcon.setBackgroundResource(0);
                    actionModeIcon.setBackgroundResource(0);
                    errorIcon.setBackgroundResource(0);
                    alertText = "";
                    errorMessage = "";
                    this.refreshErrorText();
                    cancelStatusTimer();
                    cancelNoticeTimer();
                    this.resetIcons();
                    log = "Command_ReceiveNoticeForPowerItem: turnOFF";
                } else if (info == 0x31) {
                    startStatusTimer();
                    startNoticeTimer();
                    log = "Command_ReceiveNoticeForPowerItem: turnON";
                } else
                    return;
                break;
            default:
                return;
        }
        Utils.writeLog(log);
    }

    // Response to a sent command; an info byte of 0x31 marks an error described by the source byte
    private void handleResponse(byte type, byte info, byte source) {
        try {
            // Every reply first clears a previous command error, so an error text lasts only until
            // the next reply.
            errorMessage = "";
            this.refreshErrorText();
            Utils.writeLog("Command_TopStatus_errorMsgs: " + errorText.getText());
            if (info == 0x31) {
                this.setErrorMessage(source);
                return;
            }
            // Type 0x35 is the acknowledgement that opens the slope page when a fixed-mode click
            // is pending; type 0x39 carries the two status bytes; other types change nothing.
            switch (type) {
                case 0x35:
                    if (slopeRequested) {
                        slopeRequested = false;
                        Utils.writeLog("Command_receiveACKForSlopeItem: jumpToSlopePage");
                        jumpToSlopePage();
                        return;
                    }
                    return;
                case 0x39:
                    // & 0xFF makes negative bytes positive, and adding 0x100 forces a ninth bit so
                    // toBinaryString always yields nine digits and substring(1) keeps exactly
                    // eight with leading zeros. Example: 0x15 gives 0x115, "100010101", then
                    // "00010101"; byte 0x80 (-128) gives 384, "110000000", then "10000000".
                    int unsigned1 = (info & 0xFF) + 0x100;
                    int unsigned2 = (source & 0xFF) + 0x100;
                    statusBits1 = Integer.toBinaryString(unsigned1).substring(1);
                    statusBits2 = Integer.toBinaryString(unsigned2).substring(1);

                    // Index 0 is the most significant bit. Icons are redrawn only when index 1 of
                    // the first byte and indexes 2 and 3 of the second are all '1'; otherwise the
                    // bits are stored but the screen is left as it was.
                    if (statusBits1.charAt(1) == '1' && statusBits2.charAt(2) == '1') {
                        if (statusBits2.charAt(3) != '1')
                            return;
                        if (statusBits1 != null) {
                            // First byte, indexes 3 to 7, drive 4H, 1H, 4V, 2V and 1V, each drawn
                            // on for '1' and off for '0'.
                            if (statusBits1.charAt(3) == '1') {
                                fourHButton.setImageResource(R.mipmap.on_h4_icon);
                            } else if (statusBits1.charAt(3) == '0') {
                                fourHButton.setImageResource(R.mipmap.off_h4_icon);
                            }
                            if (statusBits1.charAt(4) == '1') {
                                oneHButton.setImageResource(R.mipmap.on_h1_icon);
                            } else if (statusBits1.charAt(4) == '0') {
                                oneHButton.setImageResource(R.mipmap.off_h1_icon);
                            }
                            if (statusBits1.charAt(5) == '1') {
                                fourVButton.setImageResource(R.mipmap.on_v4_icon);
                            } else if (statusBits1.charAt(5) == '0') {
                                fourVButton.setImageResource(R.mipmap.off_v4_icon);
                            }
                            if (statusBits1.charAt(6) == '1') {
                                twoVButton.setImageResource(R.mipmap.on_v2_icon);
                            } else if (statusBits1.charAt(6) == '0') {
                                twoVButton.setImageResource(R.mipmap.off_v2_icon);
                            }
                            if (statusBits1.charAt(7) == '1') {
                                oneVButton.setImageResource(R.mipmap.on_v1_icon);
                            } else if (statusBits1.charAt(7) == '0') {
                                oneVButton.setImageResource(R.mipmap.off_v1_icon);
                            }
                        }

                        if (statusBits2 != null) {
                            // Second byte, indexes 5 and 6, drive the receiver and low-sensitivity
                            // buttons.
                            if (statusBits2.charAt(5) == '1') {
                                receiverButton.setImageResource(R.mipmap.on_receiver_icon);
                            } else if (statusBits2.charAt(5) == '0') {
                                receiverButton.setImageResource(R.mipmap.off_receiver_icon);
                            }
                            if (statusBits2.charAt(6) == '1') {
                                lowSensitivityButton.setImageResource(R.mipmap.on_low_sensitivity_icon);
                            } else if (statusBits2.charAt(6) == '0') {
                                lowSensitivityButton.setImageResource(R.mipmap.off_low_sensitivity_icon);
                            }

                            // Index 7 is fixed mode. With power off it is shown off whatever the
                            // bit says, and the method returns before the log line.
                            if (statusBits2.charAt(7) == '1') {
                                if (!powerOn) {
                                    fixedModeOn = false;
                                    fixedModeButton.setImageResource(R.mipmap.off_fixed_icon);
                                    return;
                                }
                                fixedModeOn = true;
                                fixedModeButton.setImageResource(R.mipmap.on_fixed_icon);
                                // A status reply showing fixed mode on also opens the slope page
                                // if a fixed-mode click is still pending and this page is in
                                // front.
                                if ("mainActivity".equals(currentPage) && slopeRequested) {
                                    slopeRequested = false;
                                    jumpToSlopePage();
                                }
                            } else if (statusBits2.charAt(7) == '0') {
                                fixedModeOn = false;
                                fixedModeButton.setImageResource(R.mipmap.off_fixed_icon);
                            }
                        }
                        // Logs the eight toggle bits in button order: 1V, 2V, 4V, 1H, 4H,
                        // receiver, low sensitivity, fixed.
                        Utils.writeLog("Command_receiveSTATUSResponseInCtrlPage: [" +
                                statusBits1.charAt(7) + "," +
                                statusBits1.charAt(6) + "," +
                                statusBits1.charAt(5) + "," +
                                statusBits1.charAt(4) + "," +
                                statusBits1.charAt(3) + "," +
                                statusBits2.charAt(5) + "," +
                                statusBits2.charAt(6) + "," +
                                statusBits2.charAt(7) + "]");
                    }
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_getResponseCommand: " + e.toString());
        }
    }


    /**
     * Sends one toggle command. Controls are disabled first. With Bluetooth off, or power off for
     * any button but power, they are re-enabled at once and nothing is sent. Otherwise a reply
     * watchdog and a delayed spinner are armed, and code 1 from the reply undoes both.
     */
    private void handleButtonClick(ImageButton button, String clickMessage, boolean selected, byte[] selectedCommand, byte[] unselectedCommand, boolean isSlope) {
        sendHandlerMessage(2);

        if (!ConnectActivity.bluetoothAdapter.isEnabled()) {
            showBluetoothOffDialog();
            sendHandlerMessage(1);
            Utils.writeLog("BLE_bluetoothPoweredOff");
            return;
        }

        // Not connected: asks for a reconnect by broadcast and sends nothing.
        if (!ConnectActivity.connected) {
            sendBroadcast(connectIntent);
            Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
            Utils.writeLog("BLE_bluetoothPoweredOn");
            return;
        }
        try {
            if (button != powerButton && !powerOn) {
                buildMessageDialog(getString(R.string.power_message)).show();
                sendHandlerMessage(1);
                return;
            }
            // Makes the next status poll wait at least half a second, so it goes out after this
            // command.
            shouldVerifyResponse = true;
            Utils.writeLog("Timer_AlreadyAddMonitorOn: " + button.getId());
            // The slope button and any control that is not on send unselectedCommand; a control
            // that is on sends selectedCommand. Example: 1V with index 7 of the first status byte
            // at '1' sends commandFrame3, shared with 2V and 4V; at '0' it sends commandFrame4.
            // The slope button always sends commandFrame13.
            byte[] commandToSend = isSlope || !selected ? unselectedCommand : selectedCommand;
            // Every click sets or clears the pending slope request, so a later non-slope click
            // cancels an earlier one that has had no reply yet.
            slopeRequested = isSlope;
            if (Utils.verifyCommand(commandToSend))
                ConnectActivity.sendCommandCode(commandToSend);
            else {
                sendHandlerMessage(1);
                Utils.writeLog("BLE_bluetoothPoweredOn");
                return;
            }

            // An existing timer is reused, so quick clicks add tasks to the same timer, and one
            // cancel stops them all.
            if (monitorTimer == null) {
                monitorTimer = new Timer();
            }
            Utils.writeLog("Timer_initMonitorTimer");
            // Fires 5 seconds after sending unless a reply cancels the timer first; the code 3 it
            // posts then cancels the timer itself.
            monitorTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Utils.writeLog("Monitor_Timeout: " + button.getId());
                    MainActivity.this.sendHandlerMessage(3);
                }
            }, 5000, 10000);

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.sendHandlerMessage(6);
                }
            };
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            // The spinner appears only if no reply came within 2 seconds, since hideProgress
            // cancels this task.
            progressTimer.schedule(task, 2000);

            Utils.writeLog(clickMessage);
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_mainBtnClick: " + e.toString());
        }
        Utils.writeLog("BLE_bluetoothPoweredOn");
    }

    /**
     * Blinking fades the view from opaque to clear over 500 ms and back again, without end;
     * turning it off clears any animation on the view.
     */
    private void setFlashing(ImageView imageView, boolean flashing) {
        String log;
        if (flashing) {
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            imageView.setAnimation(animation);
            log = "Command_startIconFlashAnimation";
        } else {
            imageView.clearAnimation();
            log = "Command_stopIconFlashAnimation";
        }
        Utils.writeLog(log);
    }

    /**
     * A plain, non-cancelable notice with a single OK; needs instance to be set.
     */
    private static AlertDialog.Builder buildMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance)
                .setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        return builder;
    }

    /**
     * Covers the nine device controls; help and settings stay usable while a command is pending.
     */
    private void setButtonsEnabled(boolean enabled) {
        oneVButton.setEnabled(enabled);
        twoVButton.setEnabled(enabled);
        fourVButton.setEnabled(enabled);
        oneHButton.setEnabled(enabled);
        fourHButton.setEnabled(enabled);
        receiverButton.setEnabled(enabled);
        powerButton.setEnabled(enabled);
        lowSensitivityButton.setEnabled(enabled);
        fixedModeButton.setEnabled(enabled);
    }

    /**
     * Lets timer threads and receivers hand work to the handler, which runs it on the main thread.
     */
    private void sendHandlerMessage(int what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Static so other pages and buildNoticeDialog can stop polling; clearing the field lets
     * startStatusTimer create a new timer later.
     */
    public static void cancelStatusTimer() {
        if (sendStatusTimer != null) {
            sendStatusTimer.cancel();
            sendStatusTimer = null;
            Utils.writeLog("Timer_invalidateSendSTATUSCommandTimer");
        }
    }

    public static void cancelNoticeTimer() {
        if (noticeTimer != null) {
            noticeTimer.cancel();
            noticeTimer = null;
            Utils.writeLog("Timer_invalidateNoticeTimer");
        }
    }

    /**
     * Cancelling the timer drops every timeout task scheduled on it.
     */
    private void cancelMonitorTimer() {
        if (monitorTimer != null) {
            monitorTimer.cancel();
            monitorTimer = null;
            Utils.writeLog("Timer_invalidateMonitorTimer");
        }
    }

    /**
     * Cancels the task that would post code 6 before hiding the spinner, so a pending delayed show
     * does not follow.
     */
    private void hideProgress() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears icons and texts, then replays a synthetic status reply to redraw the toggles. 0x40
     * becomes "01000000", which passes the index-1 test and turns every V and H button off.
     * fixedByte 0x31 gives "00110001" and 0x30 gives "00110000"; both pass the index 2 and 3 tests
     * and turn receiver and low sensitivity off, and with power off fixed mode ends up off either
     * way. These values also replace statusBits1 and statusBits2.
     */
    private void resetIcons() {
        batteryIconId = 0;
        actionModeIconId = 0;
        batteryIcon.setBackgroundResource(batteryIconId);
        actionModeIcon.setBackgroundResource(actionModeIconId);
        errorIcon.setBackgroundResource(0);
        alertText = "";
        errorMessage = "";
        this.refreshErrorText();
        byte fixedByte = fixedModeOn ? (byte) 0x31 : (byte) 0x30;
        this.handleResponse((byte) 0x39, (byte) 0x40, fixedByte);
    }

    @SuppressLint("SetTextI18n")
    private void refreshErrorText() {
        // The two parts are joined with no separator; the view is hidden when both are empty.
        errorText.setText(alertText + errorMessage);
        if ("".equals(alertText) && ("".equals(errorMessage)))
            errorText.setVisibility(View.INVISIBLE);
        else
            errorText.setVisibility(View.VISIBLE);
    }

    // Sends the status command every second while connected
    private void startStatusTimer() {
        if (sendStatusTimer == null) {
            sendStatusTimer = new Timer();
            Utils.writeLog("Timer_initSendSTATUSCommandTimer");
            sendStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked on every tick, so Bluetooth being turned off is noticed within a
                    // second.
                    if (!ConnectActivity.bluetoothAdapter.isEnabled()) {
                        // A dialog needs the main thread; the one shown stays until STATE_ON
                        // closes it, so later ticks add no more.
                        runOnUiThread(() -> {
                            if (alertDialog == null || !alertDialog.isShowing()) showBluetoothOffDialog();
                        });
                        Utils.writeLog("BLE_bluetoothPoweredOff");
                        return;
                    }
                    if (ConnectActivity.connected) {
                        // Runs on the timer thread, so sleeping does not block the UI. The loop
                        // pauses 500 ms and clears the flag. Timer.schedule is fixed-delay, so a
                        // delayed poll also pushes later ones back.
                        while (MainActivity.this.shouldVerifyResponse) {
                            try {
                                Thread.sleep(500);
                                MainActivity.this.shouldVerifyResponse = false;
                            } catch (Exception e) {
                                Utils.writeLog("Exception_MainActivity_statusTimer: " + e.toString());
                            }
                        }
                        // The status command goes out only when Utils.verifyCommand accepts it.
                        if (Utils.verifyCommand(Constants.commandFrame26))
                            ConnectActivity.sendCommandCode(Constants.commandFrame26);
                    } else {
                        Utils.writeLog("BLE_TryToReconnectWhenSendCommandCode");
                        Utils.writeLog("Command_sendSTATUSFail: disConnecting");
                    }
                    Utils.writeLog("BLE_bluetoothPoweredOn");
                }
            }, 0, 1000);
        }
    }

    private void startNoticeTimer() {
        // Does nothing if a watchdog is already running.
        if (noticeTimer == null) {
            noticeTimer = new Timer();
            Utils.writeLog("Timer_initNoticeTimer");

            noticeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks while Bluetooth is off are not counted, so time with the radio off
                    // never triggers the timeout.
                    if (!ConnectActivity.bluetoothAdapter.isEnabled()) {
                        return;
                    }
                    noticeCounter++;
                    // After 60 counted ticks without a notice, code 4 is posted on every further
                    // tick until the counter is reset or this timer is cancelled; on this page
                    // buildNoticeDialog does both.
                    if (noticeCounter > 60) {
                        sendHandlerMessage(4);
                    }
                }
            }, 0, 1000);
        }
    }


    /**
     * Opens the fixed-mode page with the device name, the receiver and low-sensitivity bits as '0'
     * or '1' chars, and the alert text. fixedModeOn is set before the page shows.
     */
    private void jumpToSlopePage() {
        Utils.writeLog("Page_willAppear: Slope");
        appVisible = false;
        fixedModeOn = true;
        Intent intent = new Intent(MainActivity.this, FixedModeOperationActivity.class);
        intent.putExtra(getString(R.string.name), deviceNameView.getText().toString());
        intent.putExtra(getString(R.string.receiverBtn), statusBits2.charAt(5));
        intent.putExtra(getString(R.string.lowSensitivityBtn), statusBits2.charAt(6));
        intent.putExtra(getString(R.string.error), alertText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Not cancelable: the user either closes the app or asks the adapter to turn on. The dialog is
     * kept in alertDialog for the status timer's isShowing check.
     */
    public void showBluetoothOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getString(R.string.dialog_message));
        builder.setPositiveButton(getString(R.string.app_close), (dialog, which) -> {
            dialog.dismiss();
            Utils.writeLog("Click_Alert_appTerminate");
            Utils.writeLog("Alert_dismiss");
            Utils.exitApp(BleApplication.getContext());
        });
        builder.setNegativeButton(getString(R.string.authorization), (dialog, which) -> {
            dialog.dismiss();
            Utils.writeLog("Click_Alert_openBluetooth");
            Utils.writeLog("Alert_dismiss");
            ConnectActivity.bluetoothAdapter.enable();
        });

        try {
            // builder.show() already creates and shows the dialog; any failure to show is caught
            // and logged.
            alertDialog = builder.show();
            alertDialog.show();
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_BluetoothAlertDialog: " + e.toString());
        }
        Utils.writeLog("Alert_show: BLEStateOFF");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // instance is set before anything below can reach the static dialog builders.
        instance = this;

        progressBar = findViewById(R.id.progressBar);
        deviceNameView = findViewById(R.id.tv_device_name);
        errorText = findViewById(R.id.tv_error);
        helpButton = findViewById(R.id.btn_help);
        settingButton = findViewById(R.id.btn_setting);
        errorIcon = findViewById(R.id.iv_error);
        actionModeIcon = findViewById(R.id.iv_action_mode);
        batteryIcon = findViewById(R.id.iv_battery);
        oneVButton = findViewById(R.id.btn_oneV);
        twoVButton = findViewById(R.id.btn_twoV);
        fourVButton = findViewById(R.id.btn_fourV);
        oneHButton = findViewById(R.id.btn_oneH);
        fourHButton = findViewById(R.id.btn_fourH);
        receiverButton = findViewById(R.id.btn_receiver);
        powerButton = findViewById(R.id.btn_power);
        lowSensitivityButton = findViewById(R.id.btn_low_sensitivity);
        fixedModeButton = findViewById(R.id.btn_fixed_mode);
        TextView version = findViewById(R.id.version);
        version.setText(StartActivity.appVersion);

        // The device name arrives as an extra under the R.string.name key.
        deviceNameView.setText(getIntent().getStringExtra(getString(R.string.name)));
        connectIntent = new Intent(getString(R.string.connect_action));
        // Three receivers, for command bytes, disconnects and timer restarts; all three are
        // unregistered in onDestroy.
        IntentFilter returnByteFilter = new IntentFilter(getString(R.string.action));
        this.registerReceiver(returnByteReceiver, returnByteFilter);
        IntentFilter disconnectFilter = new IntentFilter(getString(R.string.disconnect_action));
        this.registerReceiver(disconnectReceiver, disconnectFilter);
        IntentFilter timerFilter = new IntentFilter(getString(R.string.timer_action));
        this.registerReceiver(timerReceiver, timerFilter);
        currentPage = "mainActivity";

        // Polling and the notice watchdog start as soon as the page opens.
        startStatusTimer();
        startNoticeTimer();

        // Buttons Click Handlers
        helpButton.setOnClickListener(view -> {
            Utils.writeLog("Click_TopStatus_jumpToHelp");
            appVisible = false;
            // The help page gets the current texts and icon ids so it can show the same status.
            Utils.startHelpActivity(deviceNameView.getText().toString(), errorText.getText().toString(), alertText, batteryIconId, actionModeIconId);
            Utils.writeLog("BLE_bluetoothPoweredOn");
        });

        settingButton.setOnClickListener(view -> {
            Utils.writeLog("Click_Top_jumpToSetting");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Utils.writeLog("Exception_MainActivity_BluetoothSetting: " + e.toString());
            }
        });

        // Each lambda reads its status bit when the button is clicked, not here, so it uses the
        // latest stored status reply.
        oneVButton.setOnClickListener(view -> handleButtonClick(oneVButton, "Click_didSelectItem: 1V", statusBits1.charAt(7) == '1', Constants.commandFrame3, Constants.commandFrame4, false));
        twoVButton.setOnClickListener(view -> handleButtonClick(twoVButton, "Click_didSelectItem: 2V", statusBits1.charAt(6) == '1', Constants.commandFrame3, Constants.commandFrame5, false));
        fourVButton.setOnClickListener(view -> handleButtonClick(fourVButton, "Click_didSelectItem: 4V", statusBits1.charAt(5) == '1', Constants.commandFrame3, Constants.commandFrame6, false));
        oneHButton.setOnClickListener(view -> handleButtonClick(oneHButton, "Click_didSelectItem: 1H", statusBits1.charAt(4) == '1', Constants.commandFrame7, Constants.commandFrame8, false));
        fourHButton.setOnClickListener(view -> handleButtonClick(fourHButton, "Click_didSelectItem: 4H", statusBits1.charAt(3) == '1', Constants.commandFrame7, Constants.commandFrame9, false));

        receiverButton.setOnClickListener(view -> handleButtonClick(receiverButton, "Click_didSelectItem: Receiver", statusBits2.charAt(5) == '1', Constants.commandFrame24, Constants.commandFrame25, false));
        // Power uses powerOn instead of a status bit, and handleButtonClick lets it through even
        // while power is off.
        powerButton.setOnClickListener(view -> handleButtonClick(powerButton, "Click_didSelectItem: Power", powerOn, Constants.commandFrame1, Constants.commandFrame2, false));
        lowSensitivityButton.setOnClickListener(view -> handleButtonClick(lowSensitivityButton, "Click_didSelectItem: Sense mode", statusBits2.charAt(6) == '1', Constants.commandFrame10, Constants.commandFrame11, false));
        // Only this button passes isSlope true, which always sends commandFrame13 and marks a
        // slope request.
        fixedModeButton.setOnClickListener(view -> handleButtonClick(fixedModeButton, "Click_didSelectItem: Slope", statusBits2.charAt(7) == '1', Constants.commandFrame12, Constants.commandFrame13, true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Utils.writeLog("Page_willDisappear: Ctrl");
            cancelStatusTimer();
            cancelMonitorTimer();
            cancelNoticeTimer();
            unregisterReceiver(returnByteReceiver);
            unregisterReceiver(disconnectReceiver);
            unregisterReceiver(timerReceiver);

            // Drops pending messages so none run against a destroyed page; the code 5 posted
            // afterwards only hides the spinner.
            handler.removeCallbacksAndMessages(null);
            ConnectActivity.disconnectGatt();
            sendHandlerMessage(5);
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_onDestroy: " + e.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back disconnects the link and finishes this page; super still handles the key as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                // Write Log
                Utils.writeLog("Click_Ctrl_back");
                ConnectActivity.disconnectGatt();
                finish();
            } catch (Exception e) {
                Utils.writeLog("Exception_MainActivity_onKeyDown: " + e.toString());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // appVisible stays true only when leaving was not started from inside the app, so only
            // real backgrounding is logged.
            if (appVisible) {
                Utils.writeLog("APP_applicationDidEnterBackground");
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_onPause: " + e.toString());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Coming back makes this page the target of notice timeout dialogs again.
            currentPage = "mainActivity";
            if (appVisible) {
                Utils.writeLog("APP_applicationDidBecomeActive");
            }
        } catch (Exception e) {
            Utils.writeLog("Exception_MainActivity_onRestart: " + e.toString());
        }
    }
}
