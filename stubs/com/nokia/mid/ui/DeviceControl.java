package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API DeviceControl (no registry serves that API). The
 * vibration motor and the backlight are the device's: this only keeps what was asked.
 */
public class DeviceControl {

    public static int vibraFrequency;
    public static long vibraDuration;
    public static int lightNumber;
    public static int lightLevel;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }

    public static void setLights(int number, int level) {
        lightNumber = number;
        lightLevel = level;
    }
}
