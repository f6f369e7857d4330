/*
 * Turns single status bytes into drawable resource IDs, alert text and error strings, and writes
 * every event to a daily log file. getAlertIcon and getPowerIcon also store what they decode in
 * CommandState, so later reads of the alert text or power flag reflect the most recent call.
 * writeLog appends a timestamped line and then prunes old log files on each call. verifyCommand
 * checks the outer shape of a five-byte command and reports failures through a Toast and the log.
 * startHelpActivity opens HelpActivity with the current screen values, and exitApp ends all tasks
 * and the process.
 */
package com.sz.tci.blekds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 工具类
public class Utils {


    /**
     * 获取电池图标资源ID
     *
     * @param battery 电池电量等级
     * @return int
     */
    public static int getBatteryIcon(byte battery) {
        // Only the four bytes 0x30 to 0x33 map to icons, from rare to most battery; any other byte
        // returns 0.
        int battery_drawable;
        switch (battery) {
            case 0x33:
                battery_drawable = R.mipmap.most_battery_icon;
                break;
            case 0x32:
                battery_drawable = R.mipmap.many_battery_icon;
                break;
            case 0x31:
                battery_drawable = R.mipmap.some_battery_icon;
                break;
            case 0x30:
                battery_drawable = R.mipmap.rare_battery_icon;
                break;
            default:
                battery_drawable = 0;
        }
        return battery_drawable;
    }

    /**
     * 退出本应用
     *
     * @param context 上下文环境
     */
    public static void exitApp(Context context) {
        // On success System.exit ends the process, so the catch only sees failures that happen
        // before it, which are written to the log file.
        try {
            // 结束本应用的所有任务后退出进程
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Each task is finished and removed from the recent-tasks list before the process is
            // killed.
            List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
            for (ActivityManager.AppTask appTask : appTaskList) {
                appTask.finishAndRemoveTask();
            }
            System.exit(0);
        } catch (Exception ex) {
            writeLog("Exception_exitAPP: " + ex.toString());
        }
    }

