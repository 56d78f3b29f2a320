import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelTest
{
    /* Job 15: the level ends with its attackers; the player slides out, the camera pans, back in. */
    @Test
    public void levelEndPansToTheNextPanel() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.shoot(canvas, () -> GameCanvas.levelIndex == 1);
        assertTrue(canvas.playerLocked);
        Phone.stepUntil(canvas, () -> GameCanvas.playerY == 73);
        assertTrue(GameCanvas.cameraX > 0 && GameCanvas.cameraX < 96);
        Phone.stepUntil(canvas, () -> GameCanvas.playerY == 39);
        assertEquals(96, GameCanvas.cameraX);
        assertFalse(canvas.playerLocked);
    }

    /* The black pixels of a 4x5 digit cell on the screen; the test art draws digit d as d of them. */
    int digit(int x, int y)
    {
        int n = 0;

        for (int i = 0; i < 20; i++)
        {
            n += Phone.pixel(x + i % 4, y + i / 4) == 0 ? 1 : 0;
        }

        return n;
    }

    /**
     * Job 16: the results of world 0, the next title, then world 1 in play, where an enemy's
     * attached sprite draws in front of it.
     */
    @Test
    public void worldEndShowsResultsThenTheNextWorld() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.key(canvas, -6);
        Phone.step(canvas, 2);
        Phone.key(canvas, -6);
        Phone.step(canvas, 2);
        Phone.shoot(canvas, () -> false);
        assertEquals(13, GameCanvas.state);
        assertEquals(2, canvas.hits);
        assertEquals(1, canvas.targetCount);

        // The results redrawn with test digits: digit d's cell in image 7 has its first d pixels set.
        GameCanvas.imageData[7] = new byte[2076];

        for (int d = 0; d < 10; d++)
        {
            for (int i = 0; i < d; i++)
            {
                int bit = i / 4 * 96 + 4 * d + i % 4;
                GameCanvas.imageData[7][bit >> 3] |= 0x80 >> (bit & 7);
            }
        }

        canvas.showResults();
        int shots = canvas.shots;
        int rate = canvas.hits * 100 / shots;
        int[] shown = { digit(64, 35), digit(69, 35), digit(74, 35), digit(64, 41), digit(69, 41),
            digit(64, 47), digit(69, 47), digit(74, 47), digit(64, 53), digit(75, 53), digit(64, 59), digit(69, 59) };
        assertArrayEquals(new int[] { shots / 100, shots / 10 % 10, shots % 10, 0, 2, rate / 100, rate / 10 % 10,
            rate % 10, 1, 1, 0, canvas.bonusCount }, shown);

        Phone.key(canvas, 35);
        assertEquals(14, GameCanvas.state);
        Phone.key(canvas, 35);
        assertEquals(5, GameCanvas.state);
        assertEquals(3, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.worldIndex);
        assertEquals(0, canvas.shots);

        // Level 4: the crate (image 49) is drawn in front of the enemy it is attached to.
        Phone.key(canvas, -6);
        Phone.step(canvas, 2);
        Arrays.fill(GameCanvas.imageData[49], (byte)-1);
        Arrays.fill(GameCanvas.imageData[104], (byte)-1);
        Phone.stepUntil(canvas, () -> GameCanvas.cameraX == 96);
        Phone.step(canvas, 2);
        assertEquals(0xFFFFFF, Phone.pixel(50, 50));
        Phone.stepUntil(canvas, () -> (GameCanvas.sprites[0][2][0] & 2) != 0);
        Phone.step(canvas, 2);
        assertEquals(0, Phone.pixel(50, 50));
    }

    /* Job 20: every level won by shooting its attackers; level 12's picture; the game's end. */
    @Test
    public void wholeGameCanBeWonToTheGameCompletePicture() throws Exception
    {
        GameCanvas canvas = Phone.play();
        boolean picture = false;

        while (GameCanvas.state != 12)
        {
            assertNotEquals("game over", 11, GameCanvas.state);

            if (GameCanvas.state == 5)
            {
                Phone.shoot(canvas, () -> false);
            }
            else
            {
                picture |= GameCanvas.state == 10 && GameCanvas.levelIndex == 12;
                Phone.key(canvas, 35);
            }
        }

        assertTrue(picture);
        assertEquals(23, GameCanvas.levelIndex);
        Phone.key(canvas, 35);
        assertEquals(3, GameCanvas.state);
        assertEquals("Continue greyed", 1, GameCanvas.optionFlags[0]);
    }

    /* Job 13's script in level 0 and 1: slides and a wait, dust, a clip rectangle, animation. */
    @Test
    public void scriptSlidesSceneryRaisesDustAndClips() throws Exception
    {
        GameCanvas canvas = Phone.play();
        short[] scenery = GameCanvas.sprites[7][0];

        Phone.step(canvas, 4);
        assertEquals(-100, scenery[6]);
        Phone.stepUntil(canvas, () -> scenery[4] > 200);
        assertEquals(12, scenery[6]);
        Phone.stepUntil(canvas, () -> GameCanvas.pendingCommand == 0x3FF);
        Phone.step(canvas, 2);
        assertEquals(20, canvas.spawnDelay);
        Phone.stepUntil(canvas, () -> scenery[4] == 12 && scenery[8] == 0);

        Phone.stepUntil(canvas, () -> GameCanvas.dustEffects[0][0] == 3);
        assertEquals(8 + 12 - 8, GameCanvas.dustEffects[0][1]);
        assertEquals(14 + 4 - 6, GameCanvas.dustEffects[0][2]);

        // Level 1's first enemy (type 2, made black) rises behind the clip rectangle's edge at row 48.
        Phone.key(canvas, -6);
        Phone.step(canvas, 2);

        for (int i = 55; i < 59; i++)
        {
            Arrays.fill(GameCanvas.imageData[i], (byte)-1);
            Arrays.fill(GameCanvas.imageData[i + 54], (byte)-1);
        }

        short[] enemy = GameCanvas.sprites[2][1];
        Phone.stepUntil(canvas, () -> (enemy[0] & 2) != 0);
        assertEquals(0, enemy[10] >> 8);
        Phone.stepUntil(canvas, () -> enemy[5] > 12 && enemy[5] < 40);
        Phone.step(canvas, 1);
        assertEquals(0, Phone.pixel(70, 44));
        assertEquals(0xFFFFFF, Phone.pixel(70, 50));
        assertEquals("its resting frame", 1, enemy[10] >> 8);
    }
}
