package com.sz.tci.blekds;

// 保存最近一次警报信息与power状态
class CommandState {
    /**
     * alertText stays null until the first setAlertText. powerOn starts false.
     */
    private static String alertText;
    private static boolean powerOn;

    static String getAlertText() {
        return alertText;
    }

    static void setAlertText(String alertText) {
        CommandState.alertText = alertText;
    }

    static void setPowerOn(boolean powerOn) {
        CommandState.powerOn = powerOn;
    }

    static boolean isPowerOn() {
        return powerOn;
    }
}
