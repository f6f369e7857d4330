/*
 * Runs the intro page at launch: stores the app version for other pages, asks for storage
 * permission on API 23 and up, then either goes straight to ConnectActivity or shows the intro. A
 * saved preference decides which, defaulting to showing it, and the start button saves the check
 * box choice before moving on. isForeground is cleared before leaving, so the pause and restart
 * logs skip that exit.
 */
package com.sz.tci.blekds;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class StartActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    //保存到偏好设置，决定下次是否显示本页
    private boolean notShowAgain = true;
    /**
     * Set in onCreate and shown by HelpActivity; it stays null if the package lookup fails.
     */
    static String appVersion;
    private boolean isForeground = true;

    //跳转连接设备页
    private void nextPage(){
        Utils.writeLog("Page_willAppear: PeripheralList");
        Intent intent = new Intent(this, ConnectActivity.class);
        startActivity(intent);
        // Cleared so the onPause that follows this finish does not log entering the background.
        isForeground = false;
        finish();
    }

    //请求储存权限
    public void requestStoragePermissions() {
        // Runtime permission requests exist only from API 23; below that the manifest grant
        // applies.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try{
                //验证是否已授权
                if (ActivityCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //弹窗请求储存权限
                    ActivityCompat.requestPermissions(
                            this,
                            Constants.storagePermissions,
                            1
                    );
                }
            } catch (Exception e){
                Utils.writeLog("Exception_StartActivity_verifyStoragePermissions: " + e.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        try{
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = getString(R.string.ver) + info.versionName;
        }catch (Exception e){
            Utils.writeLog("Exception_StartActivity_version: " + e.toString());
        }
        Utils.writeLog("APP_didFinishLaunching");
        requestStoragePermissions();
        preferences = getSharedPreferences(getString(R.string.reminder), MODE_PRIVATE);
        // Defaults to true, so the intro shows until the user has opted out once.
        boolean isReminder = preferences.getBoolean(getString(R.string.is_reminder), true);
        if(!isReminder){
            Utils.writeLog("APP_notShowAgain: true");
            nextPage();
        }else{
            Utils.writeLog("APP_notShowAgain: false");
            TextView versionView = findViewById(R.id.version);
            CheckBox remindCheckBox = findViewById(R.id.checkBox);
            Button startButton = findViewById(R.id.btn_start);
            versionView.setText(appVersion);
            remindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The saved flag is the inverse of the box: checking it makes notShowAgain
                    // false, which is saved as is_reminder so the next launch skips this page;
                    // leaving it unchecked saves true.
                    notShowAgain = !isChecked;
                    Utils.writeLog("Click_Introduce_notShowAgain: " + isChecked);
                }
            });
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled at once, so a second tap cannot save twice or start ConnectActivity
                    // twice.
                    startButton.setEnabled(false);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.is_reminder), notShowAgain);
                    editor.apply();
                    Utils.writeLog("Click_Introduce_nextStep");
                    nextPage();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.writeLog("Page_willDisappear: Introduce");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            Utils.writeLog("Click_Introduce_back");
            //结束APP
            Utils.exitApp(BleApplication.getContext());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only logs when the page is paused other than through nextPage.
        if (isForeground) {
            Utils.writeLog("APP_applicationDidEnterBackground");
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(isForeground){
            Utils.writeLog("APP_applicationDidBecomeActive");
        }
    }
}
