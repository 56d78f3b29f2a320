/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): the vibration motor. There is
 * no motor here, so starting it only says so on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
        System.out.println("vibra " + freq + " for " + duration + " ms");
    }

    public static void stopVibra()
    {
    }
}
