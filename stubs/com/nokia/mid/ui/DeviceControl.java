/*
 * Stand-in for the Nokia UI API's DeviceControl, which a Nokia phone supplies and no registry
 * serves. The vibration motor is a device, so this only prints what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Only prints; a Nokia phone vibrates and rejects out-of-range arguments.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("startVibra(" + freq + ", " + duration + ")");
    }
}
