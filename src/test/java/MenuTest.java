/*
 * Drives the menus by key codes: -1 and -2 move the cursor, -7 opens a menu or selects its row,
 * and 35 leaves help. Phone.choose presses -2 until the row's entry in menuItems is the wanted
 * option, then -7, so the numbers passed to it are option ids, not rows; settings are checked in
 * GameCanvas's statics and in record 1 of the save.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MenuTest
{
    /* Job 3: the main menu from the title; the cursor wraps and scrolls; Continue is greyed. */
    @Test
    public void mainMenuWrapsScrollsAndRefusesGreyedContinue() throws Exception
    {
        GameCanvas canvas = Phone.title();

        // With Continue's flag at 1 the menu opens with the cursor on row 1.
        Phone.key(canvas, -7);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, GameCanvas.menuCursor);
        assertEquals(1, GameCanvas.optionFlags[0]);

        // Rows run 0 to 6 and wrap both ways; each move sets menuScroll to 12 in the key's
        // direction, so up gives -12 and down from row 6 to row 0 gives 12.
        Phone.key(canvas, -1);
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(-12, GameCanvas.menuScroll);
        Phone.key(canvas, -7);
        assertEquals("greyed Continue refused", 3, GameCanvas.state);

        Phone.key(canvas, -1);
        assertEquals(6, GameCanvas.menuCursor);
        Phone.key(canvas, -2);
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(12, GameCanvas.menuScroll);

        // The slide-in and the scroll settle, leaving the black bar behind the chosen row.
        Phone.step(canvas, 8);
        // Eight passes bring menuScroll back to 0, with the bar under y 31 but not y 45.
        assertEquals(0, GameCanvas.menuScroll);
        assertEquals(0, Phone.pixel(50, 31));
        assertEquals(0xFFFFFF, Phone.pixel(50, 45));
    }

    /* Job 4 */
    @Test
    public void soundOptionFlipsItsIconAndSettingAndSaves() throws Exception
    {
        GameCanvas canvas = Phone.title();

        Phone.key(canvas, -7);
        Phone.choose(canvas, 1);
        assertEquals(4, GameCanvas.optionFlags[1]);
        assertFalse(canvas.soundOn);
        // Save byte 5 reads 3 with sound and vibration on, 2 with sound off and 1 with vibration
        // off, which fits sound in bit 0 and vibration in bit 1.
        assertEquals(2, Phone.record()[5]);

        Phone.key(canvas, -7);
        assertEquals(2, GameCanvas.optionFlags[1]);
        assertTrue(canvas.soundOn);
        assertEquals(3, Phone.record()[5]);
    }

    /* Job 5: the option, and the vibra on firing and on being hit while it is on. */
    @Test
    public void vibrationOptionFlipsSavesAndStartsTheVibra() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream vibra = new ByteArrayOutputStream();
        GameCanvas canvas = Phone.play();

        try
        {
            // The vibra is detected as the word vibra on standard output, captured here until the
            // finally block.
            System.setOut(new PrintStream(vibra, true));
            Phone.step(canvas, 40);
            Phone.fire(canvas);
            assertEquals(1, canvas.shots);
            assertTrue(vibra.toString().contains("vibra"));

            vibra.reset();
            // Setting hitSequence to 6 starts the being-hit sequence without an enemy attack.
            canvas.hitSequence = 6;
            Phone.step(canvas, 2);
            assertTrue("hit", vibra.toString().contains("vibra"));
            Phone.step(canvas, 10);

            Phone.key(canvas, -7);
            Phone.choose(canvas, 2);
            assertEquals(4, GameCanvas.optionFlags[2]);
            assertFalse(canvas.vibrationOn);
            assertEquals(1, Phone.record()[5]);

            Phone.choose(canvas, 0);
            vibra.reset();
            Phone.fire(canvas);
            assertEquals(2, canvas.shots);
            assertEquals("", vibra.toString());
        }
        finally
        {
            System.setOut(out);
        }
    }

    /* Job 6: Recruit and Elite; Elite attacks faster and does not reload by itself. */
    @Test
    public void modeOptionSwitchesToEliteAndSaves() throws Exception
    {
        GameCanvas canvas = Phone.title();

        Phone.key(canvas, -7);
        Phone.choose(canvas, 7);
        assertEquals("Mode : Elite", GameCanvas.optionLabels[7]);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(1, Phone.record()[4]);
        Phone.key(canvas, -7);
        assertEquals("Mode : Recruit", GameCanvas.optionLabels[7]);
        assertEquals(0, GameCanvas.difficulty);
        assertEquals(0, Phone.record()[4]);
        Phone.key(canvas, -7);

        Phone.newGame(canvas);
        Phone.stepUntil(canvas, () -> (GameCanvas.sprites[0][2][0] & 2) != 0);
        // Type 0's attack rate in typeTable is 64: 700 * 64 = 44800, and 44800 >> 10 = 43.
        assertEquals("700 * 64 >> 10", 43, GameCanvas.sprites[0][2][15]);

        // Key 48 held 8 passes, 4 ticks, fires one round; eight empty the 8-round gun, and Elite
        // leaves it empty 40 passes on.
        for (int i = 0; i < 8; i++)
        {
            canvas.keyPressed(48);
            Phone.step(canvas, 8);
            canvas.keyReleased(48);
        }

        assertEquals(8, canvas.shots);
        assertEquals(0, GameCanvas.playerStats[7]);
        Phone.step(canvas, 40);
        assertEquals(0, GameCanvas.playerStats[7]);
    }

    /* Job 7: help from the main menu and from the pause menu goes back to that menu. */
    @Test
    public void helpReturnsToTheMenuThatOpenedIt() throws Exception
    {
        GameCanvas canvas = Phone.title();

        Phone.key(canvas, -7);
        Phone.choose(canvas, 3);
        assertEquals(16, GameCanvas.state);
        // Key 35 leaves help for the menu that opened it: state 3 here, state 4 from the pause
        // menu.
        Phone.key(canvas, 35);
        assertEquals(3, GameCanvas.state);

        canvas = Phone.play();
        Phone.key(canvas, -7);
        Phone.choose(canvas, 3);
        assertEquals(16, GameCanvas.state);
        Phone.key(canvas, 35);
        assertEquals(4, GameCanvas.state);
    }

    /* Job 18: pause, Continue, and Main Menu; after progress Continue is open on the main menu. */
    @Test
    public void pauseMenuContinuesOrReturnsToTheTitle() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.step(canvas, 10);
        Phone.key(canvas, -7);
        assertEquals(4, GameCanvas.state);
        // frameCounter stands still while paused and moves by one in the two passes after
        // Continue, one tick.
        int frames = GameCanvas.frameCounter;
        Phone.step(canvas, 10);
        assertEquals("paused", frames, GameCanvas.frameCounter);

        Phone.choose(canvas, 0);
        assertEquals(5, GameCanvas.state);
        Phone.step(canvas, 2);
        assertEquals(frames + 1, GameCanvas.frameCounter);

        Phone.key(canvas, -7);
        // Option 6, Main Menu, goes to the title; after play has begun Continue's flag is 0, so
        // choosing it resumes play.
        Phone.choose(canvas, 6);
        assertEquals(2, GameCanvas.state);
        Phone.key(canvas, -7);
        assertEquals(0, GameCanvas.optionFlags[0]);
        Phone.choose(canvas, 0);
        assertEquals(5, GameCanvas.state);
    }
}
