import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    public static Midlet instance;

    /**
     * A byte a level, 8 worlds of 3: bits 0..2 the world, 3..4 the panel the camera pans to, 5..6
     * how many attackers may be alive at once.
     */
    public static final byte[] levelInfo =
    {
        0x20, 0x28, 0x50, 0x21, 0x49, 0x51, 0x42, 0x4A, 0x52, 0x43, 0x4B, 0x73,
        0x44, 0x4C, 0x74, 0x45, 0x6D, 0x75, 0x46, 0x6E, 0x76, 0x67, 0x6F, 0x77
    };

    /**
     * Each level's script of {word, startX, startY, targetX, targetY} in world pixels. Word bits
     * 0..4 the type, 5..10 a rectTable index or 63, 11..14 the attached group-7 sprite or 15. A
     * low byte of 255 is a command: 0x1FF slides out, 0x2FF slides in, 0x3FF waits [1] ticks.
     */
    public static final short[][][] levelScripts =
    {
        {
            { 0x1FF, 0, 0, 0, 0 },
            { 0x7FE0, -30, 14, 8, 14 },
            { 0x2FF, 0, 0, 0, 0 },
            { 0x3FF, 20, 0, 0, 0 },
            { 0x7FE6, 40, 64, 40, 40 },
            { 0x7FE0, 100, 14, 60, 14 }
        }, {
            { 0x7802, 160, 64, 160, 10 },
            { 0x7FE1, 56, 12, 100, 12 },
            { 0x7FE0, 196, 14, 134, 14 }
        }, {
            { 0x7FE0, 162, 14, 196, 14 },
            { 0x7FE4, 292, 4, 232, 4 },
            { 0x7FE5, 292, 6, 252, 6 }
        }, {
            { 0x7FE5, -40, 6, 10, 6 },
            { 0x7FE0, 100, 14, 60, 14 }
        }, {
            { 0x07E0, 140, 64, 140, 14 },
            { 0x7FE2, 196, 10, 156, 10 }
        }, {
            { 0x7FE3, 152, 8, 196, 8 },
            { 0x7FE6, 232, 64, 232, 42 },
            { 0x7FE0, 292, 14, 256, 14 }
        }, {
            { 0x7FE0, -30, 14, 10, 14 },
            { 0x7FE2, 100, 10, 56, 10 }
        }, {
            { 0x7FE5, 56, 6, 104, 6 },
            { 0x7FE1, 196, 12, 126, 12 },
            { 0x7FE3, 196, 8, 156, 8 }
        }, {
            { 0x7FE0, 162, 14, 200, 14 },
            { 0x7FE0, 292, 14, 256, 14 },
            { 0x7FE5, 232, -30, 228, 6 }
        }, {
            { 0x7FE2, -40, 10, 8, 10 },
            { 0x7FE0, 100, 14, 60, 14 }
        }, {
            { 0x07E2, 126, 64, 126, 10 },
            { 0x7FE5, 196, 6, 156, 6 }
        }, {
            { 0x7FE0, 162, 14, 196, 14 },
            { 0x7FE3, 292, 8, 252, 8 },
            { 0x7FE0, 232, 64, 228, 14 }
        }, {
            { 0x7FE0, -30, 14, 24, 14 },
            { 0x7FE5, 100, 6, 60, 6 }
        }, {
            { 0x7FE3, 56, 8, 104, 8 },
            { 0x7FE4, 196, 4, 156, 4 },
            { 0x7FE0, 196, 14, 156, 14 }
        }, {
            { 0x7FE2, 152, 10, 196, 10 },
            { 0x7FE0, 232, 64, 228, 14 },
            { 0x7FE5, 292, 6, 254, 6 }
        }, {
            { 0x7FE0, -30, 14, 8, 14 },
            { 0x7FE2, 100, 10, 60, 10 }
        }, {
            { 0x7FE5, 56, 6, 100, 6 },
            { 0x7FE0, 136, 64, 132, 14 },
            { 0x7FE3, 196, 8, 158, 8 }
        }, {
            { 0x7FE2, 152, 10, 196, 10 },
            { 0x7FE1, 232, 64, 226, 12 },
            { 0x7FE0, 292, 14, 258, 14 }
        }, {
            { 0x7FE3, -40, 8, 6, 8 },
            { 0x7FE0, 100, 14, 64, 14 }
        }, {
            { 0x7FE0, 66, 14, 100, 14 },
            { 0x7FE5, 136, -30, 130, 6 },
            { 0x7FE2, 196, 10, 158, 10 }
        }, {
            { 0x7FE0, 162, 14, 196, 14 },
            { 0x7FE0, 232, 64, 228, 14 },
            { 0x7FE0, 292, 14, 260, 14 }
        }, {
            { 0x7FE2, -40, 10, 4, 10 },
            { 0x7FE5, 100, 6, 60, 6 }
        }, {
            { 0x7FE3, 56, 8, 100, 8 },
            { 0x7FE0, 136, 64, 132, 14 },
            { 0x7FE2, 196, 10, 158, 10 }
        }, {
            { 0x7FE5, 152, 6, 196, 6 },
            { 0x7FE3, 232, 64, 226, 8 },
            { 0x7FE0, 292, 14, 258, 14 }
        }
    };

    /**
     * A row per type: first image, width, (unused), resting frame, frame count, frame step,
     * head box l t r b, body box l t r b, aim x y, never attacks, health, lifetime, attack rate,
     * on a kill (0 heals, 1 costs a point, -1 neither).
     */
    public static final byte[][] typeTable =
    {
        { 51, 24, 0, 0, 2, 64, 8, 0, 15, 8, 4, 9, 19, 32, 12, 4, 0, 3, 0, 64, -1 },
        { 53, 32, 0, 0, 2, 64, 11, 0, 20, 10, 6, 11, 25, 44, 16, 5, 1, 1, 0, 64, 1 },
        { 55, 32, 0, 1, 4, 64, 11, 0, 20, 9, 6, 10, 25, 37, 16, 5, 0, 6, 0, 64, -1 },
        { 59, 32, 0, 0, 4, 64, 11, 0, 20, 11, 6, 12, 25, 50, 16, 6, 0, 6, 0, 96, -1 },
        { 64, 24, 0, 0, 3, 64, 0, 0, 23, 9, 0, 10, 23, 18, 12, 9, 1, 1, 100, 64, -1 },
        { 67, 32, 0, 0, 3, 64, 11, 0, 20, 8, 4, 9, 27, 27, 16, 4, 0, 3, 0, 64, -1 },
        { 63, 16, 0, 0, 1, 64, 0, 0, 15, 6, 0, 7, 15, 13, 8, 7, 1, 1, 0, 64, 0 }
    };

    /**
     * Per world, its group-7 sprites {image, x, y, layer}: layer 1 behind the enemies, 2 in front,
     * 3 and 4 behind and in front of the enemy they are attached to.
     */
    public static final short[][][] spriteData =
    {
        { { 44, 12, 40, 1 } },
        { { 49, 136, 40, 4 } },
        { { 46, 204, 42, 2 } },
        { { 45, 126, 8, 3 } },
        { { 47, 28, 4, 1 } },
        { { 50, 24, 12, 1 } },
        { { 44, 204, 40, 2 } },
        { { 48, 136, 30, 1 } }
    };

    /* Clip rectangles {x, y, width, height} in world pixels. */
    public static final short[][] rectTable =
    {
        { 96, 0, 96, 48 }
    };

    boolean started = false;

    /**
     * On the first call only. State 15 is set before the canvas is shown, so the notice is drawn
     * on the first tick.
     */
    protected void startApp()
    {
        if (started)
        {
            return;
        }

        started = true;
        instance = this;

        GameCanvas canvas = new GameCanvas();

        GameCanvas.instance = canvas;
        canvas.initGame();

        // The phone is registered when its IMEI's digits give magicKey.
        if (canvas.parseDigits(System.getProperty("com.nokia.mid.imei")) != GameCanvas.magicKey)
        {
            canvas.setState(15);
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
