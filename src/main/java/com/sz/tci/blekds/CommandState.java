package com.sz.tci.blekds;

// 保存最近一次警报信息与power状态
class CommandState {
    /**
     * lastCommand stays null until the first setLastCommand. powerOn starts false.
     */
    private static String lastCommand;
    private static boolean powerOn;

    static String getLastCommand() {
        return lastCommand;
    }

    static void setLastCommand(String lastCommand) {
        CommandState.lastCommand = lastCommand;
    }

    static void setPowerOn(boolean powerOn) {
        CommandState.powerOn = powerOn;
    }

    static boolean isPowerOn() {
        return powerOn;
    }
}