    /**
     * 写日志文件
     *
     * @param content 日志内容
     */
    public static void writeLog(String content) {
        // The first format prefixes each line and ends with a space so the content follows it
        // directly; the yyyyMMdd format names one file per day and is also used to parse file
        // names during pruning.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        String format_time = dateFormat.format(new Date(System.currentTimeMillis()));
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
        String file_time = fileDateFormat.format(new Date(System.currentTimeMillis()));
        String content_time = format_time + content + "\r\n";
        // If the directory cannot be created the method returns early, so the line is not written
        // and no pruning happens.
        String log_path = Environment.getExternalStorageDirectory() + "/" + "KDSBLE";
        String log_name = "KDSLog_" + file_time + ".log";
        OutputStreamWriter writer;
        File path = new File(log_path);
        File file = new File(path + "/" + log_name);
        // 判断目标路径文件文件夹是否存在，不存在则创建
        if (!path.exists()) {
            if (!path.mkdirs()) {
                return;
            }
        }
        // 判断Log文件是否存在，不存在则创建
        try {
            // A new file first gets a creation line and then the entry; every write opens the file
            // in append mode and closes it right away, so no stream stays open between calls.
            if (!file.exists()) {
                if (file.createNewFile()) {
                    String content_time_created = format_time + "Log_createFileSuccess_file: " + log_name + "\r\n";
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), "utf-8");
                    writer.append(content_time_created);
                    writer.close();
                }
            }
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "utf-8");
            writer.append(content_time);
            writer.close();

        } catch (Exception e) {
            // Not writeLog: it would fail on the same file again and never return.
            e.printStackTrace();
        }

        // 删除七天前的日志文件
        if (path.isDirectory()) {
            // Pruning runs on every call, after the new line has been written.
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    String fileName = f.getName();
                    // A name too short or without a dot is skipped by the catch, like a bad date.
                    try {
                    // The prefix "KDSLog_" is 7 characters long, so this takes the text from index
                    // 7 up to the first dot, which is the yyyyMMdd part of the name.
                    String dateStr = fileName.substring(7, fileName.indexOf("."));

                    // The cutoff keeps the current time of day, while a parsed name gives midnight
                    // of its date. At 10:00, a file dated seven days back parses to midnight,
                    // which is before the cutoff, so it is deleted; a file dated six days back is
                    // kept, and today's file is always kept.
                    Calendar cutoff = Calendar.getInstance();
                    cutoff.add(Calendar.DATE, -7);
                    Date cutoffDate = cutoff.getTime();
                        Date fileDate = fileDateFormat.parse(dateStr);
                        if (fileDate.before(cutoffDate)) {
                            if (f.delete()) {
                                String content_time_delete = format_time + "Log_removeExpiredFolderNamed: " + fileName + "\r\n";
                                // The deletion note is appended to today's log file.
                                writer = new OutputStreamWriter(new FileOutputStream(file, true), "utf-8");
                                writer.append(content_time_delete);
                                writer.flush();
                                writer.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 启动帮助页面
     *
     * @param deviceName       当前连接的设备名
     * @param errorText        显示中的错误文本
     * @param alertText        警报信息
     * @param batteryIconId    电池图标资源ID
     * @param actionModeIconId 修正图标资源ID
     */
    public static void startHelpActivity(String deviceName, String errorText, String alertText, int batteryIconId, int actionModeIconId) {
        writeLog("Page_willAppear: Help");
        // The intent is started from the application context taken from BleApplication, which is
        // why FLAG_ACTIVITY_NEW_TASK is set below.
        Intent intent = new Intent(BleApplication.getContext(), HelpActivity.class);
        // Extra keys are string resources, so HelpActivity must read them with the same resources.
        intent.putExtra(BleApplication.getContext().getString(R.string.name), deviceName);
        intent.putExtra(BleApplication.getContext().getString(R.string.err), errorText);
        intent.putExtra(BleApplication.getContext().getString(R.string.error), alertText);
        intent.putExtra(BleApplication.getContext().getString(R.string.battery), batteryIconId);
        intent.putExtra(BleApplication.getContext().getString(R.string.correction), actionModeIconId);

        // 添加FLAG_ACTIVITY_NEW_TASK否则报错
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BleApplication.getContext().startActivity(intent);
    }

    /**
     * 验证蓝牙发送的命令格式是否正确
     *
     * @param code 发送的命令
     * @return 验证结果
     */
    public static boolean verifyCommand(byte[] code) {
        // Only the length, the first byte (0x31) and the last byte (0x0A) are checked; the three
        // middle bytes are not inspected here.
        boolean verify = false;
        if (code != null && code.length == 5) {
            if (code[0] == 0x31 && code[4] == 0x0A) {
                verify = true;
            }
        }
        if (!verify) {
            try {
                Toast.makeText(BleApplication.getContext(),
                        R.string.instruction_format_error,
                        Toast.LENGTH_SHORT).show();
                String code_desc;
                if (code == null) {
                    code_desc = "Command_formatError_code: [null]";
                } else {
                    // The bytes are logged as signed decimals, so {0x31, 0x0A} becomes "49,10".
                    // substring(1) drops the leading comma; for an empty array it throws, and the
                    // catch logs that exception instead of the byte list.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte codeByte : code) {
                        stringBuilder.append(",").append(codeByte);
                    }
                    stringBuilder = new StringBuilder(stringBuilder.substring(1));
                    code_desc = "Command_formatError_code: [" + stringBuilder + "]";
                }
                writeLog(code_desc);
            } catch (Exception ex) {
                writeLog("Exception_ConnectActivity_formatError: " + ex.toString());
            }
        }
        return verify;
    }
    /**
     * 获取修正类型图标
     *
     * @param bit_state 修正状态
     * @return 需要指定的修正图标
     */
    public static int getCorrectionIcon(byte bit_state) {
        // Every call writes one log line. An unknown byte returns 0 and logs the hidden-icon
        // message.
        int correctionIcon = 0;
        String log="";
        switch (bit_state) {
            case 0x31:
                correctionIcon = R.mipmap.levelling_icon;
                log="Command_showBalanceIcon";
                break;
            case 0x32:
                correctionIcon = R.mipmap.out_of_range_icon;
                log="Command_showOffsetIcon";
                break;
            default:
                correctionIcon = 0;
                log="Command_hiddenCorrectionTypeIcon";
        }
        writeLog(log);
        return correctionIcon;
    }

    /**
     * 获取警报类型图标
     *
     * @param bit_state 警报类型
     * @return 警报图标
     */
    public static int getAlertIcon(byte bit_state) {
        // The alert text is kept in CommandState for later reads. 0x30 clears it to an empty
        // string and returns 0 instead of the warning icon.
        switch (bit_state) {
            case 0x30:
                CommandState.setAlertText("");
                writeLog("Command_hiddenAlertTypeIcon");
                return 0;
            case 0x31:
                CommandState.setAlertText(BleApplication.getContext().getString(R.string.temperature_alert));
                break;
            default:
                // The byte is appended as its decimal value between the two strings, so 0x35
                // inserts 53.
                CommandState.setAlertText(BleApplication.getContext().getString(R.string.other_alert_before)
                        + bit_state + BleApplication.getContext().getString(R.string.other_alert_after));
        }
        writeLog("Command_showAlertIcon: " + CommandState.getAlertText());
        return R.mipmap.warning_icon;
    }

    /**
     * 切换power状态，显示不同的图标
     *
     * @param bit_state 是否开启，0表示未启动，1表示启动
     * @return 开关状态图标
     */
    public static int getPowerIcon(byte bit_state) {
        // Only 0x30 and 0x31 update the stored power flag. Any other byte shows the off icon but
        // leaves the stored flag as it was.
        int powerRes = 0;
        switch (bit_state) {
            case 0x30:
                powerRes = R.mipmap.off_power_icon;
                CommandState.setPowerOn(false);
                break;
            case 0x31:
                powerRes = R.mipmap.on_power_icon;
                CommandState.setPowerOn(true);
                break;
            default:
                powerRes = R.mipmap.off_power_icon;
        }
        return powerRes;
    }

    /**
     * 获取错误信息具体消息
     *
     * @param bit_state 错误类型
     * @return 错误信息
     */
    public static String getErrorMessage(byte bit_state) {
        // Each of the six bytes 0x31 to 0x36 selects one string resource; any other byte returns
        // the empty string.
        String message = "";
        switch (bit_state) {
            case 0x31:
                message = BleApplication.getContext().getString(R.string.error_type);
                break;
            case 0x32:
                message = BleApplication.getContext().getString(R.string.error_command);
                break;
            case 0x33:
                message = BleApplication.getContext().getString(R.string.error_value);
                break;
            case 0x34:
                message = BleApplication.getContext().getString(R.string.error_abnormality);
                break;
            case 0x35:
                message = BleApplication.getContext().getString(R.string.error_connect_fail);
                break;
            case 0x36:
                message = BleApplication.getContext().getString(R.string.error_connect_lost);
                break;
        }
        return message;
    }
}
