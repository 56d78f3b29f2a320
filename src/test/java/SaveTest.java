/*
 * JUnit tests drive the game canvas through Phone helpers to check that each exit path ends the
 * game thread, closes the record store and destroys the Midlet, and that a saved record is read
 * back on restart. watchExit must run before the exit key so the replacement Midlet sees
 * destroyApp, and finish runs once state 17 is reached. The restart tests save, call Phone.start,
 * then check the restored counter, options and stats.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class SaveTest
{
    boolean destroyed = false;

    /* The Midlet whose destroyApp run() calls at the end of the game loop. */
    void watchExit()
    {
        Midlet.instance = new Midlet()
        {
            // Sets the flag first, then still runs the normal destruction through super.
            public void destroyApp(boolean unconditional)
            {
                destroyed = true;
                super.destroyApp(unconditional);
            }
        };
    }

    /* Lets the held game thread run to its end. */
    void finish() throws Exception
    {
        GameCanvas.gameThread.resume();
        // The timeout makes a hung thread fail the next assertion instead of blocking the test
        // run.
        GameCanvas.gameThread.join(5000);
        assertFalse(GameCanvas.gameThread.isAlive());
        assertTrue(destroyed);

        try
        {
            // Succeeding here means the store stayed open, so reaching fail is the failure and the
            // caught exception is the pass.
            GameCanvas.recordStore.getNumRecords();
            fail("the record store is still open");
        }
        catch (RecordStoreNotOpenException e)
        {
        }
    }

    /* Job 8 */
    @Test
    public void menuExitEndsTheLoopClosesTheStoreAndDestroysTheMidlet() throws Exception
    {
        GameCanvas canvas = Phone.title();

        watchExit();
        Phone.key(canvas, -7);
        Phone.choose(canvas, 4);
        assertEquals(17, GameCanvas.state);
        finish();
    }

    /* Job 9 */
    @Test
    public void saveAndExitKeyStoresTheGameFromPlay() throws Exception
    {
        GameCanvas canvas = Phone.play();

        watchExit();
        Phone.step(canvas, 20);
        canvas.keyPressed(-12);
        assertEquals(17, GameCanvas.state);

        byte[] record = Phone.record();
        // Rebuilds only the low two little-endian bytes, which match frameCounter only while it
        // stays below 65536, as it does after 20 steps.
        assertEquals(GameCanvas.frameCounter, (record[0] & 0xFF) + ((record[1] & 0xFF) << 8));
        finish();
    }

    /**
     * Job 10, with the record's layout: frameCounter in 3 bytes little-endian, the world's first
     * level, the mode, sound and vibration bits, then the player's stats.
     */
    @Test
    public void restartReadsTheRecordAndContinueResumesTheWorld() throws Exception
    {
        GameCanvas game = Phone.play();

        Phone.key(game, -6);
        Phone.step(game, 2);
        assertEquals(1, GameCanvas.levelIndex);
        Phone.stepUntil(game, () -> GameCanvas.playerY == 39);
        GameCanvas canvas = game;
        Phone.fire(canvas);
        Phone.key(canvas, -7);
        Phone.choose(canvas, 2);
        // 70000 needs all three counter bytes, so the layout is fully exercised.
        GameCanvas.frameCounter = 70000;
        GameCanvas.difficulty = 1;
        canvas.keyPressed(-12);

        // Fixes the stats as they stood at the save, to compare with record bytes 6 onward.
        byte[] stats = GameCanvas.playerStats.clone();
        byte[] record = Phone.record();
        // 70000 is 0x011170, so little-endian gives 0x70, 0x11, 0x01, followed by the level byte
        // 0, mode 1 and the option bits 1.
        assertArrayEquals(new byte[] { 0x70, 0x11, 0x01, 0, 1, 1 }, java.util.Arrays.copyOf(record, 6));
        assertEquals(7, stats[7]);
        assertArrayEquals(stats, java.util.Arrays.copyOfRange(record, 6, record.length));

        canvas = Phone.start();
        assertEquals(70000, GameCanvas.frameCounter);
        assertEquals(0, GameCanvas.resumeLevel);
        assertEquals("Mode : Elite", GameCanvas.optionLabels[7]);
        assertTrue(canvas.soundOn);
        assertFalse(canvas.vibrationOn);
        assertEquals(4, GameCanvas.optionFlags[2]);

        Phone.step(canvas, 6);
        Phone.key(canvas, -7);
        assertEquals(0, GameCanvas.optionFlags[0]);
        Phone.key(canvas, -1);
        Phone.key(canvas, -7);
        assertEquals(5, GameCanvas.state);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(7, GameCanvas.playerStats[7]);
    }

    /* Job 10: a record saved by an option change before any play leaves Continue greyed. */
    @Test
    public void restartAfterASaveBeforeAnyPlayKeepsContinueGreyed() throws Exception
    {
        GameCanvas canvas = Phone.title();

        Phone.key(canvas, -7);
        Phone.choose(canvas, 1);
        // A save made before any play stores -1 in byte 3.
        assertEquals(-1, Phone.record()[3]);

        canvas = Phone.start();
        assertEquals(-1, GameCanvas.frameCounter);
        Phone.step(canvas, 6);
        Phone.key(canvas, -7);
        assertEquals(1, GameCanvas.optionFlags[0]);
        Phone.key(canvas, -1);
        Phone.key(canvas, -7);
        assertEquals(3, GameCanvas.state);
    }
}
