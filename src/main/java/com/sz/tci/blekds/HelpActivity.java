/*
 * Shows a help page with the connected device's name, status icons and a scrolling help text read
 * from a raw resource, and keeps the icons current from broadcasts while the page exists. onCreate
 * seeds the views from intent extras and registers statusReceiver; onDestroy unregisters it.
 * Frames whose first byte is '2' set or clear the error text, and frames starting with '3' go to
 * handleCommand for the battery, correction and alert icons. The static instance and isForeground
 * fields are shared with buildNoticeDialog and with other activities.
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
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class HelpActivity extends AppCompatActivity {

    private TextView errorView;
    private ImageView errorIcon, actionModeIcon, batteryIcon;
    /**
     * alertText and errorMessage are shown joined in errorView; refreshStatusText hides the view
     * when both are empty.
     */
    private String alertText = "";
    private String errorMessage = "";
    /**
     * Set to false just before each finish in this class, so onPause and onRestart skip their
     * background and active logs for that exit; it is static, so the value is shared by every
     * instance.
     */
    static boolean isForeground = true;


    //当前Activity的实例
    @SuppressLint("StaticFieldLeak")
    static HelpActivity instance;

    //设备弹出对话框
    public static AlertDialog.Builder buildNoticeDialog(String message) {
        // Stops MainActivity's status timer and the notice timer first, resetting noticeCounter to
        // 0, so neither timer keeps firing behind the dialog.
        MainActivity.cancelStatusTimer();
        if (MainActivity.noticeTimer != null) {
            MainActivity.noticeCounter = 0;
            MainActivity.noticeTimer.cancel();
            MainActivity.noticeTimer = null;
            Utils.writeLog("Timer_invalidateNoticeTimer");
        }
        // Built on HelpActivity.instance, so it may only be called after a HelpActivity has been
        // created; nothing appears until the caller calls show() on the returned builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.instance)
                .setMessage(message);
        // Not cancelable, so the OK button is the only way to close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HelpActivity.isForeground = false;
                        Utils.writeLog("Click_OKButtonBackToPeripheralsListPage");
                        // Closes this page, the fixed-mode page if one exists, and MainActivity,
                        // then starts ConnectActivity from the application context;
                        // FLAG_ACTIVITY_NEW_TASK is required because that context is not an
                        // Activity.
                        HelpActivity.instance.finish();
                        if (FixedModeOperationActivity.instance != null) {
                            FixedModeOperationActivity.instance.finish();
                        }
                        MainActivity.instance.finish();
                        Intent intent = new Intent(HelpActivity.instance, ConnectActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BleApplication.getContext().startActivity(intent);
                    }
                }
        );
        return builder;
    }

    private void setErrorStatus(byte errorType) {
        // Looks up the text for the error byte, redraws the joined status text and logs what is
        // now on screen.
        errorMessage = Utils.getErrorMessage(errorType);
        refreshStatusText();
        Utils.writeLog("Command_TopStatus_errorMsgs: " + errorView.getText());
    }

    //处理电量反馈指令，警告指令，和状态指令
    private void handleCommand(byte returnType, byte byteValue) {
        // Nothing changes while MainActivity.powerOn is false, so the icons keep their last state.
        if (!MainActivity.powerOn) return;
        // returnType chooses the icon to update: 'A' battery, 'B' correction mode, 'C' alert; any
        // other value is ignored.
        switch (returnType) {
            case 'A':
                int batteryDrawable = Utils.getBatteryIcon(byteValue);
                batteryIcon.setBackgroundResource(batteryDrawable);
                // Subtracting 48 logs the digit value of the byte, so a byte of '7' (55) is logged
                // as 7.
                Utils.writeLog("Command_showBatteryIcon: " + (byteValue-48));
                break;
            case 'B':
                // Only the byte '1' counts as on and starts the flashing; any other value stops
                // it, and in both cases the icon is then set from the same byte.
                boolean on = byteValue == '1';
                int correctionDrawable = Utils.getCorrectionIcon(byteValue);
                //接下来闪烁动画
                setIconFlashing(actionModeIcon, on);
                actionModeIcon.setBackgroundResource(correctionDrawable);
                break;
            case 'C':
                int warningDrawable = Utils.getAlertIcon(byteValue);
                // The alert text comes from CommandState, not from byteValue; only the icon
                // depends on the byte.
                alertText = CommandState.getAlertText();
                errorIcon.setBackgroundResource(warningDrawable);
                refreshStatusText();
                Utils.writeLog("Command_TopStatus_errorMsgs: " + errorView.getText());
                break;
            default:
                break;
        }
    }

    //启动动画
    private void setIconFlashing(ImageView iconImage, boolean flashing) {
        String text;
        // When on, alpha fades from 1 to 0 over 500 ms and back again, repeating forever, so one
        // full blink takes one second; when off, the running animation is cleared.
        if (flashing) {
            Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
            animation.setDuration(500); // duration - half a second
            animation.setInterpolator(new AccelerateDecelerateInterpolator()); // ease in and out
            animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the icon will fade back in
            iconImage.setAnimation(animation);
            text = "Command_startIconFlashAnimation";
        }
        else {
            iconImage.clearAnimation();
            text = "Command_stopIconFlashAnimation";
        }
        Utils.writeLog(text);
    }

    @SuppressLint("SetTextI18n")
    private void refreshStatusText() {
        // alertText comes first and there is no separator, so an alert of "Low" and an error of
        // "E1" show as "LowE1".
        errorView.setText(alertText + errorMessage);
        // INVISIBLE keeps the view's space in the layout, so nothing shifts when text appears or
        // disappears.
        if("".equals(alertText) && "".equals(errorMessage)){
            errorView.setVisibility(View.INVISIBLE);
        }
        else errorView.setVisibility(View.VISIBLE);
    }

    //设备发送指令的广播接收
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // The frame comes as a byte array extra keyed by the return_byte string; missing
                // extras make requireNonNull throw, and that, like an array too short for the
                // indexes below, ends in the catch.
                byte[] statusRead = Objects.requireNonNull(intent.getExtras()).getByteArray(getString(R.string.return_byte));
                if(statusRead != null) {
                    // Byte 0 picks the frame kind: '2' sets or clears the error text, '3' carries
                    // a status value.
                    if (statusRead[0] == '2') {
                        // For '2', byte 2 is '0' to clear the error text or '1' to show the error
                        // given by byte 3; any other value changes nothing.
                        if (statusRead[2] == '0') {
                            errorMessage = "";
                            refreshStatusText();
                        } else if (statusRead[2] == '1') {
                            setErrorStatus(statusRead[3]);
                        }
                    } else if (statusRead[0] == '3') {
                        // Every '3' frame resets noticeCounter, even when powerOn is false and the
                        // method returns on the next line.
                        MainActivity.noticeCounter = 0;
                        if (!MainActivity.powerOn) return;
                        // Byte 1 is the command type and byte 2 its value, so {'3','A','5'}
                        // updates the battery icon from '5'.
                        handleCommand(statusRead[1], statusRead[2]);
                    }
                }
            }catch (Exception e){
                Utils.writeLog("Exception_HelpActivity_broadcastReceiver: " + e.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Set before anything else, since buildNoticeDialog builds its dialog on this instance.
        instance = this;
        TextView deviceNameView = findViewById(R.id.tv_device_name);
        errorIcon = findViewById(R.id.iv_error);
        actionModeIcon = findViewById(R.id.iv_action_mode);
        batteryIcon = findViewById(R.id.iv_battery);
        errorView = findViewById(R.id.tv_error);
        TextView errorHelp = findViewById(R.id.tv_QA);
        Button bluetoothSettingButton = findViewById(R.id.btn_setting);
        Button returnButton = findViewById(R.id.btn_return);
        TextView version = findViewById(R.id.version);
        version.setText(StartActivity.appVersion);
        deviceNameView.setText(getIntent().getStringExtra(getString(R.string.name)));
        // The err extra seeds errorView directly; the first refreshStatusText call replaces it
        // with alertText plus errorMessage.
        errorView.setText(getIntent().getStringExtra(getString(R.string.err)));
        if ("".equals(errorView.getText().toString())) errorView.setVisibility(View.INVISIBLE);
        else errorView.setVisibility(View.VISIBLE);
        // alertText is taken from the error extra only when it is non-null and non-empty, and only
        // then is the warning icon shown.
        if(!"".equals(getIntent().getStringExtra(getString(R.string.error))) && getIntent().getStringExtra(getString(R.string.error)) != null){
            alertText = getIntent().getStringExtra(getString(R.string.error));
            errorIcon.setBackgroundResource(R.mipmap.warning_icon);
        }
        // The correction extra is a drawable resource id, 0 when absent, which leaves no
        // background; the icon flashes only when it is the levelling icon.
        actionModeIcon.setBackgroundResource(getIntent().getIntExtra(getString(R.string.correction), 0));
        if(getIntent().getIntExtra(getString(R.string.correction), 0) == R.mipmap.levelling_icon)
            setIconFlashing(actionModeIcon, true);
        batteryIcon.setBackgroundResource(getIntent().getIntExtra(getString(R.string.battery), 0));

        IntentFilter statusIntentFilter = new IntentFilter(getString(R.string.action));
        // Registered here and unregistered in onDestroy, so updates keep arriving while the page
        // is paused or behind another screen.
        registerReceiver(statusReceiver, statusIntentFilter);

        //获取帮助文件的内容
        StringBuilder builder = new StringBuilder();
        // Reads the help resource as UTF-8 line by line, adding a newline after each line, so the
        // text ends with one; try-with-resources closes the stream, and on failure the help view
        // keeps its layout text.
        try (InputStream inputStream = this.getResources().openRawResource(R.raw.help)) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while((line = reader.readLine()) != null){
                builder.append(line).append("\n");
            }
            errorHelp.setText(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //开启滚动显示
        errorHelp.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Marks this page as current in MainActivity's shared field; onRestart sets it again when
        // the page comes back.
        MainActivity.currentPage = "helpActivity";
        bluetoothSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.writeLog("Click_Top_jumpToSetting");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // A device with no Bluetooth settings screen throws here, and that is logged
                    // rather than crashing the page.
                    startActivity(intent);
                } catch (Exception e) {
                    Utils.writeLog("Exception_HelpActivity_BluetoothSetting: " + e.toString());
                }
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.isForeground = false;
                Utils.writeLog("Click_Help_back");
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            Utils.writeLog("Page_willDisappear: Help");
            // unregisterReceiver throws if the receiver is not registered; that case is logged.
            unregisterReceiver(statusReceiver);
        }catch (Exception e){
            Utils.writeLog("Exception_HelpActivity_onDestroy: " + e.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes on the back key's down event, yet still passes the event on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            HelpActivity.isForeground = false;
            Utils.writeLog("Click_Help_back");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Logs entering the background only when no exit in this class has cleared
            // isForeground first.
            if(isForeground){
                Utils.writeLog("APP_applicationDidEnterBackground");
            }
        }catch (Exception e){
            Utils.writeLog("Exception_HelpActivity_onPause: " + e.toString());
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            MainActivity.currentPage = "helpActivity";
            if(isForeground){
                Utils.writeLog("APP_applicationDidBecomeActive");
            }
        }catch (Exception e){
            Utils.writeLog("Exception_HelpActivity_onRestart: " + e.toString());
        }

    }
}
