/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): the tone player. There is no
 * tone generator here, so a tone plays silently.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
