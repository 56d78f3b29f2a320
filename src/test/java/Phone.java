import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator in this JVM in place of the phone, and the game begun behind the
 * licence check with its thread held, so that each test steps it itself.
 */
public class Phone
{
    static boolean booted = false;
    static Image screen;

    /* The statics as a new start of the program has them. */
    static void reset()
    {
        GameCanvas.state = 0;
        GameCanvas.stateTimer = 0;
        GameCanvas.frameCounter = -1;
        GameCanvas.resumeLevel = -1;
        GameCanvas.levelIndex = -1;
        GameCanvas.worldIndex = -1;
        GameCanvas.difficulty = 0;
        GameCanvas.introPending = true;
        GameCanvas.pendingCommand = 0;
        GameCanvas.hitEffectIndex = 0;
        GameCanvas.dustIndex = 0;
        GameCanvas.imageData = null;
        GameCanvas.optionFlags = new byte[] { 0, 2, 2, 0, 0, 0, 0, 0 };
        GameCanvas.optionLabels[7] = "Mode : Recruit";
        GameCanvas.screenGraphics = null;
    }

    /* Headless MicroEmulator with no MIDlet: the device, its display and a memory record store. */
    static void boot() throws Exception
    {
        if (!booted)
        {
            booted = true;
            Headless.main(new String[] { "--appclassloader", "system" });
        }
    }

    /**
     * What Midlet.startApp does after the licence check, on the record store as it is. The game
     * thread is held as soon as it runs; the screen is a 96x64 image handed to paint.
     */
    static GameCanvas start() throws Exception
    {
        boot();
        reset();

        GameCanvas canvas = new GameCanvas();
        GameCanvas.instance = canvas;
        canvas.initGame();
        GameCanvas.gameThread.suspend();

        screen = Image.createImage(96, 64);
        canvas.paint(screen.getGraphics());
        return canvas;
    }

    /* start on a phone whose record store is empty. */
    static GameCanvas fresh() throws Exception
    {
        boot();
        RecordStore.openRecordStore("/R6UC.sav", true).closeRecordStore();
        RecordStore.deleteRecordStore("/R6UC.sav");
        return start();
    }

    /* fresh, past the logo to the title. */
    static GameCanvas title() throws Exception
    {
        GameCanvas canvas = fresh();
        step(canvas, 6);
        return canvas;
    }

    /* New Game from the title into play at level 0. */
    static GameCanvas play() throws Exception
    {
        GameCanvas canvas = title();
        key(canvas, -7);
        newGame(canvas);
        return canvas;
    }

    /* New Game from the main menu, a key for each story panel and for the help. */
    static void newGame(GameCanvas canvas)
    {
        choose(canvas, 5);
        stepUntil(canvas, () -> GameCanvas.state == 7);
        key(canvas, 35);
        key(canvas, 35);
        key(canvas, 35);
        stepUntil(canvas, () -> GameCanvas.state == 16);
        key(canvas, 35);
    }

    /* Moves the menu's cursor down to the option and selects it. */
    static void choose(GameCanvas canvas, int option)
    {
        for (int i = 0; i < 8 && GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.menuCursor] != option; i++)
        {
            key(canvas, -2);
        }

        key(canvas, -7);
    }

    static byte[] record() throws Exception
    {
        return GameCanvas.recordStore.getRecord(1);
    }

    static void key(GameCanvas canvas, int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /* Passes of the game loop; in play two passes make one logic tick. */
    static void step(GameCanvas canvas, int passes)
    {
        for (int i = 0; i < passes; i++)
        {
            canvas.updateState();
        }
    }

    static void stepUntil(GameCanvas canvas, BooleanSupplier done)
    {
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            if (i == 20000)
            {
                throw new AssertionError("never came");
            }

            canvas.updateState();
        }
    }

    /* The first attacker in play, not dying and standing still, as {type, slot}; else null. */
    static int[] attacker()
    {
        for (int t = 0; t < 6; t++)
        {
            for (int i = 0; i < GameCanvas.sprites[t].length; i++)
            {
                short[] s = GameCanvas.sprites[t][i];

                if (Midlet.typeTable[t][16] == 0 && (s[0] & 6) == 2 && s[8] == 0)
                {
                    return new int[] { t, i };
                }
            }
        }

        return null;
    }

    /* Steers the crosshair's centre with the digit keys to within 3 pixels of (x, y). */
    static void aim(GameCanvas canvas, int x, int y)
    {
        for (int i = 0; i < 40; i++)
        {
            int dx = x - GameCanvas.playerX - 12;
            int dy = y - GameCanvas.playerY - 12;

            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3)
            {
                return;
            }

            int k = 53 + Integer.signum(dx / 4) + 3 * Integer.signum(dy / 4);

            canvas.keyPressed(k);
            step(canvas, 2);
            canvas.keyReleased(k);
        }
    }

    /* Fires one round with 5, then waits out the cooldown. */
    static void fire(GameCanvas canvas)
    {
        canvas.keyPressed(53);
        step(canvas, 2);
        canvas.keyReleased(53);
        step(canvas, 8);
    }

    /* Plays on while in play and not done: aims at each attacker, lets it snap, and fires. */
    static void shoot(GameCanvas canvas, BooleanSupplier done)
    {
        for (int n = 0; GameCanvas.state == 5 && !done.getAsBoolean(); n++)
        {
            int[] a = attacker();

            if (n == 20000)
            {
                throw new AssertionError("stuck in level " + GameCanvas.levelIndex);
            }

            if (a == null || canvas.playerLocked)
            {
                step(canvas, 2);
                continue;
            }

            short[] s = GameCanvas.sprites[a[0]][a[1]];

            aim(canvas, s[4] - GameCanvas.cameraX + Midlet.typeTable[a[0]][14], s[5] + Midlet.typeTable[a[0]][15]);
            step(canvas, 12);
            fire(canvas);
        }
    }

    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];

        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
