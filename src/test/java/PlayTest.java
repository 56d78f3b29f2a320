/*
 * Plays from New Game through levels 0 and 1 by calling updateState directly, steering with digit
 * keys through Phone's helpers, and checks GameCanvas's statics, the canvas's counters and screen
 * pixels. The crosshair's centre is 12 right of and 12 below playerX and playerY, and the box,
 * health and on-kill numbers below are read from Midlet.typeTable's rows.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class PlayTest
{
    /* Job 11: loading bar, level 0, three story panels, help once, play under the stage banner. */
    @Test
    public void newGameRunsTheStoryAndHelpIntoPlay() throws Exception
    {
        GameCanvas canvas = Phone.title();

        Phone.key(canvas, -7);
        // The second -7 selects the row the menu opens on, starting a game at level 0 with health
        // 3.
        Phone.key(canvas, -7);
        assertEquals("the full loading bar", 0, Phone.pixel(20, 24));
        assertEquals(0xFFFFFF, Phone.pixel(9, 30));
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.playerStats[5]);

        // Story panels are states 7 to 9, each left with key 35; help, state 16, then comes up
        // once in play.
        Phone.step(canvas, 2);
        assertEquals(7, GameCanvas.state);
        Phone.key(canvas, 35);
        assertEquals(8, GameCanvas.state);
        Phone.key(canvas, 35);
        assertEquals(9, GameCanvas.state);
        Phone.key(canvas, 35);
        assertEquals(5, GameCanvas.state);
        Phone.stepUntil(canvas, () -> GameCanvas.state == 16);
        Phone.key(canvas, 35);
        assertEquals(5, GameCanvas.state);

        Phone.step(canvas, 2);
        assertEquals("letterbox", 0, Phone.pixel(47, 5));
        assertEquals("banner", 0, Phone.pixel(30, 38));
        Phone.step(canvas, 40);
        assertEquals(5, GameCanvas.state);
        assertEquals(0, GameCanvas.letterboxHeight);
        assertEquals("the backdrop", 0xFFFFFF, Phone.pixel(47, 5));
    }

    /* Job 12: moves and clamps, the snap onto an enemy, firing keys and cooldown, reloads. */
    @Test
    public void crosshairMovesSnapsAndFires() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.stepUntil(canvas, () -> GameCanvas.playerY == 39);
        canvas.keyPressed(54);
        Phone.step(canvas, 2);
        // Key 54 moves right and 50 up; held long enough, the crosshair stops at x 78 and y -6.
        assertEquals(42, GameCanvas.playerX);
        Phone.step(canvas, 20);
        assertEquals(78, GameCanvas.playerX);
        canvas.keyReleased(54);
        canvas.keyPressed(50);
        Phone.step(canvas, 20);
        canvas.keyReleased(50);
        assertEquals(-6, GameCanvas.playerY);

        // The first enemy stops at (8, 14), its aim point 12, 4 further.
        Phone.stepUntil(canvas, () -> GameCanvas.sprites[0][2][4] == 8 && GameCanvas.sprites[0][2][8] == 0);
        // Type 0's aim point is (12, 4), so at camera 0 this enemy's is (20, 18); the snap puts
        // the centre there, as 8 + 12 = 20 and 6 + 12 = 18.
        Phone.aim(canvas, 26, 24);
        Phone.step(canvas, 12);
        assertEquals(8, GameCanvas.playerX);
        assertEquals(6, GameCanvas.playerY);

        Phone.aim(canvas, 80, 50);
        // 16 passes are 8 ticks, giving 2 rounds and leaving 6 of 8; keys 48 and -11 fire one
        // each.
        canvas.keyPressed(53);
        Phone.step(canvas, 16);
        canvas.keyReleased(53);
        assertEquals("one round each 4 ticks", 2, canvas.shots);
        assertEquals(6, GameCanvas.playerStats[7]);
        canvas.keyPressed(48);
        Phone.step(canvas, 8);
        canvas.keyReleased(48);
        canvas.keyPressed(-11);
        Phone.step(canvas, 8);
        canvas.keyReleased(-11);
        assertEquals(4, canvas.shots);

        // Key 42 refills to 8, and a shot straight after is refused while reloading.
        Phone.key(canvas, 42);
        assertEquals(8, GameCanvas.playerStats[7]);
        Phone.fire(canvas);
        assertEquals("reloading", 4, canvas.shots);
        Phone.step(canvas, 8);
        Phone.key(canvas, 35);
        Phone.step(canvas, 20);

        for (int i = 0; i < 8; i++)
        {
            Phone.fire(canvas);
        }

        assertEquals(12, canvas.shots);
        assertEquals("Recruit reloads an empty gun", 8, GameCanvas.playerStats[7]);
    }

    /* Job 13: spawn within the limit, slide, flash, closing outline, then the hit takes health. */
    @Test
    public void enemyAttackEndsInThePlayerHitSequence() throws Exception
    {
        GameCanvas canvas = Phone.play();

        // The first enemy enters at x -30, from level 0's script, and slides toward x 8.
        Phone.stepUntil(canvas, () -> (GameCanvas.sprites[0][2][0] & 2) != 0);
        assertEquals(-30, GameCanvas.sprites[0][2][4]);
        Phone.step(canvas, 8);
        assertTrue(GameCanvas.sprites[0][2][4] > -30 && GameCanvas.sprites[0][2][4] < 8);

        Phone.stepUntil(canvas, () -> GameCanvas.hitEffects[0][0] > 0);
        assertTrue("a flash first", GameCanvas.hitEffects[0][0] < 24);
        // hitEffects[1] at 65 is the closing outline, drawn black at (20, 10) one pass later.
        Phone.stepUntil(canvas, () -> GameCanvas.hitEffects[1][0] == 65);
        Phone.step(canvas, 1);
        assertEquals("the outline's top edge", 0, Phone.pixel(20, 10));
        // Health falls only once hitSequence has run from 6 down to 0.
        Phone.stepUntil(canvas, () -> canvas.hitSequence == 6);
        assertEquals(3, GameCanvas.playerStats[5]);
        Phone.stepUntil(canvas, () -> canvas.hitSequence == 0);
        assertEquals(2, GameCanvas.playerStats[5]);
        assertEquals(1, canvas.enemiesSpawned);
    }

    /* Job 14: body and head boxes, kills, the health pickup, the hostage. */
    @Test
    public void hitsKillHealAndCost() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.stepUntil(canvas, () -> GameCanvas.sprites[0][2][4] == 8 && GameCanvas.sprites[0][2][8] == 0);
        // The shot is (12, 21) from the enemy at (8, 14): outside type 0's head box 8..15 by 0..8,
        // inside its body box 4..19 by 9..32; body damage 3 meets health 3, and on-kill -1 leaves
        // the player at 3.
        fireAt(canvas, 20, 35);
        assertEquals("3 health, 3 of body damage", 1, canvas.enemiesKilled);
        assertEquals(3, GameCanvas.playerStats[5]);
        assertEquals(1, canvas.hits);

        Phone.stepUntil(canvas, () -> GameCanvas.sprites[6][0][5] == 40);
        assertEquals("the pickup is no target", 0, canvas.targetCount);
        // The type 6 pickup stops at (40, 40); the shot is (8, 4) from it, in its head box 0..15
        // by 0..6, and its on-kill 0 heals without counting as a hit.
        fireAt(canvas, 48, 44);
        assertEquals(4, GameCanvas.playerStats[5]);
        assertEquals(1, canvas.hits);

        Phone.stepUntil(canvas, () -> GameCanvas.sprites[0][2][4] == 60 && GameCanvas.sprites[0][2][8] == 0);
        // (12, 4) from the enemy at (60, 14) lands in the head box.
        fireAt(canvas, 72, 18);
        assertEquals("a head shot heals", 5, GameCanvas.playerStats[5]);
        assertEquals(2, canvas.enemiesKilled);
        assertEquals(1, canvas.bonusCount);

        // Level 1: a body shot leaves 3 of 6; the hostage costs a point.
        Phone.stepUntil(canvas, () -> GameCanvas.levelIndex == 1 && GameCanvas.sprites[2][1][8] == 0 && GameCanvas.sprites[2][1][5] == 10);
        // With the camera at 96 the type 2 enemy at x 160 is at screen x 64; (16, 30) from it is
        // in body box 6..25 by 10..37, not the head box, and each such shot takes 3 of its 6.
        fireAt(canvas, 64 + 16, 10 + 30);
        assertEquals(3, GameCanvas.sprites[2][1][16]);
        fireAt(canvas, 64 + 16, 10 + 30);
        assertEquals(1, canvas.enemiesKilled);
        Phone.stepUntil(canvas, () -> GameCanvas.sprites[1][2][4] == 100 && GameCanvas.sprites[1][2][8] == 0);
        // The type 1 hostage at x 100 is at screen x 4; its on-kill 1 costs a point, 5 to 4.
        fireAt(canvas, 4 + 16, 12 + 30);
        assertEquals(4, GameCanvas.playerStats[5]);
        assertEquals(1, canvas.damageCount);
        assertEquals(1, canvas.targetCount);
    }

    /* Puts the crosshair's centre at (x, y) and fires. */
    void fireAt(GameCanvas canvas, int x, int y)
    {
        // Sets the crosshair outright rather than steering it with keys.
        GameCanvas.playerX = x - 12;
        GameCanvas.playerY = y - 12;
        Phone.fire(canvas);
    }

    /* Job 17: health 0, the game-over screen, the pause menu, the world's first level again. */
    @Test
    public void gameOverRestartsTheWorld() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.key(canvas, -6);
        // By the game-over screen the level is already 0 again, with health 3 and 8 rounds.
        Phone.stepUntil(canvas, () -> GameCanvas.state == 11);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.playerStats[5]);
        assertEquals(8, GameCanvas.playerStats[7]);

        Phone.key(canvas, 35);
        assertEquals(4, GameCanvas.state);
        Phone.choose(canvas, 0);
        assertEquals(5, GameCanvas.state);
        Phone.step(canvas, 20);
        assertEquals(0, GameCanvas.levelIndex);
    }

    /* Job 19 */
    @Test
    public void skipKeyEndsTheLevel() throws Exception
    {
        GameCanvas canvas = Phone.play();

        Phone.key(canvas, -6);
        Phone.step(canvas, 2);
        assertEquals(1, GameCanvas.levelIndex);
        // levelInfo[1] is 0x28, whose bits 3..4 give panel 1.
        assertEquals("the camera pans to panel 1", 256, GameCanvas.cameraTo);
    }

    /* Job 22: a shot plays tone 2 while Sound is on, nothing once it is off. */
    @Test
    public void firingPlaysItsToneOnlyWithSoundOn() throws Exception
    {
        GameCanvas canvas = Phone.play();
        final StringBuilder played = new StringBuilder();

        for (int i = 0; i < GameCanvas.sounds.length; i++)
        {
            final int tone = i;

            // Each Sound becomes one whose play appends its own index, so played lists the tones
            // in order.
            GameCanvas.sounds[i] = new Sound(new byte[0], Sound.FORMAT_TONE)
            {
                public void play(int loops)
                {
                    played.append(tone);
                }
            };
        }

        Phone.stepUntil(canvas, () -> GameCanvas.playerY == 39);
        Phone.fire(canvas);
        assertEquals("2", played.toString());

        Phone.key(canvas, -7);
        // Sound off from the pause menu, then Continue: the second shot counts but plays nothing.
        Phone.choose(canvas, 1);
        Phone.choose(canvas, 0);
        Phone.fire(canvas);
        assertEquals(2, canvas.shots);
        assertEquals("2", played.toString());
    }
}
