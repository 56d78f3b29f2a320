/*
 * Runs a small shooting game on a Nokia full-screen canvas. initGame loads data and starts a
 * thread whose run() loop ticks about every 40 ms: it first lets paint capture the screen
 * Graphics, then calls updateState. During play, even ticks advance the game through updateGame
 * and odd ticks draw it through render, into a 96x64 off-screen buffer that updateState copies to
 * the screen. Images are packed bitmaps read from ImageBank.bin in batches: loadImage marks the
 * rows that are wanted, then a flush reads them. Enemies and scenery live in the shared sprites
 * array of short records, driven by the level scripts and type tables in Midlet. Key handlers run
 * beside the loop and mostly set flags or switch states through setState, and options and progress
 * are kept in one record-store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * initGame must run before the thread starts, because run() and the key handlers depend on the
 * buffers, tables and record store it sets up; the thread itself is started at the end of
 * initGame.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    public static GameCanvas instance;
    public static final long magicKey = 21974121L;

    /* graphics & data */
    public static byte[][] imageData = null;
    /**
     * Each row describes one packed bitmap in ImageBank.bin: width, height, the row holding its
     * transparency mask or -1, byte offset in the file, and byte length. Lengths are width *
     * height / 8, e.g. 96 * 148 / 8 = 1776 for row 0. Offsets rise with the row index, so
     * loadImage can read in one forward pass. A mask row has the same size as the image that names
     * it, e.g. row 0 uses row 70.
     */
    public static final int imageTable[][] =
    {
        {
            96, 148, 70, 0, 1776
        }, {
            96, 96, -1, 1776, 1152
        }, {
            48, 45, 71, 2928, 270
        }, {
            32, 25, 72, 3198, 100
        }, {
            32, 25, 73, 3298, 100
        }, {
            32, 25, 74, 3398, 100
        }, {
            32, 25, 75, 3498, 100
        }, {
            96, 173, -1, 3598, 2076
        }, {
            16, 13, 76, 5674, 26
        }, {
            16, 13, 77, 5700, 26
        }, {
            16, 13, 78, 5726, 26
        }, {
            16, 16, 79, 5752, 32
        }, {
            16, 16, 80, 5784, 32
        }, {
            16, 16, 81, 5816, 32
        }, {
            16, 16, 82, 5848, 32
        }, {
            24, 15, 83, 5880, 45
        }, {
            8, 8, 84, 5925, 8
        }, {
            16, 8, 85, 5933, 16
        }, {
            16, 8, 86, 5949, 16
        }, {
            24, 8, 87, 5965, 24
        }, {
            24, 8, 88, 5989, 24
        }, {
            32, 8, 89, 6013, 32
        }, {
            40, 8, 90, 6045, 40
        }, {
            40, 8, 91, 6085, 40
        }, {
            24, 9, 92, 6125, 27
        }, {
            24, 9, 93, 6152, 27
        }, {
            24, 9, 94, 6179, 27
        }, {
            24, 9, 95, 6206, 27
        }, {
            24, 9, 96, 6233, 27
        }, {
            40, 8, 97, 6260, 40
        }, {
            96, 203, -1, 6300, 2436
        }, {
            32, 9, 98, 8736, 36
        }, {
            32, 9, 99, 8772, 36
        }, {
            96, 192, -1, 8808, 2304
        }, {
            96, 192, -1, 11112, 2304
        }, {
            96, 192, -1, 13416, 2304
        }, {
            96, 192, -1, 15720, 2304
        }, {
            96, 192, -1, 18024, 2304
        }, {
            96, 192, -1, 20328, 2304
        }, {
            96, 192, -1, 22632, 2304
        }, {
            96, 192, -1, 24936, 2304
        }, {
            96, 192, -1, 27240, 2304
        }, {
            96, 64, -1, 29544, 768
        }, {
            96, 64, -1, 30312, 768
        }, {
            72, 24, 100, 31080, 216
        }, {
            32, 48, 101, 31296, 192
        }, {
            72, 22, 102, 31488, 198
        }, {
            40, 48, -1, 31686, 240
        }, {
            16, 13, 103, 31926, 26
        }, {
            32, 22, 104, 31952, 88
        }, {
            48, 46, -1, 32040, 276
        }, {
            24, 33, 105, 32316, 99
        }, {
            24, 33, 106, 32415, 99
        }, {
            32, 45, 107, 32514, 180
        }, {
            32, 45, 108, 32694, 180
        }, {
            32, 38, 109, 32874, 152
        }, {
            32, 38, 110, 33026, 152
        }, {
            32, 38, 111, 33178, 152
        }, {
            32, 38, 112, 33330, 152
        }, {
            32, 51, 113, 33482, 204
        }, {
            32, 51, 114, 33686, 204
        }, {
            32, 51, 115, 33890, 204
        }, {
            32, 51, 116, 34094, 204
        }, {
            16, 14, 117, 34298, 28
        }, {
            24, 19, 118, 34326, 57
        }, {
            24, 19, 119, 34383, 57
        }, {
            24, 19, 120, 34440, 57
        }, {
            32, 28, 121, 34497, 112
        }, {
            32, 28, 122, 34609, 112
        }, {
            32, 28, 123, 34721, 112
        }, {
            96, 148, -1, 34833, 1776
        }, {
            48, 45, -1, 36609, 270
        }, {
            32, 25, -1, 36879, 100
        }, {
            32, 25, -1, 36979, 100
        }, {
            32, 25, -1, 37079, 100
        }, {
            32, 25, -1, 37179, 100
        }, {
            16, 13, -1, 37279, 26
        }, {
            16, 13, -1, 37305, 26
        }, {
            16, 13, -1, 37331, 26
        }, {
            16, 16, -1, 37357, 32
        }, {
            16, 16, -1, 37389, 32
        }, {
            16, 16, -1, 37421, 32
        }, {
            16, 16, -1, 37453, 32
        }, {
            24, 15, -1, 37485, 45
        }, {
            8, 8, -1, 37530, 8
        }, {
            16, 8, -1, 37538, 16
        }, {
            16, 8, -1, 37554, 16
        }, {
            24, 8, -1, 37570, 24
        }, {
            24, 8, -1, 37594, 24
        }, {
            32, 8, -1, 37618, 32
        }, {
            40, 8, -1, 37650, 40
        }, {
            40, 8, -1, 37690, 40
        }, {
            24, 9, -1, 37730, 27
        }, {
            24, 9, -1, 37757, 27
        }, {
            24, 9, -1, 37784, 27
        }, {
            24, 9, -1, 37811, 27
        }, {
            24, 9, -1, 37838, 27
        }, {
            40, 8, -1, 37865, 40
        }, {
            32, 9, -1, 37905, 36
        }, {
            32, 9, -1, 37941, 36
        }, {
            72, 24, -1, 37977, 216
        }, {
            32, 48, -1, 38193, 192
        }, {
            72, 22, -1, 38385, 198
        }, {
            16, 13, -1, 38583, 26
        }, {
            32, 22, -1, 38609, 88
        }, {
            24, 33, -1, 38697, 99
        }, {
            24, 33, -1, 38796, 99
        }, {
            32, 45, -1, 38895, 180
        }, {
            32, 45, -1, 39075, 180
        }, {
            32, 38, -1, 39255, 152
        }, {
            32, 38, -1, 39407, 152
        }, {
            32, 38, -1, 39559, 152
        }, {
            32, 38, -1, 39711, 152
        }, {
            32, 51, -1, 39863, 204
        }, {
            32, 51, -1, 40067, 204
        }, {
            32, 51, -1, 40271, 204
        }, {
            32, 51, -1, 40475, 204
        }, {
            16, 14, -1, 40679, 28
        }, {
            24, 19, -1, 40707, 57
        }, {
            24, 19, -1, 40764, 57
        }, {
            24, 19, -1, 40821, 57
        }, {
            32, 28, -1, 40878, 112
        }, {
            32, 28, -1, 40990, 112
        }, {
            32, 28, -1, 41102, 112
        }, {
            96, 28, -1, 41214, 336
        }
    };
    /**
     * Built once in initGame as a 96x65 black picture with the 96x28 strip of row 124 drawn at y
     * 18; state 1 copies it to the screen only when the record store failed to open, and then
     * drops the reference.
     */
    public static Image menuImage = null;
    /**
     * Holds the current world's 96x192 backdrop, painted in loadWorld from the world's bitmap so
     * that the bitmap's bytes can be freed; drawBackdrop treats its three 64-row bands as
     * side-by-side panels.
     */
    public static Image backdropImage = null;
    /**
     * Kept so loadWorld can repaint backdropImage each time the world changes.
     */
    public static Graphics backdropGraphics = null;

    /**
     * Vertex x offsets of five octagons, eight entries per block, spanning 16, 32, 48, 64 and 80
     * pixels; drawOutline reads the block that starts at w / 2 - 8, e.g. w 32 uses entries 8..15,
     * whose values run 0..31.
     */
    public static final int[] outlineXOffsets =
    {
        0, 4, 11, 15, 15, 11, 4, 0, 0, 9, 22, 31, 31, 22, 9, 0, 0, 14, 33,
        47, 47, 33, 14, 0, 0, 18, 44, 63, 63, 45, 18, 0, 0, 23, 55, 79, 79, 56, 23, 0
    };
    /**
     * Vertex y offsets in the same five blocks of eight, paired entry by entry with
     * outlineXOffsets.
     */
    public static final int[] outlineYOffsets =
    {
        4, 0, 0, 4, 11, 15, 15, 11, 9, 0, 0, 9, 22, 31, 31, 22, 14, 0, 0, 14, 34,
        47, 47, 34, 19, 0, 0, 18, 45, 63, 63, 45, 24, 0, 0, 23, 56, 79, 79, 56
    };

    /**
     * Scratch array for drawOutline: entries 0..7 hold the vertex x values and 8..15 the y values,
     * passed to drawPolygon with those two offsets.
     */
    int[] polygonPoints = null;
    int loadProgress;
    int loadTotal;

    /* state */
    public static final byte defaultStats[] =
    {
        3, 10, 1, 6, 5, 3, 8, 8, 3, 3
    };

    /* UI */
    public static final String[] menuTitles =
    {
        "Main Menu", "Game Paused"
    };
    /**
     * One row per menu (0 main, 1 paused) listing optionLabels indices in display order;
     * handleMenuKey returns the entry under the cursor and keyPressed acts on that value.
     */
    public static final byte[][] menuItems =
    {
        {
            0, 5, 3, 4, 7, 1, 2
        }, {
            6, 0, 3, 4, 1, 2
        }
    };

    /**
     * A 48-entry ease-in/ease-out curve from 0 to 255, used as a fraction of 256: moves compute
     * from + (to - from) * easeTable[progress >> 8] >> 8. Progress starts at 1 and a move ends
     * once progress >> 8 reaches 48, so a step of 512 takes 24 ticks and a step of 1024 takes 12.
     */
    public static final short[] easeTable =
    {
        0, 1, 2, 3, 4, 6, 8, 11, 14, 18, 22, 27, 32, 38, 44, 51, 58, 66, 74, 83, 92, 102,
        112, 123, 134, 144, 154, 163, 172, 180, 188, 195, 202, 208, 214, 219, 224, 229, 232, 238, 241, 244, 246,
        248, 250, 252, 254, 255
    };
    /**
     * Two sets of 16 x and y offsets for the player image, indexed by frameCounter & 15. Set 0
     * gives a slow two-pixel sway; set 1 gives a wider shake, used only on a frame after a shot
     * was fired.
     */
    public static final byte[][][] pathOffsets =
    {
        {
            {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            }, {
                0, -1, -1, -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1
            }
        }, {
            {
                0, -4, 7, 9, -4, -7, 9, 4, -7, 4, 0, -7, -4, -9, 7, 4
            }, {
                0, -7, 4, -9, 7, -4, 4, 9, 0, -7, 9, 7, -9, 7, -4, 7
            }
        }
    };

    static Thread gameThread;
    /**
     * 96x64 back buffer. Play, menus and the title are drawn here, and updateState copies it to
     * the screen whenever a tick sets flush.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirect;
    /**
     * The Graphics last passed to paint. updateState, setState, showLoading and the results
     * animations draw on it directly from the game thread, and updateState does nothing until it
     * is set.
     */
    static Graphics screenGraphics;
    /**
     * DirectGraphics view of screenGraphics, refreshed by paint, used for drawPixels straight to
     * the screen.
     */
    static DirectGraphics screenDirect;
    static boolean started = false;
    /**
     * Current screen mode, assigned only inside setState. run() stops at 17 and skips updateState
     * in 6; the cases in updateState, setState and keyPressed give each value its drawing, its
     * entry action and its keys.
     */
    static int state = 0;
    /**
     * The state before the last change. The help screen (16) returns to it on a key press, and
     * restorePreviousState returns to it after loading.
     */
    static int previousState = -1;
    /**
     * Counts game update ticks; -1 before any game, and saved in the record. setState(3) enables
     * Continue only while it is above 0, and finishing the last level sets it back to 0.
     */
    static int frameCounter = -1;
    /**
     * Tick counter for states 1, 2, 5 and 15. setState does not reset it, so its value carries
     * over from one state to the next; in state 5 its low bit picks update or render.
     */
    static int stateTimer;
    /**
     * True while bufferGraphics has the full 96x64 clip. setClipAndDraw clears it; drawImageAt,
     * drawBackdrop and the banner in render restore the clip only when it is false, which saves a
     * setClip per draw.
     */
    static boolean clipFull = true;
    /**
     * Set by loadRecords when the record store cannot be opened. State 1 then shows menuImage once
     * and moves to state 18, which goes back to 1 on any key.
     */
    static boolean storeError = false;

    /* music */
    public static Sound[] sounds;

    /* menu */
    static Font menuFont;
    static Font titleFont;
    /**
     * True while the menu box, border and title must be drawn again; set by openMenu, and again on
     * each opening frame while menuSlide counts down.
     */
    static boolean menuOpening;
    /**
     * True while the item rows must be drawn again; drawMenu clears it once a scroll has settled.
     */
    static boolean menuRedraw;
    /**
     * Vertical pixel offset of the item list during a scroll: handleMenuKey sets 12 or -12, and
     * drawMenu moves it 4 toward 0 per frame.
     */
    static int menuScroll;
    /**
     * Frames left of the opening animation, 4 down to 0; drawMenu derives a centred clip from it,
     * so the box widens from the middle.
     */
    static int menuSlide;
    /**
     * Index into menuItems of the open menu, or -1 when none is open; drawMenu and handleMenuKey
     * then do nothing.
     */
    static int menuId;
    /**
     * Position of the highlighted entry within menuItems[menuId]; it wraps at both ends.
     */
    static int menuCursor;
    /**
     * Indexed by option id, the values stored in menuItems; toggleMode replaces entry 7 to show
     * the current difficulty.
     */
    static String[] optionLabels =
    {
        "Continue Game        ", "Sound                ", "Vibration            ",
        "Help                 ", "Exit                 ", "New Game             ", "Main Menu            ",
        "Mode : Recruit"
    };
    /**
     * Per option id: flag 1 disables the item and covers it with an overlay, flags 2 and 4 choose
     * which of two icons is drawn beside it, and 8 marks Elite mode. toggleSound and
     * toggleVibration switch between 2 and 4 by subtracting from 6.
     */
    static byte[] optionFlags =
    {
        0, 2, 2, 0, 0, 0, 0, 0
    };

    /**
     * Per imageTable row: true when the row is wanted, so the next mode-2 loadImage keeps or reads
     * its data.
     */
    static boolean[] imageLoaded;
    /**
     * Number of wanted rows whose data is not in memory yet. Modes 0 and 1 keep it in step; mode 2
     * reads those rows and resets it.
     */
    static int pendingLoads;
    /**
     * Record layout: bytes 0..2 hold frameCounter, low byte first; byte 3 the level to resume;
     * byte 4 difficulty; byte 5 sound (value 1) and vibration (value 2); then one byte per
     * playerStats entry.
     */
    static byte[] saveBuffer;

    /* map */
    static short[][][] sprites;
    /**
     * Four effect slots of {phase, x, y} in screen pixels. Phase 0 is free, 1..23 is a short flash
     * animation, and 64..69 is an expanding outline whose end starts the hit shake.
     */
    static byte[][] hitEffects;
    /**
     * Next slot to use in hitEffects; it wraps with & 3, so a fifth effect reuses the oldest slot.
     */
    static int hitEffectIndex;
    /**
     * A queued script command word (low byte 255). Bits 8..11 select the action, which updateState
     * runs at the start of a later update tick before clearing this back to 0.
     */
    static int pendingCommand;
    /**
     * Four dust slots of {countdown, x, y}. The countdown starts at 4, picks the image drawn, and
     * drops by one per update.
     */
    static byte[][] dustEffects;
    /**
     * Next dust slot, wrapping with & 3 like hitEffectIndex.
     */
    static int dustIndex;
    /**
     * Horizontal scroll in pixels, derived as cameraPos * 96 >> 8; sprites are drawn at their x
     * minus this value.
     */
    static int cameraX;
    /**
     * Scroll position in which 256 equals one 96-pixel panel; the pan eases it from cameraFrom to
     * cameraTo.
     */
    static int cameraPos;
    static int cameraFrom;
    static int cameraTo;
    /**
     * Level to load when Continue is chosen, read from the record; -1 when there is none, and
     * startGame clears it after use.
     */
    static int resumeLevel = -1;
    /**
     * Pan progress in 1/256 table steps; 0 while the camera is still.
     */
    int cameraProgress;
    /**
     * Next entry of levelScripts[levelIndex] to run; within a level it only moves forward.
     */
    static int scriptIndex;
    static int levelIndex = -1;
    static int worldIndex = -1;
    /**
     * 0 for Recruit and 1 for Elite. Elite raises the enemy attack speed in spawnEnemy and turns
     * off the automatic reload when the magazine empties.
     */
    static int difficulty = 0;
    /**
     * Destroyed and spawned counts, covering only types whose typeTable[16] is 0; kills reaching
     * spawns is one of the level-completion checks.
     */
    int enemiesKilled;
    int enemiesSpawned;
    /**
     * Ticks left of the blinking sparkle drawn after a hit that healed the player.
     */
    int hitFlash;
    /**
     * Ticks left of blinking on the health meter after any setHealth call.
     */
    int healthFlash;
    /**
     * Ticks left of the moving gain or loss indicator; while it is above 0 the level cannot end.
     */
    int indicatorTimer;
    /**
     * 0 for a gain and 1 for a loss; picks both the image and the direction it moves.
     */
    int indicatorDir;
    /**
     * State requested for the next update tick in state 5, or 0 for none. While it is set,
     * updateGame also runs no script entries.
     */
    int nextState;
    /**
     * Update ticks to wait before the next script spawn.
     */
    int spawnDelay;
    /**
     * Height in pixels of the black bars at the top and bottom. While above 0 the stage banner is
     * shown and no enemy is spawned.
     */
    static int letterboxHeight = 0;
    /**
     * Countdown 6..1 of the screen shake that follows a finished outline effect; step 1 takes one
     * health point.
     */
    int hitSequence;

    /* player */
    boolean fireHeld;
    /**
     * Set on an update tick in which a shot was fired; it makes updatePlayer run the hit test and
     * makes render kick the view.
     */
    boolean firedThisFrame;
    /**
     * True from reload() until its cooldown ends; meanwhile the ammo meter slides.
     */
    boolean reloading;
    /**
     * Update ticks before the next shot; after reload it also counts down the reload time.
     */
    int fireCooldown;
    /**
     * Recoil animation counter: 0 when idle, otherwise it grows by playerStats[2] per tick until
     * it passes 5.
     */
    int recoilTimer;
    /**
     * Keypad digit of the pending move, 1..9 laid out like the keypad, or 0 for none.
     */
    int moveDir;
    /**
     * True while a direction key is down. It keeps moveDir from being cleared and turns off the
     * snap onto targets.
     */
    boolean moveHeld;
    /**
     * True from a level change until the camera pan ends; while set, the letterbox grows.
     */
    boolean cameraMoving;
    /**
     * Set when a level is won or skipped; it is handled at the start of the next update tick.
     */
    boolean levelComplete;
    /**
     * Top-left of the sparkle image: the hit point moved 12 pixels left and 7 up, kept on screen.
     */
    int sparkleX;
    int sparkleY;
    /**
     * Queues the help screen on the first update tick of play, once per launch; Continue after a
     * load clears it instead.
     */
    static boolean introPending = true;
    boolean soundOn;
    boolean vibrationOn;
    /**
     * Player stats, indexed as the code uses them: 0 fire cooldown, 1 reload time, 2 recoil speed,
     * 3 slide speed, 4 maximum health, 5 health, 6 magazine size, 7 ammo, 8 low-ammo blink
     * threshold, 9 shot damage. They are saved after the six header bytes.
     */
    static byte[] playerStats;
    /**
     * Tallies for the results screen, cleared when a world ends or the player dies.
     */
    int shots;
    int hits;
    int bonusCount;
    int damageCount;
    int targetCount;
    /**
     * Start time for the results screen's clock; reset together with the tallies.
     */
    long levelStartTime;
    /**
     * Top-left of the player image in screen pixels; the aim point is 12 pixels right of it and 12
     * down.
     */
    static int playerX;
    static int playerY;
    /**
     * The player's slide progress in the easeTable scheme, 0 when still; moveStep is added on each
     * update.
     */
    static int moveProgress;
    static int moveStep;
    /**
     * Start and end points of the player's slide; each new slide overwrites them.
     */
    static int startX;
    static int startY;
    static int targetX;
    int targetY;
    /**
     * True while the player is off screen or leaving it. It blocks movement and firing, and each
     * transition method checks it so it runs only once.
     */
    boolean playerLocked;

    /* RMS records */
    static RecordStore recordStore = null;

    /**
     * Builds a number from the decimal digits in s and ignores every other character, e.g. "a1b2"
     * gives 12; null gives 0.
     */
    long parseDigits(String s)
    {
        long n;

        if (s == null)
        {
            return 0L;
        }

        n = 0L;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            if (c >= '0' && c <= '9')
            {
                n = 10 * n + (c - '0');
            }
        }

        return n;
    }

    /**
     * Order matters here: each mode-2 loadImage call reads only the rows marked since the previous
     * one. So rows 0, 1 and 124 are marked and read first, row 124 is used, and it is then
     * released again.
     */
    public void initGame()
    {
        bufferImage          = Image.createImage(96, 64);
        bufferGraphics       = bufferImage.getGraphics();
        bufferDirect         = DirectUtils.getDirectGraphics(bufferGraphics);

        // Row 0 also marks its mask row 70, while rows 1 and 124 have no mask; the mode-2 call
        // that follows reads all of them in one pass.
        loadImage(0, 0);
        loadImage(1, 0);
        loadImage(124, 0);
        loadImage(0, 2);

        menuImage = Image.createImage(96, 65);
        Graphics g = menuImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        // Copies the 96x28 bitmap of row 124 to y 18. The copy in menuImage outlives the bitmap,
        // which the next two calls unmark and free.
        drawImageRegion(DirectUtils.getDirectGraphics(g), 124, 0, 0, 18, 96, 28);
        loadImage(124, 1);
        loadImage(0, 2);

        backdropImage        = Image.createImage(96, 192);
        backdropGraphics     = backdropImage.getGraphics();

        // Eight x values and eight y values for drawOutline.
        polygonPoints        = new int[16];

        loadSounds();

        // Enemy and scenery slots. Groups 0..6 are indexed by enemy type and group 7 holds
        // per-world scenery and pickups; each slot is a 20-short record. Field 0 holds flags (1
        // set by initSprite for types used in this world, 2 in play, 4 dying, 8 never attacks); 1
        // the attached group-7 slot or 15 for none; 2..3 slide start; 4..5 position, with x in
        // world pixels; 6..7 slide target; 8 slide progress; 9 its step.
        sprites              = new short[8][][];
        sprites[2]           = new short[2][20];
        sprites[3]           = new short[2][20];
        sprites[4]           = new short[3][20];
        sprites[5]           = new short[3][20];
        sprites[0]           = new short[3][20];
        sprites[1]           = new short[3][20];
        sprites[6]           = new short[1][20];
        // Remaining fields: 10 current frame and 11 the frame it animates toward, both times 256;
        // 12 frame step per tick; 13 ticks left to live, 0 for no limit; 14 attack timer and 15
        // its step; 16 hit points; 17 first image row; 18 rectTable clip index, or 63 for none; 19
        // draw layer.
        sprites[7]           = new short[4][20];

        // Defaults; loadRecords may overwrite both.
        soundOn              = true;
        vibrationOn          = true;

        playerStats          = new byte[defaultStats.length];
        hitEffects           = new byte[4][3];
        dustEffects          = new byte[4][3];

        // Six header bytes plus one per stat, 16 in all with ten stats.
        saveBuffer           = new byte[6 + playerStats.length];

        initFonts();
        // Prepares the main menu so it is ready when state 3 is first shown.
        openMenu(0);

        // Loaded before the start tune plays, so a saved sound-off setting silences it.
        loadRecords();

        if (soundOn)
        {
            playSound((byte)6);
        }

        // The logo state is set before the thread starts, so the first ticks run the logo.
        setState(1);

        started = true;

        // The thread runs run() until state 17.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Reads up to seven tone sounds from music.dat. Each is stored as a two-byte little-endian
     * length followed by that many bytes, e.g. bytes 0x2C 0x01 give 44 + 256 = 300 data bytes. A
     * stream that ends early leaves the remaining entries null.
     */
    public void loadSounds()
    {
        DataInputStream dis = null;
        int i, c;
        byte[] buf = new byte[2];

        sounds          = new Sound[7];
        dis             = new DataInputStream(this.getClass().getResourceAsStream("/music.dat"));

        for (i = 0; i < sounds.length; i++)
        {
            /* a failed sound is skipped, the next one is still read */
            try
            {
                // read returns -1 at the end of the stream, which stops the loop; other read
                // failures are caught below.
                if (dis.read(buf, 0, 1) <= 0)
                {
                    break;
                }

                dis.readFully(buf, 1, 1);

                c = buf[0];

                // buf[0] is signed, so values above 127 arrive negative and are brought back into
                // 0..255 before the length is formed.
                if (c < 0)
                {
                    c += 256;
                }

                byte[] data = new byte[c + buf[1] * 256];

                dis.readFully(data);
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
                data = null;
                System.gc();
            }
            catch (Exception e)
            {
                System.out.println(" load sound failed" + String.valueOf(i));
            }
        }

        try
        {
            dis.close();
        }
        catch (Exception e)  {}
    }

    /**
     * Calling stop() first makes a repeated cue start from the beginning. Any failure, such as a
     * null slot left by loadSounds, is caught and ignored.
     */
    public void playSound(byte index)
    {
        try
        {
            sounds[index].stop();
            sounds[index].play(1);
            DeviceControl.stopVibra();
        }
        catch (Exception e) {}
    }

    /**
     * Sleeps the calling thread; on the game thread this freezes the whole loop for that long, as
     * the logo and story pauses do.
     */
    public void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e) {}
    }

    /**
     * Each pass calls repaint and serviceRepaints first, so paint has stored the screen Graphics
     * before updateState draws. The 40 ms sleep comes after the work, so a tick lasts 40 ms plus
     * that work. Once state is 17 the loop closes the record store and asks Midlet.instance to
     * destroy the app.
     */
    public void run()
    {
        for (;;)
        {
            if (state == 17)
            {
                break;
            }

            repaint();
            serviceRepaints();
            // Any vibration started during the last tick is stopped here, so a buzz lasts about
            // one tick whatever duration was requested.
            DeviceControl.stopVibra();

            // In state 6 only the repaint runs on each tick.
            if (state != 6)
            {
                updateState();
            }

            pause(40);
        }

        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}

        Midlet.instance.destroyApp(true);
    }

    /**
     * Draws a w by h block of image img on g at (x, y). The block starts dst pixels into the
     * bitmap, uses the image's width as scan length, and passes the mask row when the image has
     * one. Empty blocks, and blocks lying wholly left of or above the target, are dropped.
     * Negative x or y are cut off by advancing dst and shrinking w or h; overhang to the right or
     * bottom is left to g's clip.
     */
    public void drawImageRegion(DirectGraphics g, int img, int dst, int x, int y, int w, int h)
    {
        if (w + x <= 0 || h + y <= 0 || w <= 0 || h <= 0)
        {
            return;
        }

        if (y >= 0 && x >= 0)
        {
            g.drawPixels(imageData[img], imageTable[img][2] == -1 ? null : imageData[imageTable[img][2]], dst, imageTable[img][0], x, y, w, h, 0, 1);
        }
        else if (y < 0 && x < 0)
        {
            // e.g. x -5 and y -3 on a 32-wide image start 3 * 32 + 5 = 101 pixels later and draw
            // (w - 5) by (h - 3) at (0, 0).
            g.drawPixels(imageData[img], imageTable[img][2] == -1 ? null : imageData[imageTable[img][2]], dst - y * imageTable[img][0] - x, imageTable[img][0], 0, 0, w + x, h + y, 0, 1);
        }
        else if (y >= 0 && x < 0)
        {
            g.drawPixels(imageData[img], imageTable[img][2] == -1 ? null : imageData[imageTable[img][2]], dst - x, imageTable[img][0], 0, y, w + x, h, 0, 1);
        }
        else if (y < 0 && x >= 0)
        {
            g.drawPixels(imageData[img], imageTable[img][2] == -1 ? null : imageData[imageTable[img][2]], dst - y * imageTable[img][0], imageTable[img][0], x, 0, w, h + y, 0, 1);
        }
    }

    /**
     * Draws a black octagon outline w pixels across in the buffer, for the outline effect. w must
     * equal h and be 16, 32, 48, 64 or 80, which is what render passes: 16 times the phase step.
     */
    public void drawOutline(int x, int y, int w, int h)
    {
        int i = 0;

        if (w != h)
        {
            return;
        }

        for (i = 0; i < 8; i++)
        {
            // e.g. w 48 reads entries 16..23, whose offsets reach 47.
            polygonPoints[i] = x + outlineXOffsets[i + (w >> 1) - 8];
            polygonPoints[i + 8] = y + outlineYOffsets[i + (w >> 1) - 8];
        }

        // 0xFF000000 is opaque black in the ARGB colour that drawPolygon takes.
        bufferDirect.drawPolygon(polygonPoints, 0, polygonPoints, 8, 8, 0xFF000000);
    }

    /**
     * Draws the whole image with its top-left at (col, row) in the buffer, cutting its height at
     * the bottom edge, e.g. a 25-row image at row 55 draws 9 rows. If a clipped draw left the clip
     * narrowed, the full view is restored first.
     */
    public void drawImageAt(int img, int col, int row)
    {
        if (!clipFull)
        {
            bufferGraphics.setClip(0, 0, 96, 64);
            clipFull = true;
        }

        drawImageRegion(bufferDirect, img, 0, col, row, imageTable[img][0], 64 - row < imageTable[img][1] ? 64 - row : imageTable[img][1]);
    }

    /**
     * Like drawImageAt but limited to the rectangle (x, y, w, h). That clip is left in place and
     * clipFull is cleared, so the next full-view draw restores it.
     */
    public void setClipAndDraw(int img, int col, int row, int x, int y, int w, int h)
    {
        bufferGraphics.setClip(x, y, w, h);
        clipFull = false;
        drawImageRegion(bufferDirect, img, 0, col, row, imageTable[img][0], 64 - row < imageTable[img][1] ? 64 - row : imageTable[img][1]);
    }

    /**
     * Copies a w by h cell of image img to (x, y). The source starts at pixel (col, row), moved
     * frame cells across and cellRow cells down. The caller's clip is restored afterwards.
     */
    public void drawClippedImage(int col, int row, int img, int frame, int cellRow, int x, int y, int w, int h)
    {
        // The clip is saved because clipRect only narrows the current clip, which must be given
        // back afterwards.
        int px  = bufferGraphics.getClipX();
        int py  = bufferGraphics.getClipY();
        int pw  = bufferGraphics.getClipWidth();
        int ph  = bufferGraphics.getClipHeight();

        bufferGraphics.clipRect(x, y, w, h);
        // The source offset picks a cell: col, plus scanline (row + cellRow * h) times the image
        // width, plus frame * w. For example, digit 3 in drawDigit starts 12 pixels into the first
        // scanline of image 7.
        drawImageRegion(bufferDirect, img, col + (row + cellRow * h) * imageTable[img][0] + frame * w, x, y, w, h);
        bufferGraphics.setClip(px, py, pw, ph);
    }

    /**
     * backdropImage stacks three 96x64 panels that together form one 288-pixel-wide strip. Panel k
     * is drawn 96k to the right and 64k higher, so only its own rows show. Example: cameraX 40
     * puts panel 0 at x -40 and panel 1 at x 56.
     */
    public void drawBackdrop(int x, int y)
    {
        if (!clipFull)
        {
            bufferGraphics.setClip(0, 0, 96, 64);
            clipFull = true;
        }

        // A panel is drawn only when it overlaps the view: cameraX 0 draws panel 0 alone, 96 draws
        // panel 1 alone, and 150 draws panels 1 and 2. x and y shift every panel; the hit shake
        // and the firing kick use this.
        if (cameraX < 96)
        {
            bufferGraphics.drawImage(backdropImage, -cameraX + x, y, Graphics.TOP | Graphics.LEFT);
        }

        if (cameraX > 0 && cameraX < 192)
        {
            bufferGraphics.drawImage(backdropImage, -cameraX + x + 96, y - 64, Graphics.TOP | Graphics.LEFT);
        }

        if (cameraX > 96)
        {
            bufferGraphics.drawImage(backdropImage, -cameraX + x + 192, y - 128, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Digits are 4x5 cells side by side at the top-left of image 7, so digit d starts 4 * d pixels
     * in.
     */
    public void drawDigit(int x, int y, int digit)
    {
        drawClippedImage(0, 0, 7, digit, 0, x, y, 4, 5);
    }

    /**
     * One tick of whatever the current state needs, drawn into the buffer; setting flush copies
     * the buffer to the screen at the end. Nothing is drawn until paint has supplied
     * screenGraphics, and state 0 does nothing.
     */
    public void updateState()
    {
        int i = 0;

        boolean flush = false;

        // Requests a paint so that screenGraphics gets set, then skips this tick.
        if (screenGraphics == null)
        {
            try
            {
                repaint();
                serviceRepaints();
            }
            catch (Exception e)  {}

            return;
        }

        if (state == 0)
        {
            return;
        }

        switch (state)
        {
            /* logo */
            case 1:
                // After a failed record-store open, the prepared menuImage goes straight to the
                // screen and the state moves to 18; a key press there returns to this state with
                // storeError already cleared.
                if (storeError)
                {
                    screenGraphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    menuImage = null;
                    storeError = false;
                    setState(18);
                    break;
                }

                stateTimer++;

                // The first two ticks draw the first logo on black: a 96x49 block from the top of
                // image 1, placed at y 7.
                if (stateTimer <= 2)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 96, 64);
                    screenGraphics.fillRect(0, 0, 96, 64);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 96, 64);
                    drawClippedImage(0, 0, 1, 0, 0, 0, 7, 96, 49);
                    flush = true;
                }

                // Each logo screen is held by blocking the thread for 2 s.
                if (stateTimer == 3 || stateTimer == 5)
                {
                    pause(2000);
                }

                if (stateTimer == 4)
                {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 96, 64);
                    // The second screen joins two bands of image 1, scanlines 49..76 and 77..95,
                    // placed at y 4 and y 38.
                    drawClippedImage(0, 49, 1, 0, 0, 0, 4, 96, 28);
                    drawClippedImage(0, 77, 1, 0, 0, 0, 38, 96, 19);
                    flush = true;
                }

                if (stateTimer == 6)
                {
                    // Image 1 is only unmarked here; the next mode-2 load frees its data.
                    loadImage(1, 1);
                    setState(2);
                }

                break;

            /* title screen */
            case 2:
                stateTimer++;
                drawImageAt(0, 0, 0);

                // The prompt shows on 12 of every 16 ticks: it is hidden while stateTimer & 15 is
                // 0..3.
                if ((stateTimer & 0xf) >= 4)
                {
                    drawClippedImage(0, 141, 0, 0, 0, 67, 57, 22, 7);
                }

                // A 7x5 marker bobs one pixel per tick: y runs 57, 58, 59, 60, 61, 60, 59, 58 over
                // eight ticks.
                drawClippedImage(54, 141, 0, 0, 0, 89, (stateTimer & 4) == 0 ? 57 + (stateTimer & 3) : 57 + (4 - (stateTimer & 3)), 7, 5);

                flush = true;
                break;

            /* main menu */
            case 3:
                // drawMenu paints only when something changed, but the buffer is still copied on
                // every tick.
                drawMenu();
                flush = true;
                break;

            /* pause menu */
            case 4:
                drawMenu();
                flush = true;
                break;

            /* unregistered copy notice */
            case 15:
                // The notice goes straight to the screen and is never redrawn, so it stays until a
                // key moves to state 17.
                if (stateTimer == 0)
                {
                    screenGraphics.setClip(0, 0, 101, 64);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(0, 0, 101, 64);
                    screenGraphics.setColor(0);
                    screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    screenGraphics.drawString("This game is not\nregistered for your\nphone. Please visit\nwww.games.example\nto buy your own\ncopy.", 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                stateTimer++;
                break;

            /* main game loop */
            case 5:
                // Even ticks update and odd ticks render, so the game advances and redraws at half
                // the tick rate.
                if ((stateTimer & 1) == 0)
                {
                    // Checks run in priority order: a requested state change, the intro help
                    // screen, the hit shake, then level completion. Each early break leaves the
                    // outer switch before stateTimer++, so the next tick is again an update tick,
                    // and the shake steps on every tick with no render in between.
                    if (nextState != 0)
                    {
                        setState(nextState);
                        nextState = 0;
                        break;
                    }

                    // Queues the help screen for the next update tick; a key there returns to
                    // play, because previousState is 5.
                    if (introPending)
                    {
                        introPending = false;
                        nextState = 16;
                        break;
                    }

                    // The shake freezes play. Step 6 buzzes and plays sound 4; steps 5..2 redraw
                    // the backdrop 2 pixels left, up, right and down; step 1 recentres it and
                    // takes one health point. Every step draws image 2 at (24, 9) over the
                    // backdrop.
                    if (hitSequence > 0)
                    {
                        switch (hitSequence)
                        {
                            case 6:
                                if (vibrationOn)
                                {
                                    DeviceControl.startVibra(50, 200);
                                }
                                if (soundOn)
                                {
                                    playSound((byte)4);
                                }

                                break;

                            case 5:
                                drawBackdrop(-2, 0);
                                break;

                            case 4:
                                drawBackdrop(0, -2);
                                break;

                            case 3:
                                drawBackdrop(2, 0);
                                break;

                            case 2:
                                drawBackdrop(0, 2);
                                break;

                            case 1:
                                drawBackdrop(0, 0);
                                setHealth(playerStats[5] - 1, false);
                                break;

                            default:
                                break;
                        }

                        drawImageAt(2, 24, 9);
                        flush = true;

                        hitSequence--;
                        break;
                    }

                    // advanceLevel may run the whole blocking results sequence on this thread
                    // before it returns.
                    if (levelComplete)
                    {
                        advanceLevel(false);
                        levelComplete = false;
                        break;
                    }

                    // The action comes from bits 8..11. Each case clears pendingCommand so
                    // updateGame can queue the next script command.
                    switch (pendingCommand & 0xf00)
                    {
                        /* slide out */
                        case 0x100:
                            // Group-7 slot 0 slides to x -100 over 24 ticks, at step 512.
                            setTarget(7, 0, -100, Midlet.spriteData[0][0][2], 512);
                            pendingCommand = 0;
                            break;

                        /* slide in */
                        case 0x200:
                            // Slot 0 jumps to x 300, then slides back to the position stored in
                            // Midlet.spriteData[0][0].
                            setPosition(7, 0, 300, Midlet.spriteData[0][0][2]);
                            setTarget(7, 0, Midlet.spriteData[0][0][1], Midlet.spriteData[0][0][2], 512);
                            pendingCommand = 0;
                            break;

                        /* delay */
                        case 0x300:
                            // The delay comes from the command's own entry, at scriptIndex - 1,
                            // because updateGame moved past that entry when it queued the command.
                            spawnDelay = Midlet.levelScripts[levelIndex][scriptIndex - 1][1];
                            pendingCommand = 0;
                            break;

                        default:
                            break;
                    }

                    // updateGame runs before frameCounter counts the tick, so frame-based checks
                    // inside it see the old value.
                    updateGame();
                    frameCounter++;
                }
                else
                {
                    render();
                    flush = true;
                }

                stateTimer++;
                break;

            default:
                break;
        }

        if (flush)
        {
            // Copies the buffer to the screen. During play, a white band over rows 63..66 and a
            // white line over column 95 are then painted, and the previous colour is restored.
            screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (state == 5)
            {
                i = screenGraphics.getColor();
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 63, 96, 4);
                screenGraphics.drawLine(95, 0, 95, 65);
                screenGraphics.setColor(i);
            }
        }
    }

    /**
     * Only records the Graphics. All drawing happens on the game thread, through updateState,
     * after serviceRepaints returns.
     */
    public void paint(Graphics g)
    {
        screenGraphics = g;
        screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
    }

    /**
     * Switches state and runs the new state's one-time entry action. Asking for the current state
     * again is ignored, so entry actions never repeat without a real change.
     */
    public void setState(int t)
    {
        int i = 0;

        if (state == t)
        {
            return;
        }

        previousState = state;
        state = t;

        switch (state)
        {
            /* main menu */
            case 3:
                // The title image is redrawn into the buffer as the background for the menu.
                drawImageAt(0, 0, 0);
                openMenu(0);

                // Continue is enabled (flag 0) only when frameCounter is above 0; otherwise flag 1
                // greys it out, and handleMenuKey refuses it.
                if (frameCounter > 0)
                {
                    optionFlags[0] = 0;
                    break;
                }

                optionFlags[0] = 1;
                break;

            /* pause menu */
            case 4:
                openMenu(1);
                optionFlags[0] = 0;
                break;

            /* main game */
            case 5:
                // Closing the menu makes drawMenu and handleMenuKey do nothing during play.
                openMenu(-1);
                bufferGraphics.setColor(0);
                break;

            /* story */
            case 7:
                // Story screens draw straight to the screen. States 7, 8 and 9 show the 64-row
                // bands at scanlines 0, 64 and 128 of the 96x192 image 41, advancing one band per
                // key press.
                drawImageRegion(screenDirect, 41, 0, 0, 0, imageTable[41][0], imageTable[41][1]);
                break;

            case 8:
                drawImageRegion(screenDirect, 41, 0, 0, -64, imageTable[41][0], imageTable[41][1]);
                break;

            case 9:
                drawImageRegion(screenDirect, 41, 0, 0, -128, imageTable[41][0], imageTable[41][1]);
                break;

            case 10:
                // State 10 shows image 42, 96x64, as a single page.
                drawImageRegion(screenDirect, 42, 0, 0, 0, imageTable[42][0], imageTable[42][1]);
                break;

            case 11:
                // Shows image 30 from scanline 64 onward, then the calling thread sleeps for 2 s.
                drawImageRegion(screenDirect, 30, 0, 0, -64, imageTable[30][0], imageTable[30][1]);
                pause(2000);
                break;

            case 12:
                // Shows image 43, then the calling thread sleeps for 2 s.
                drawImageRegion(screenDirect, 43, 0, 0, 0, imageTable[43][0], imageTable[43][1]);
                pause(2000);
                break;

            case 16:
                // The help screen shows image 0 from scanline 64, with a black line along the
                // bottom edge.
                drawImageRegion(screenDirect, 0, 0, 0, -64, imageTable[0][0], imageTable[0][1]);
                i = screenGraphics.getColor();
                screenGraphics.setColor(0);
                screenGraphics.drawLine(-2, 64, 96, 64);
                screenGraphics.setColor(i);
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the UI thread. Key code -12 saves and quits from any state; other keys depend on the
     * state, and states not listed here ignore them.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode == -12)
        {
            saveRecords();
            setState(17);
            return;
        }

        switch (state)
        {
            /* ignore keypress */
            case 0:
                return;

            /* title screen */
            case 2:
                if (keyCode == -7)
                {
                    setState(3);
                }

                break;

            /* main menu / pause menu */
            case 3:
            case 4:
                // handleMenuKey has already updated the menu display; it returns the option id, or
                // -1 for no action.
                switch (handleMenuKey(keyCode))
                {
                    /* continue */
                    case 0:
                        // After a load from the record, Continue restarts the saved level and
                        // skips the help screen; otherwise it simply returns to the running game.
                        if (resumeLevel >= 0)
                        {
                            introPending = false;
                            startGame(false);
                        }

                        setState(5);
                        break;

                    /* sound */
                    case 1:
                        // toggleSound inside handleMenuKey has already flipped the icon; here the
                        // setting itself flips and is saved.
                        soundOn = !soundOn;

                        saveRecords();
                        break;

                    /* vibration */
                    case 2:
                        vibrationOn = !vibrationOn;

                        saveRecords();
                        break;

                    /* help */
                    case 3:
                        setState(16);

                        break;

                    /* exit */
                    case 4:
                        setState(17);
                        break;

                    /* new game */
                    case 5:
                        try
                        {
                            // Shows the loading bar at once, because startGame may read many
                            // images; a failure to draw is ignored.
                            showLoading(0, 1);
                        }
                        catch (Exception e)  {}

                        startGame(true);
                        setState(5);
                        break;

                    /* main menu */
                    case 6:
                        // Goes back to the title screen, where the select key opens the main menu.
                        setState(2);
                        break;

                    /* mode */
                    case 7:
                        // Matches the label change that toggleMode made inside handleMenuKey.
                        difficulty = 1 - difficulty;

                        saveRecords();
                        break;
                }

                break;

            /* main game */
            case 5:
                // Digits set a keypad direction (2 up, 8 down, 4 left, 6 right, the corners
                // diagonal); the move happens on the next update tick.
                switch (keyCode)
                {
                    case KEY_NUM3:
                        moveDir = 3;
                        moveHeld = true;
                        break;

                    case KEY_NUM9:
                        moveDir = 9;
                        moveHeld = true;
                        break;

                    case KEY_NUM7:
                        moveDir = 7;
                        moveHeld = true;
                        break;

                    case KEY_NUM1:
                        moveDir = 1;
                        moveHeld = true;
                        break;

                    case KEY_NUM2:
                        moveDir = 2;
                        moveHeld = true;
                        break;

                    case KEY_NUM4:
                        moveDir = 4;
                        moveHeld = true;
                        break;

                    case KEY_NUM6:
                        moveDir = 6;
                        moveHeld = true;
                        break;

                    case KEY_NUM8:
                        moveDir = 8;
                        moveHeld = true;
                        break;

                    // Keys 0 and 5 and code -11 hold fire; * and # reload at once.
                    case KEY_NUM0:
                    case KEY_NUM5:
                        fireHeld = true;
                        break;

                    case KEY_POUND:
                    case KEY_STAR:
                        reload();
                        break;

                    case -11:
                        fireHeld = true;
                        break;

                    case -7:
                        setState(4);
                        break;

                    /* skip level */
                    case -6:
                        // Ends the level on the next update tick, as if it had been won.
                        levelComplete = true;
                        break;

                    default:
                        break;
                }

                break;

            /* story 1 */
            case 7:
                setState(8);
                break;

            /* story 2 */
            case 8:
                setState(9);
                break;

            /* story 3 */
            case 9:
                setState(5);
                break;

            case 10:
                setState(5);
                break;

            /* game over */
            case 11:
                // Leaves the game-over screen for the pause menu with no state queued.
                nextState = 0;
                setState(4);
                nextState = 0;

                break;

            /* game completed */
            case 12:
                setState(3);
                break;

            /* results screen */
            case 13:
                // showLevelTitle blocks while it wipes in the title for worldIndex. That is still
                // the world just finished, because the next level is loaded only from state 14.
                showLevelTitle();
                setState(14);
                break;

            /* level title */
            case 14:
                // The last level skips the loading bar, because advanceLevel then ends the game
                // instead of loading.
                if (levelIndex != Midlet.levelInfo.length - 1)
                {
                    try
                    {
                        showLoading(0, 1);
                    }
                    catch (Exception e)  {}
                }

                advanceLevel(true);
                setState(5);
                break;

            case 15: /* unregistered copy notice */
                setState(17);
                break;

            case 16: /* help screen */
                // Goes back to wherever help was opened from, either a menu or play.
                setState(previousState);
                break;

            case 18:
                setState(1);
                break;

            default:
                break;
        }
    }

    /**
     * Only play reacts to releases. Releasing any direction key stops the move, even while another
     * direction key is still down.
     */
    protected void keyReleased(int keyCode)
    {
        if (state != 5)
        {
            return;
        }

        switch (keyCode)
        {
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                moveHeld = false;
                break;

            case KEY_NUM0:
            case KEY_NUM5:
                fireHeld = false;
                break;

            case -11:
                fireHeld = false;
                break;

            default:
                break;
        }
    }

    /* Menu */

    public void initFonts()
    {
        // Both fonts are the same medium proportional face; titleFont is used for the highlighted
        // row. The remaining assignments leave the menu closed.
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        menuId = -1;
        menuCursor = -1;
        menuScroll = 0;
        menuSlide = 0;
        menuOpening = false;
        menuRedraw = false;
    }

    /**
     * A valid id opens that menu with the cursor on its second entry (New Game in the main menu,
     * Continue in the pause menu) and starts the four-frame opening. Any other id closes the menu.
     */
    public void openMenu(int menu)
    {
        if (menu >= 0 && menu < menuItems.length)
        {
            menuId = menu;
            menuCursor = 1;
            menuScroll = 0;
            menuSlide = 4;
            menuOpening = true;
        }
        else
        {
            menuId = -1;
        }
    }

    /**
     * Draws the row index places from the cursor (-2..2), wrapping round the list, e.g. with
     * cursor 0 and index -1 the seven-entry main menu draws entry 6. Rows sit 13 pixels apart from
     * y 31, shifted by menuScroll.
     */
    private void drawMenuItem(int index)
    {
        int i = menuCursor + index;

        if (i < 0)
        {
            i += menuItems[menuId].length;
        }
        else if (i >= menuItems[menuId].length)
        {
            i -= menuItems[menuId].length;
        }

        bufferGraphics.drawString(optionLabels[menuItems[menuId][i]], 5, 31 + 13 * index + menuScroll, Graphics.TOP | Graphics.LEFT);

        byte b = optionFlags[menuItems[menuId][i]];

        // Flag 1 covers the row with two 44x13 overlays taken from image 0.
        if ((b & 1) > 0)
        {
            drawClippedImage(0, 128, 0, 0, 0, 3, 30 + 13 * index + menuScroll, 44, 13);
            drawClippedImage(0, 128, 0, 0, 0, 47, 30 + 13 * index + menuScroll, 44, 13);
        }

        // Flag 2 draws a 12x10 icon at x 74 and flag 4 an 11x11 one; with neither flag there is no
        // icon.
        if ((b & 6) > 0)
        {
            if ((b & 2) > 0)
            {
                drawClippedImage(55, 128, 0, 0, 0, 74, 31 + 13 * index + menuScroll, 12, 10);
            }
            else
            {
                drawClippedImage(44, 128, 0, 0, 0, 74, 31 + 13 * index + menuScroll, 11, 11);
            }
        }
    }

    /**
     * Paints the menu into the buffer only on frames that need it. Opening frames draw the box,
     * border, title and divider; redraw frames paint the rows. The clip is reset to the full view
     * at the end.
     */
    public void drawMenu()
    {
        if (!menuOpening && !menuRedraw)
        {
            return;
        }

        if (menuId < 0)
        {
            return;
        }

        if (menuOpening)
        {
            drawClippedImage(22, 141, 0, 0, 0, 57, 57, 32, 7);
            drawClippedImage(54, 141, 0, 0, 0, 89, 58, 7, 5);
        }

        // While opening, the clip is 92 - 22 * menuSlide wide and centred: slide 4 shows a 4-pixel
        // column at x 47, and slide 2 a 48-pixel one at x 25.
        if (menuSlide != 0)
        {
            bufferGraphics.setClip(3 + 11 * menuSlide, 0, 92 - 22 * menuSlide, 64);
        }

        if (menuOpening)
        {
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.fillRect(4, 3, 88, 53);
            bufferGraphics.setColor(0);

            bufferGraphics.drawRect(3, 2, 89, 54);
            bufferGraphics.drawRect(3, 2, 90, 55);
            bufferGraphics.setColor(0);
            bufferGraphics.drawString(menuTitles[menuId], 5, 4, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(4, 16, 91, 16);

            menuRedraw = true;
        }

        if (menuRedraw)
        {
            // clipRect intersects with the current clip, so during the opening the rows are also
            // held inside the widening box.
            bufferGraphics.clipRect(4, 17, 88, 39);

            if (!menuOpening)
            {
                bufferGraphics.fillRect(0, 0, 96, 64);
            }

            menuOpening = false;
            bufferGraphics.setColor(0);
            // The highlight bar sits behind row 0. The other rows are drawn in black first; the
            // selected one is then drawn in white on the bar.
            bufferGraphics.fillRect(4, 30 + menuScroll, 88, 13);
            bufferGraphics.setColor(0);
            bufferGraphics.setFont(menuFont);

            drawMenuItem(-1);
            drawMenuItem(1);

            // During a scroll one extra row is drawn, above or below, because the list starts 12
            // pixels away from its resting place and a fourth row is visible while it settles.
            if (menuScroll > 0)
            {
                drawMenuItem(-2);
            }

            if (menuScroll < 0)
            {
                drawMenuItem(2);
            }

            bufferGraphics.setFont(titleFont);
            bufferGraphics.setColor(0xFFFFFF);
            drawMenuItem(0);

            // The list settles 4 pixels per frame: 12, 8, 4, then 0, and menuRedraw is cleared on
            // the frame drawn at 0.
            if (menuScroll != 0)
            {
                if (menuScroll > 0)
                {
                    menuScroll -= 4;
                }
                else
                {
                    menuScroll += 4;
                }
            }
            else
            {
                menuRedraw = false;
            }
        }

        // Each opening frame asks for another full redraw at the next width.
        if (menuSlide != 0)
        {
            menuOpening = true;
            menuSlide--;
        }

        bufferGraphics.setClip(0, 0, 96, 64);
    }

    /**
     * Switches the flag between 2 and 4, starting at 2 with sound on, so drawMenuItem shows the
     * other icon; the caller flips the setting itself.
     */
    public void toggleSound()
    {
        optionFlags[1] = (byte)(6 - optionFlags[1]);
        menuRedraw = true;
    }

    /**
     * The same swap as toggleSound, for the vibration entry.
     */
    public void toggleVibration()
    {
        optionFlags[2] = (byte)(6 - optionFlags[2]);
        menuRedraw = true;
    }

    /**
     * Value 8 records Elite, so the next call switches back, and the label is replaced to match;
     * neither value sets an icon flag.
     */
    public void toggleMode()
    {
        if ((optionFlags[7] & 8) == 0)
        {
            optionLabels[7] = "Mode : Elite";
            optionFlags[7] = 8;
        }
        else
        {
            optionLabels[7] = "Mode : Recruit";
            optionFlags[7] = 0;
        }

        menuRedraw = true;
    }

    /**
     * Up and down move the cursor with wrap-around and start a scroll. Select flips any toggle's
     * display and returns the option id under the cursor, unless flag 1 disables that entry. Every
     * other case returns -1.
     */
    protected int handleMenuKey(int keyCode)
    {
        byte b = -1;

        if (menuId < 0)
        {
            return -1;
        }

        switch (keyCode)
        {
            case -1: /* up */
                menuCursor--;

                if (menuCursor < 0)
                {
                    menuCursor = menuItems[menuId].length - 1;
                }

                menuRedraw = true;
                menuScroll = -12;
                break;

            case -2: /* down */
                menuCursor++;

                if (menuCursor >= menuItems[menuId].length)
                {
                    menuCursor = 0;
                }

                menuRedraw = true;
                menuScroll = 12;
                break;

            case -7: /* select */
                b = menuItems[menuId][menuCursor];

                // A disabled entry, such as Continue before any game, returns -1, so keyPressed
                // does nothing.
                if ((optionFlags[b] & 1) > 0)
                {
                    return -1;
                }

                switch (b)
                {
                    case 1:
                        toggleSound();
                        break;

                    case 2:
                        toggleVibration();
                        break;

                    case 7:
                        toggleMode();
                        break;

                    default:
                        break;
                }

                return b;

            default:
                break;
        }

        return -1;
    }

    /**
     * newGame true forces a new game. Images 2..32 are only marked here; loadWorld's
     * loadImage(0, 2) reads them.
     */
    public void startGame(boolean newGame)
    {
        // imageData[2] stays null until the first loadWorld flush reads these rows, so they are
        // marked only once.
        if (imageData[2] == null)
        {
            for (int i = 2; i < 33; i++)
            {
                loadImage(i, 0);
            }
        }

        // Continue after a load restarts the saved level with the loaded stats.
        if (resumeLevel >= 0 && !newGame)
        {
            resetPlayer(false);
            loadLevel(resumeLevel);
        }
        else if (frameCounter < 0 || newGame)
        {
            System.arraycopy(defaultStats, 0, playerStats, 0, defaultStats.length);
            resetPlayer(true);

            frameCounter = 0;
            cameraX = 0;
            cameraPos = 0;
            cameraFrom = 0;
            cameraTo = 0;
            shots = 0;
            hits = 0;
            bonusCount = 0;
            damageCount = 0;
            targetCount = 0;
            levelStartTime = System.currentTimeMillis();
            loadLevel(0);
        }

        // Cleared so that a later Continue resumes the running game.
        resumeLevel = -1;
    }

    /**
     * defaults true restores health and ammo from defaultStats; otherwise health is reapplied from
     * the current stats. The player is parked below the 64-row view and then slid up to (36, 39).
     */
    public void resetPlayer(boolean defaults)
    {
        // Clears the shake and firing state so that none of it carries into the restarted level.
        hitSequence = 0;
        fireCooldown = 0;
        recoilTimer = 0;
        fireHeld = false;
        firedThisFrame = false;
        reloading = false;

        if (defaults)
        {
            setHealth(defaultStats[5], false);
            playerStats[7] = defaultStats[7];
        }
        else
        {
            setHealth(playerStats[5], false);
        }

        playerX = 36;
        playerY = 85;
        playerLocked = true;

        beginTransitionIn();
    }

    /**
     * Does nothing when world is already current. Otherwise it unmarks rows 33..69 and marks the
     * images of each enemy type that appears in any script from levelIndex to the end of that
     * world. It then sets up group 7 from spriteData, loads, paints the backdrop into
     * backdropImage, and frees the backdrop bitmap again. loadLevel must set levelIndex first.
     */
    public void loadWorld(int world)
    {
        boolean flag = false;
        int i = 0;

        if (worldIndex == world)
        {
            return;
        }

        cameraProgress = 0;
        cameraX = 0;
        cameraPos = 0;
        cameraFrom = 0;
        cameraTo = 0;
        worldIndex = world;
        // Starts the letterbox tall, so it shrinks toward 9 while the camera pans.
        letterboxHeight = 32;

        for (i = 33; i < 70; i++)
        {
            loadImage(i, 1);
        }

        for (i = 0; i < Midlet.typeTable.length; i++)
        {
            flag = false;

            // Scans this world's remaining levels, starting at levelIndex, for script entries
            // whose low five bits name type i.
            for (int j = levelIndex; j < Midlet.levelInfo.length && (Midlet.levelInfo[j] & 7) == worldIndex && !flag; j++)
            {
                for (int k = 0; k < Midlet.levelScripts[j].length; k++)
                {
                    if ((Midlet.levelScripts[j][k][0] & 31) == i)
                    {
                        flag = true;
                        break;
                    }
                }
            }

            if (flag)
            {
                // The type's images are typeTable[i][4] consecutive rows starting at
                // typeTable[i][0].
                for (int l = 0; l < Midlet.typeTable[i][4]; l++)
                {
                    loadImage(Midlet.typeTable[i][0] + l, 0);
                }

                for (int i1 = 0; i1 < sprites[i].length; i1++)
                {
                    initSprite(i, i1);
                }
            }
            else
            {
                // Types absent from the world get their slot flags cleared, so they are never
                // updated or drawn.
                for (int i1 = 0; i1 < sprites[i].length; i1++)
                {
                    sprites[i][i1][0] = 0;
                }
            }
        }

        // Group 7 is cleared before initPickup fills as many slots as the world's spriteData has
        // rows.
        for (i = 0; i < sprites[7].length; i++)
        {
            sprites[7][i][0] = 0;
        }

        for (i = 0; i < Midlet.spriteData[worldIndex].length; i++)
        {
            initPickup(i);
        }

        loadImage(33 + worldIndex, 0);

        // Worlds 0, 4 and 7 also mark image 41, 42 or 43, which the story states draw.
        switch (world)
        {
            case 0:
                loadImage(41, 0);
                break;

            case 4:
                loadImage(42, 0);
                break;

            case 7:
                loadImage(43, 0);
                break;

            default:
                break;
        }

        // The first flush reads everything marked. The bitmap is then painted into backdropImage,
        // unmarked, and freed by the second flush, since only the painted copy is used afterwards.
        loadImage(0, 2);
        DirectUtils.getDirectGraphics(backdropGraphics).drawPixels(imageData[33 + worldIndex], null, 0, 96, 0, 0, 96, 192, 0, 1);
        loadImage(33 + worldIndex, 1);
        loadImage(0, 2);
    }

    // param i: Level
    void loadLevel(int i)
    {
        int previousLevel = levelIndex;

        levelIndex = i;

        // levelInfo bits 0..2 give the world.
        loadWorld(Midlet.levelInfo[levelIndex] & 7);

        // The pan and letterbox run only when the level changes; restarting the same level keeps
        // the camera still unless the caller sets cameraMoving.
        if (levelIndex != previousLevel)
        {
            cameraMoving = true;
        }

        scriptIndex = 0;

        // The pan runs from the current position (held in cameraFrom) to levelInfo bits 3..4 times
        // 256 (held in cameraTo), e.g. value 2 gives 512, which is cameraX 192.
        cameraFrom = cameraPos;
        cameraTo = ((Midlet.levelInfo[levelIndex] & 0x18) >> 3) << 8;

        // Drops held input so that keys pressed before the change do not carry into the new level.
        fireHeld = false;
        moveHeld = false;
        moveDir = 0;

        // Slides the player out below the view; the end of the pan slides it back in.
        beginTransitionOut();

        // Starts the pan, which updateGame runs until cameraTo is reached.
        cameraProgress = 1;
        enemiesKilled = 0;
        enemiesSpawned = 0;
        // Five update ticks pass before the first spawn.
        spawnDelay = 5;

        // deactivate(true) takes every enemy slot out of play; the pickups in group 7 stay.
        for (int l = 0; l < sprites.length - 1; l++)
        {
            for (int i1 = 0; i1 < sprites[l].length; i1++)
            {
                deactivate(l, i1, true);
            }
        }

        // Frees every hit effect and dust slot.
        for (i = 0; i < hitEffects.length; i++)
        {
            hitEffects[i][0] = 0;
        }

        for (i = 0; i < dustEffects.length; i++)
        {
            dustEffects[i][0] = 0;
        }

        // Saves progress; the save stores worldIndex * 3 as the level to resume.
        saveRecords();

        /* set up dialog */
        switch (levelIndex)
        {
            case 0:
                nextState = 7;
                break;

            case 12:
                nextState = 10;
                break;

            default:
                break;
        }
    }

    /* Draws one stamp of the results screen straight to the screen. */
    public void drawSlot(int glyph, int x, int y)
    {
        // Clips to 7 pixels wide (2 for glyph 7) and 13 high, and takes the 8-pixel column for
        // glyph from scanline 190 of image 30.
        screenGraphics.setClip(x, y, glyph != 7 ? 7 : 2, 13);
        drawImageRegion(screenDirect, 30, 190 * imageTable[30][0] + glyph * 8, x, y, glyph != 7 ? 8 : 2, 13);
    }

    /**
     * Reveals the buffer on the screen in 2-row bands spaced 4 apart, in four passes starting at
     * rows 0, 2, 1 and 3. Each band is pushed out with a repaint and a 1 ms pause, and both clips
     * are reset to the full view at the end.
     */
    public void wipeIn()
    {
        int i = 0;
        int j = 0;

        for (i = 0; i <= 62; i++)
        {
            j = 0;

            if (i <= 15)
            {
                screenGraphics.setClip(0, i << 2, 96, 2);
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                j = 1;
            }

            if (i >= 16 && i <= 31)
            {
                screenGraphics.setClip(0, (i - 16 << 2) + 2, 96, 2);
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                j = 1;
            }

            if (i >= 32 && i <= 47)
            {
                screenGraphics.setClip(0, (i - 32 << 2) + 1, 96, 2);
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                j = 1;
            }

            if (i >= 47)
            {
                screenGraphics.setClip(0, (i - 47 << 2) + 3, 96, 2);
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                j = 1;
            }

            try
            {
                repaint();
                serviceRepaints();
            }
            catch (Exception e) {}

            pause(j);
        }

        bufferGraphics.setClip(0, 0, 96, 64);
        screenGraphics.setClip(0, 0, 96, 64);
    }

    /**
     * Runs the whole results sequence on the game thread and ends in state 13, which waits for a
     * key. State 6 meanwhile makes keyPressed ignore every key but quit. The tallies are drawn
     * into the buffer while the screen shows an animation built from image 30; wipeIn then reveals
     * the buffer over it.
     */
    public void showResults()
    {
        int flushDelay = 0;

        enterLoadingState();
        drawImageAt(30, 0, 0);
        repaint();

        // hits counts every sprite a shot destroys, so it can exceed shots; the rate is then
        // capped at 100, as it is with no shots. For example, 7 hits from 9 shots gives 77.
        int j = shots <= hits ? 100 : shots > 0 ? hits * 100 / shots : 0;
        long l = System.currentTimeMillis() - levelStartTime;

        drawDigit(64, 29, (int)(l / 600000) % 6);  // time: tens of minutes
        drawDigit(69, 29, (int)(l / 60000)  % 10); // time: minutes
        drawDigit(76, 29, (int)(l / 10000)  % 6);  // time: tens of seconds
        drawDigit(81, 29, (int)(l / 1000)   % 10); // time: seconds

        drawDigit(64, 35, shots / 100 % 10);  // shots
        drawDigit(69, 35, shots / 10  % 10);
        drawDigit(74, 35, shots / 1   % 10);

        drawDigit(64, 41, hits / 10); // hits
        drawDigit(69, 41, hits % 10);

        drawDigit(64, 47, j / 100);           // hit rate %
        drawDigit(69, 47, j / 10 % 10);
        drawDigit(74, 47, j % 10);

        drawDigit(64, 53, targetCount - damageCount); // targets minus damage taken
        drawDigit(75, 53, targetCount);       // targets

        drawDigit(64, 59, bonusCount / 10);   // bonus
        drawDigit(69, 59, bonusCount % 10);

        if (soundOn)
        {
            playSound((byte)0);
        }

        screenGraphics.setColor(0);

        // Steps 0..16 close black bars from the top and bottom, 2 pixels per step. Steps 17..48
        // raise a 62-row panel, taken from scanline 128 of image 30, 2 pixels per step until it
        // reaches y 2. Steps 49..60 stamp 12 glyphs 100 ms apart, and the last is held for 1 s.
        for (int i = 0; i <= 60; i++)
        {
            if (i <= 16)
            {
                screenGraphics.fillRect(0, 0, 96, i << 1);
                screenGraphics.fillRect(0, 64 - (i << 1), 96, i << 1);
                flushDelay = 15;
            }

            if (i >= 17 && i <= 48)
            {
                screenGraphics.setClip(1, 64 - (i - 17 << 1), 96, 62);
                drawImageRegion(screenDirect, 30, 128 * imageTable[30][0], 1, 64 - (i - 17 << 1), imageTable[30][0], 62);
                j = screenGraphics.getColor();
                screenGraphics.setColor(0);
                screenGraphics.drawLine(-2, 64, 96, 64);
                screenGraphics.setColor(j);
                flushDelay = 15;
            }

            if (i >= 49)
            {
                flushDelay = 100;

                switch (i - 49)
                {
                    case 0:
                        drawSlot(0, 63, 31);
                        break;

                    case 1:
                        drawSlot(1, 71, 31);
                        break;

                    case 2:
                        drawSlot(2, 79, 31);
                        break;

                    case 3:
                        drawSlot(0, 87, 31);
                        break;

                    case 4:
                        drawSlot(3, 35, 50);
                        break;

                    case 5:
                        drawSlot(2, 43, 50);
                        break;

                    case 6:
                        drawSlot(4, 51, 50);
                        break;

                    case 7:
                        drawSlot(5, 59, 50);
                        break;

                    case 8:
                        drawSlot(1, 67, 50);
                        break;

                    case 9:
                        drawSlot(2, 75, 50);
                        break;

                    case 10:
                        drawSlot(6, 83, 50);
                        break;

                    case 11:
                        drawSlot(7, 92, 50);
                        flushDelay = 1000;
                        break;

                    default:
                        break;
                }
            }

            repaint();
            pause(flushDelay);
        }

        wipeIn();
        setState(13);
    }

    /**
     * Draws 5 scanlines of image 7, starting at scanline glyph, across the full width at y; glyph
     * 6 starts 576 pixels in. The clip is left on that band.
     */
    public void drawTitleGlyph(int glyph, int y)
    {
        bufferGraphics.setClip(0, y, 96, 5);
        drawImageRegion(bufferDirect, 7, glyph * imageTable[7][0], 0, y, imageTable[7][0], 5);
    }

    /**
     * Shows the title for worldIndex: the top 28 rows of image 30, then up to six 5-row strips of
     * image 7 chosen per world. It blocks during wipeIn, which also restores the buffer clip, and
     * for a further 2 s.
     */
    public void showLevelTitle()
    {
        bufferGraphics.fillRect(0, 0, 96, 64);
        bufferGraphics.setClip(0, 0, 96, 28);
        drawImageRegion(bufferDirect, 30, 0, 0, 0, imageTable[30][0], 64);

        switch (worldIndex)
        {
            case 0:
                drawTitleGlyph(6, 31);
                drawTitleGlyph(11, 38);
                drawTitleGlyph(16, 48);
                drawTitleGlyph(21, 55);
                break;

            case 1:
                drawTitleGlyph(27, 31);
                drawTitleGlyph(32, 38);
                drawTitleGlyph(37, 48);
                drawTitleGlyph(42, 55);
                break;

            case 2:
                drawTitleGlyph(48, 34);
                drawTitleGlyph(53, 42);
                drawTitleGlyph(58, 53);
                break;

            case 3:
                drawTitleGlyph(64, 31);
                drawTitleGlyph(69, 40);
                drawTitleGlyph(74, 47);
                drawTitleGlyph(79, 54);
                break;

            case 4:
                drawTitleGlyph(85, 31);
                drawTitleGlyph(90, 38);
                drawTitleGlyph(95, 48);
                drawTitleGlyph(100, 55);
                break;

            case 5:
                drawTitleGlyph(106, 36);
                drawTitleGlyph(111, 48);
                break;

            case 6:
                drawTitleGlyph(117, 29);
                drawTitleGlyph(122, 35);
                drawTitleGlyph(127, 41);
                drawTitleGlyph(132, 47);
                drawTitleGlyph(137, 53);
                drawTitleGlyph(142, 59);
                break;

            case 7:
                drawTitleGlyph(148, 30);
                drawTitleGlyph(153, 38);
                drawTitleGlyph(158, 44);
                drawTitleGlyph(163, 52);
                drawTitleGlyph(168, 58);
                break;

            default:
                break;
        }

        repaint();
        wipeIn();
        pause(2000);
    }

    /**
     * afterResults false comes from play, true from the level title after the results. At the end
     * of a world the first call shows the results and stops; the second resets the tally and moves
     * on.
     */
    public void advanceLevel(boolean afterResults)
    {
        /* last level of the game or of the current world */
        if (levelIndex == Midlet.levelInfo.length - 1 || (Midlet.levelInfo[levelIndex + 1] & 7) != worldIndex)
        {
            if (!afterResults)
            {
                showResults();
                return;
            }

            shots = 0;
            hits = 0;
            bonusCount = 0;
            damageCount = 0;
            targetCount = 0;
            levelStartTime = System.currentTimeMillis();
        }

        // After the last level frameCounter becomes 0, which disables Continue in the main menu,
        // and the completion screen is queued.
        if (levelIndex == Midlet.levelInfo.length - 1)
        {
            if (soundOn)
            {
                playSound((byte)0);
            }

            frameCounter = 0;
            nextState = 12;
        }
        else
        {
            loadLevel(levelIndex + 1);
        }
    }

    /**
     * Starts the current script entry in slot index of its type. Word bits 0..4 give the type,
     * bits 5..10 a rectTable clip index, and bits 11..14 the attached group-7 slot. Fields 1..2
     * give the start point, and fields 3..4 the point it slides to at step 1024.
     */
    public void spawnEnemy(int index)
    {
        short word = Midlet.levelScripts[levelIndex][scriptIndex][0];
        int i = word & 31;

        // Types with typeTable[16] set never attack.
        if (Midlet.typeTable[i][16] != 0)
        {
            // Set before initEnemy so that its attack timer stays off.
            sprites[i][index][0] |= 8;
        }

        sprites[i][index][16] = Midlet.typeTable[i][17];

        int x = Midlet.levelScripts[levelIndex][scriptIndex][1];
        int y = Midlet.levelScripts[levelIndex][scriptIndex][2];
        // Base speed for the attack timer. Recruit starts at 550 and rises 125 per level to 925
        // from level 3; Elite starts at 700 and rises 175 to 1225. For example, Recruit level 2
        // gives 800; with typeTable[19] of 64 the step is 50, so one 4096-unit cycle lasts about
        // 82 update ticks.
        int step = difficulty != 0 ? levelIndex > 3 ? 1225 : 700 + levelIndex * 175 : levelIndex > 3 ? 925 : 550 + levelIndex * 125;
        int attached = (word & 30720) >> 11;
        int clip = (word & 2016) >> 5;

        initEnemy(i, index, x, y, step, attached, clip);
        setTarget(i, index, Midlet.levelScripts[levelIndex][scriptIndex][3], Midlet.levelScripts[levelIndex][scriptIndex][4], 1024);

        // Attacking types count toward the spawn limit and completion; other types, except 6,
        // count as targets for the results.
        if (Midlet.typeTable[i][16] == 0)
        {
            enemiesSpawned++;
        }
        else if (i != 6)
        {
            targetCount++;
        }
    }

    /* The hit test. */
    public void checkHits(int i, int j)
    {
        int k = 0;

        for (int i1 = 0; i1 < sprites.length - 1; i1++)
        {
            for (int j1 = 0; j1 < sprites[i1].length; j1++)
            {
                // hitSprite returns non-zero only when this shot destroys the sprite, so hits
                // counts kills; a return of 1 means the shot also healed the player.
                k = hitSprite(i1, j1, i, j, playerStats[9]);

                if (k != 0)
                {
                    if (Midlet.typeTable[i1][16] == 0)
                    {
                        hits++;

                        if (soundOn)
                        {
                            if (k == 1)
                            {
                                playSound((byte)5);
                            }
                            else
                            {
                                playSound((byte)3);
                            }
                        }
                    }

                    // typeTable[20] on a kill: 0 heals one point while below max, 1 costs one
                    // point, other values do neither.
                    switch (Midlet.typeTable[i1][20])
                    {
                        case 0:
                            if (playerStats[5] < playerStats[4])
                            {
                                setHealth(playerStats[5] + 1, true);

                                if (soundOn)
                                {
                                    playSound((byte)5);
                                }
                            }

                            break;

                        case 1:
                            setHealth(playerStats[5] - 1, true);
                            damageCount++;

                            if (soundOn)
                            {
                                playSound((byte)4);
                            }

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the value without clamping. With indicate set, the indicator runs for 36 ticks:
     * direction 0 for a gain, 1 otherwise, including an equal value.
     */
    public void setHealth(int value, boolean indicate)
    {
        byte old = playerStats[5];
        playerStats[5] = (byte)value;
        // Every change makes the meter blink for 24 ticks.
        healthFlash = 24;

        if (indicate)
        {
            indicatorTimer = 36;
            indicatorDir = value > old ? 0 : 1;
        }
    }

    /**
     * Fills the magazine and sets the cooldown to the reload time, 10 ticks with default stats.
     * Firing waits, and the ammo meter slides, while reloading is true.
     */
    public void reload()
    {
        reloading = true;
        playerStats[7] = playerStats[6];
        fireCooldown = playerStats[1];
    }

    /**
     * One update tick, in this order: player move, camera pan, firing, the next script step,
     * sprite updates, effect timers, the player's slide and hit test, then the death and
     * completion checks. The results reach the screen through render on the next tick.
     */
    public void updateGame()
    {
        /* player movement. */
        if (moveDir != 0 && !playerLocked)
        {
            // A direct move cancels any slide in progress.
            moveProgress = 0;

            switch (moveDir)
            {
                case 2:
                    movePlayer(0, -1);
                    break;

                case 3:
                    movePlayer(1, -1);
                    break;

                case 4:
                    movePlayer(-1, 0);
                    break;

                case 6:
                    movePlayer(1, 0);
                    break;

                case 7:
                    movePlayer(-1, 1);
                    break;

                case 8:
                    movePlayer(0, 1);
                    break;

                case 9:
                    movePlayer(1, 1);
                    break;

                case 1:
                    movePlayer(-1, -1);
                    break;

                case 5:
                default:
                    break;
            }
        }

        // A tap moves once; a held key moves again on each update tick.
        if (!moveHeld)
        {
            moveDir = 0;
        }

        /* update camera. */
        if (cameraProgress > 0)
        {
            // e.g. from 0 to 512 at table index 24 (value 144) gives cameraPos 288 and cameraX
            // 108.
            cameraPos = cameraFrom + ((cameraTo - cameraFrom) * easeTable[cameraProgress >> 8] >> 8);
            cameraX = (cameraPos * 96) >> 8;

            // Two table entries per tick, so the pan ends after 24 ticks, or on its first tick
            // when from equals to.
            cameraProgress += 512;

            if ((cameraProgress >> 8) < easeTable.length && cameraTo != cameraFrom)
            {
                /* keep moving */
            }
            else
            {
                cameraPos = cameraTo;
                cameraX = (cameraPos * 96) >> 8;
                cameraProgress = 0;

                // The player slides back in, and the letterbox starts to close.
                beginTransitionIn();

                cameraMoving = false;
            }
        }

        firedThisFrame = false;

        /* update players actions */
        if (fireCooldown <= 0)
        {
            // The y limit stops shots while the player sits at the off-screen transition points (y
            // 73 or 85); playerLocked stops them while it is leaving.
            if (fireHeld && playerStats[7] > 0 && playerY < 52 && !playerLocked)
            {
                if (soundOn)
                {
                    playSound((byte)2);
                }

                firedThisFrame = true;
                fireCooldown = playerStats[0];
                recoilTimer = 1;
                shots++;
                playerStats[7]--;

                // Recruit reloads automatically when the magazine empties; Elite waits for * or #.
                if (playerStats[7] <= 0 && difficulty == 0)
                {
                    reload();
                }

                if (vibrationOn)
                {
                    DeviceControl.startVibra(50, 200);
                }
            }
        }
        else
        {
            fireCooldown--;

            // A buzz marks the end of a reload.
            if (reloading && fireCooldown == 0)
            {
                reloading = false;

                if (vibrationOn)
                {
                    DeviceControl.startVibra(50, 200);
                }
            }
        }

        /* scripted actions. */
        if (scriptIndex < Midlet.levelScripts[levelIndex].length && nextState == 0)
        {
            short word = Midlet.levelScripts[levelIndex][scriptIndex][0];

            if ((word & 255) == 255)
            {
                // A command waits until updateState has run and cleared the previous one.
                if (pendingCommand == 0)
                {
                    pendingCommand = word;
                    scriptIndex++;
                }
            }
            else
            {
                int i = word & 31;

                // Spawning waits until the stage banner is gone and fewer enemies are alive than
                // levelInfo bits 5..6 allow.
                if (letterboxHeight == 0 && enemiesSpawned - enemiesKilled < (Midlet.levelInfo[levelIndex] & 0x60) >> 5)
                {
                    if (spawnDelay > 0)
                    {
                        spawnDelay--;
                    }
                    else
                    {
                        // 127 means no free slot, and 100 means an in-play slot already stands at
                        // this entry's destination. Both values exceed every group size, so the
                        // entry waits and is tried again later.
                        int j = 127;

                        // Types with typeTable[20] other than -1 let the next entry follow at
                        // once. Others hold it for four ticks per allowed enemy, e.g. 8 ticks when
                        // two are allowed.
                        if (Midlet.typeTable[i][20] != -1)
                        {
                            spawnDelay = 0;
                        }
                        else
                        {
                            spawnDelay = (Midlet.levelInfo[levelIndex] & 0x60) >> 5 << 2;
                        }

                        // Keeps the last free slot found; setting k to 100 ends the search early.
                        for (int k = 0; k < sprites[i].length; k++)
                        {
                            if ((sprites[i][k][0] & 2) == 0)
                            {
                                j = k;
                            }
                            else if (Midlet.levelScripts[levelIndex][scriptIndex][3] == sprites[i][k][4] && Midlet.levelScripts[levelIndex][scriptIndex][4] == sprites[i][k][5])
                            {
                                j = 100;
                                k = 100;
                            }
                        }

                        if (j < sprites[i].length)
                        {
                            // Type 6 entries spawn only while health is below its maximum, yet the
                            // entry is used up either way.
                            if (i != 6 || playerStats[5] < playerStats[4])
                            {
                                spawnEnemy(j);
                            }

                            scriptIndex++;
                        }
                    }
                }
            }
        }

        /* update sprites. */
        for (int l = 0; l < sprites.length; l++)
        {
            // All eight groups are updated, scenery included.
            for (int i1 = 0; i1 < sprites[l].length; i1++)
            {
                updateSprite(l, i1);
            }
        }

        if (hitFlash > 0)
        {
            hitFlash--;
        }

        if (indicatorTimer > 0)
        {
            indicatorTimer--;
        }

        // Every fourth update runs the snap check with a step of zero.
        if ((frameCounter & 3) == 0)
        {
            movePlayer(0, 0);
        }

        // Slides the player and, after a shot, tests hits against sprite positions already updated
        // this tick.
        updatePlayer();

        // e.g. from 32 with the camera moving it drops to 29, 26 and so on down to 11 and 8, grows
        // to 9, and holds there until the pan ends; then it falls by one per tick.
        if (cameraMoving && letterboxHeight < 9)
        {
            letterboxHeight++;
        }

        if (letterboxHeight > 0)
        {
            if (!cameraMoving)
            {
                letterboxHeight--;
            }

            if (letterboxHeight > 9)
            {
                letterboxHeight -= 3;
            }
        }

        if (recoilTimer > 0)
        {
            // With playerStats[2] at 1, render sees 2, 3, 4 and 5, and the counter then resets.
            recoilTimer += playerStats[2];

            if (recoilTimer > 5)
            {
                recoilTimer = 0;
            }
        }

        if (healthFlash > 0)
        {
            healthFlash--;
        }

        for (int j1 = 0; j1 < hitEffects.length; j1++)
        {
            // Outline phases count up from 64; the update that finds 69 frees the slot and starts
            // the shake, so render shows phases 65..69. Flash phases count up and free the slot at
            // 24.
            if (hitEffects[j1][0] >= 64)
            {
                if (hitEffects[j1][0] - 64 > 4)
                {
                    hitSequence = 6;
                    hitEffects[j1][0] = 0;
                }
                else
                {
                    hitEffects[j1][0]++;
                }
            }
            else if (hitEffects[j1][0] > 0)
            {
                hitEffects[j1][0]++;

                if (hitEffects[j1][0] >= 24)
                {
                    hitEffects[j1][0] = 0;
                }
            }
        }

        for (int k1 = 0; k1 < dustEffects.length; k1++)
        {
            if (dustEffects[k1][0] > 0)
            {
                dustEffects[k1][0]--;
            }
        }

        /* game over condition */
        if (playerStats[5] <= 0)
        {
            if (soundOn)
            {
                playSound((byte)1);
            }

            resetPlayer(true);

            /* restart from the first level of this world */
            int firstLevel;

            // Walks back for as long as the previous level belongs to the same world.
            for (firstLevel = levelIndex; firstLevel > 0 && (Midlet.levelInfo[firstLevel - 1] & 7) == worldIndex; firstLevel--)
            {
            }

            loadLevel(firstLevel);

            cameraMoving = true;
            indicatorTimer = 0;
            shots = 0;
            hits = 0;
            bonusCount = 0;
            damageCount = 0;
            targetCount = 0;
            nextState = 11;
        }

        /* level complete condition */
        if (enemiesKilled >= enemiesSpawned)
        {
            if (scriptIndex >= Midlet.levelScripts[levelIndex].length)
            {
                if (indicatorTimer <= 0)
                {
                    levelComplete = true;
                }
            }
        }
    }

    /**
     * Draws one frame into the buffer from back to front: backdrop, group-7 layer 1, enemies,
     * group-7 layer 2, then sparkle, indicator, banner, ammo, recoil, health, player, hit effects
     * and dust.
     */
    public void render()
    {
        int i = 0;

        /* draw level scenery */

        if (firedThisFrame)
        {
            // The backdrop is raised one pixel on the frame after a shot.
            i = -1;
        }

        drawBackdrop(0, i);

        /* draw background objects */

        for (int k = 0; k < sprites[7].length; k++)
        {
            drawSprite(7, k, 1);
        }

        /* draw enemies */

        for (int l = 0; l < 7; l++)
        {
            for (int i1 = 0; i1 < sprites[l].length; i1++)
            {
                drawSprite(l, i1, 0);
            }
        }

        /* draw foreground objects */

        for (i = 0; i < sprites[7].length; i++)
        {
            drawSprite(7, i, 2);
        }

        /* draw UI */

        if (hitFlash > 0 && (hitFlash & 4) != 0)
        {
            drawImageAt(15, sparkleX, sparkleY);
        }

        if (indicatorTimer > 0)
        {
            // The gain image rises and the loss image falls. Direction 0 places it at y (timer -
            // 9) * 2, from 54 at 36 down to -16 at 1; direction 1 at (32 - timer) * 2, from -8 at
            // 36 to 62 at 1.
            drawImageAt(31 + indicatorDir, 32, indicatorDir != 0 ? 32 - indicatorTimer << 1 : indicatorTimer - 9 << 1);
        }

        if (letterboxHeight > 0)
        {
            if (!clipFull)
            {
                bufferGraphics.setClip(0, 0, 96, 64);
                clipFull = true;
            }

            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(28, 29, 39, 11);
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawRect(28, 29, 39, 11);

            /* stage number banner */
            drawClippedImage(44, 0, 7, 0, 0, 31, 32, 28, 5);

            // The banner shows world + 1 and levelIndex % 3 + 1.
            drawDigit(53, 32, worldIndex + 1);
            drawDigit(60, 32, levelIndex % 3 + 1);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 96, letterboxHeight);
            bufferGraphics.fillRect(0, 64 - letterboxHeight, 96, letterboxHeight);
        }

        // The ammo image is row 15 + ammo, so 8 rounds use row 23; it blinks every two frames once
        // ammo is at or below playerStats[8]. An empty magazine blinks row 29 instead.
        if (playerStats[7] > 0)
        {
            if (playerStats[7] > playerStats[8] || (frameCounter & 2) == 0)
            {
                // While reloading, the meter sits 4 pixels right per remaining tick, up to 40
                // pixels at the start of a 10-tick reload.
                drawImageAt(16 + playerStats[7] - 1, 18 + (reloading ? fireCooldown << 2 : fireCooldown), 55);
            }
        }
        else if ((frameCounter & 2) == 0)
        {
            drawImageAt(29, 18, 55);
        }

        if (recoilTimer > 0)
        {
            // Recoil draws a copy of image 16 shifted left by half the timer and up by twice the
            // timer.
            drawImageAt(16, 18 - (recoilTimer >> 1), 55 - (recoilTimer << 1));
        }

        if (healthFlash == 0 || (frameCounter & 2) == 0)
        {
            // Health uses rows 24..28 for 1..5 points and blinks while healthFlash runs.
            drawImageAt(24 + playerStats[5] - 1, 0, 55);
        }

        /* draw player */

        if (playerY < 64)
        {
            // The player is drawn only while on screen. Its image cycles rows 3, 4, 5, 6, 6, 5, 4,
            // 3 over eight frames, and a shot frame uses the wider shake offsets.
            int j1 = firedThisFrame ? 1 : 0;
            int j2 = 0;

            switch (frameCounter & 7)
            {
                case 0:
                case 7:
                    j2 = 3;
                    break;

                case 1:
                case 6:
                    j2 = 4;
                    break;

                case 2:
                case 5:
                    j2 = 5;
                    break;

                case 3:
                case 4:
                    j2 = 6;
                    break;

                default:
                    break;
            }

            drawImageAt(j2, playerX + pathOffsets[j1][0][frameCounter & 0xf], playerY + pathOffsets[j1][1][frameCounter & 0xf] );
        }

        /* draw attack effects */

        for (int k1 = 0; k1 < 4; k1++)
        {
            if (hitEffects[k1][0] <= 0)
            {
                continue;
            }

            if (hitEffects[k1][0] >= 64)
            {
                int l2 = hitEffects[k1][0] - 64;

                // The outline is centred on the effect point and grows 16 pixels per phase step,
                // e.g. phase 67 gives a 48-pixel ring starting 24 pixels up and left.
                drawOutline(hitEffects[k1][1] - (l2 << 3), hitEffects[k1][2] - (l2 << 3), l2 << 4, l2 << 4);
            }
            else
            {
                // The flash image advances every six phases, through rows 11 to 14.
                drawImageAt(11 + hitEffects[k1][0] / 6, hitEffects[k1][1],  hitEffects[k1][2]);
            }
        }

        /* draw dust particles */

        for (int l1 = 0; l1 < 4; l1++)
        {
            if (dustEffects[l1][0] <= 0)
            {
                continue;
            }

            drawImageAt(7 + dustEffects[l1][0], dustEffects[l1][1], dustEffects[l1][2]);
        }
    }

    /* Sprite manager. */
    public void initPickup(int index)
    {
        sprites[7][index][0] = 8;
        sprites[7][index][17] = Midlet.spriteData[worldIndex][index][0];
        sprites[7][index][18] = 63;
        sprites[7][index][19] = Midlet.spriteData[worldIndex][index][3];

        loadImage(sprites[7][index][17], 0);

        initSpriteAt(index, Midlet.spriteData[worldIndex][index][1], Midlet.spriteData[worldIndex][index][2]);

        sprites[7][index][8] = 0;
        sprites[7][index][14] = 0;
        sprites[7][index][1] = 15;
    }

    /**
     * initEnemy leaves this slot in play at (0, 0). loadLevel's deactivate loop, which runs right
     * after loadWorld, takes it out again until the script spawns it.
     */
    public void initSprite(int index, int j)
    {
        // Value 1 lets updateSprite run the attack timer and dust for this slot.
        sprites[index][j][0] = 1;
        sprites[index][j][17] = Midlet.typeTable[index][0];
        sprites[index][j][19] = 0;

        initEnemy(index, j, 0, 0, 1, 15, 63);
        setTarget(index, j, 0, 0, 32767);
        setFrame(index, j, 0);
        setAnimRange(index, j, 0, 32767);

        sprites[index][j][8] = 0;
        sprites[index][j][14] = 0;
        sprites[index][j][1] = 15;
    }

    public void initSpriteAt(int index, int x, int y)
    {
        // Puts the slot in play and clears dying. setTarget then returns at once, because the slot
        // already stands at the target, so it stays still.
        sprites[7][index][0] |= 2;
        sprites[7][index][0] &= -5;

        setPosition(7, index, x, y);
        setTarget(7, index, x, y, 32767);
        setFrame(7, index, 0);
        setAnimRange(7, index, 0, 32767);
    }

    /**
     * Puts the slot in play at (x, y) on frame 0 and clears dying. The attack timer starts only
     * for slots without bit 8. Its step is step * typeTable[type][19] / 1024, e.g. 1050 * 64 >> 10
     * = 65.
     */
    public void initEnemy(int type, int index, int x, int y, int step, int attached, int clip)
    {
        sprites[type][index][0] |= 2;
        sprites[type][index][0] &= -5;

        setPosition(type, index, x, y);
        setFrame(type, index, 0);

        sprites[type][index][1] = (short)attached;
        // Lifetime comes from typeTable[18]; 0 keeps the slot until it is destroyed or removed.
        sprites[type][index][13] = Midlet.typeTable[type][18];
        sprites[type][index][18] = (short)clip;

        if ((sprites[type][index][0] & 8) == 0)
        {
            sprites[type][index][14] = 1;
            sprites[type][index][15] = (short)(step * Midlet.typeTable[type][19] >> 10);
        }

        setAnimRange(type, index, Midlet.typeTable[type][3], Midlet.typeTable[type][5]);
    }

    /**
     * Starts an eased slide from the current position. When the slot is already at (x, y) nothing
     * changes, not even the step. Progress starts at 1, so the first tick uses table entry 0.
     */
    public static void setTarget(int type, int index, int x, int y, int step)
    {
        if (sprites[type][index][4] == x && sprites[type][index][5] == y)
        {
            return;
        }

        sprites[type][index][8] = 1;
        sprites[type][index][2] = sprites[type][index][4];
        sprites[type][index][3] = sprites[type][index][5];
        sprites[type][index][6] = (short)x;
        sprites[type][index][7] = (short)y;
        sprites[type][index][9] = (short)step;
    }

    /**
     * Placing the slot directly also cancels any slide.
     */
    public void setPosition(int type, int index, int x, int y)
    {
        sprites[type][index][8] = 0;
        sprites[type][index][4] = (short)x;
        sprites[type][index][5] = (short)y;
    }

    /**
     * Frames are stored times 256 so that fractional steps can build up, e.g. frame 3 is stored as
     * 768.
     */
    public static void setFrame(int type, int index, int frame)
    {
        sprites[type][index][10] = (short)(frame << 8);
    }

    /**
     * from is the frame the animation moves toward, times 256, and to is the step added or
     * subtracted each tick; the animation stops once the whole frame numbers match.
     */
    public static void setAnimRange(int type, int index, int from, int to)
    {
        sprites[type][index][11] = (short)(from << 8);
        sprites[type][index][12] = (short)to;
    }

    /**
     * remove clears flags 2 and 4 (& -7), freeing the slot at once. Otherwise flag 4 marks it
     * dying, and updateSprite frees it when its animation reaches the target frame.
     */
    public void deactivate(int type, int index, boolean remove)
    {
        if (remove)
        {
            sprites[type][index][0] &= -7;
        }
        else
        {
            sprites[type][index][0] |= 4;
        }
    }

    /* Returns 0 unless the sprite was destroyed; then 1 if the hit healed the player, else 2. */
    public int hitSprite(int type, int index, int x, int y, int damage)
    {
        int i = 0;
        boolean flag = false;

        // Only slots that are in play and not dying can be hit. The box bounds are offsets from
        // the sprite's screen position.
        if ((sprites[type][index][0] & 2) != 0 && (sprites[type][index][0] & 4) <= 0)
        {
            /* first hit box: fixed damage, may heal the player */
            if (x >= sprites[type][index][4] - cameraX + Midlet.typeTable[type][6] &&
                y >= sprites[type][index][5] + Midlet.typeTable[type][7] &&
                x <= sprites[type][index][4] - cameraX + Midlet.typeTable[type][8] &&
                y <= sprites[type][index][5] + Midlet.typeTable[type][9])
            {
                if ((sprites[type][index][0] & 8) == 0)
                {
                    sparkleX = x - 12;
                    sparkleY = y - 7;

                    if (sparkleX < 0)
                    {
                        sparkleX = 0;
                    }

                    if (sparkleY < 0)
                    {
                        sparkleY = 0;
                    }

                    if (playerStats[5] < playerStats[4])
                    {
                        hitFlash = 28;

                        bonusCount++;

                        setHealth(playerStats[5] + 1, true);

                        i = 1;
                    }
                    else
                    {
                        i = 2;
                    }
                }
                else
                {
                    i = 2;
                }

                flag = true;
                sprites[type][index][16] -= 100;
            }

            /* second hit box: weapon damage */
            if (x >= sprites[type][index][4] - cameraX + Midlet.typeTable[type][10] &&
                y >= sprites[type][index][5] + Midlet.typeTable[type][11] &&
                x <= sprites[type][index][4] - cameraX + Midlet.typeTable[type][12] &&
                y <= sprites[type][index][5] + Midlet.typeTable[type][13])
            {
                flag = true;
                i = 2;
                sprites[type][index][16] -= damage;
            }

            if (flag)
            {
                // Any hit restarts the attack timer, which delays the next attack.
                sprites[type][index][14] = 1;

                if (sprites[type][index][16] <= 0)
                {
                    // A destroyed sprite jumps to frame typeTable[3] + 1 when typeTable[3] is
                    // below typeTable[4] - 1, then animates toward typeTable[4] - 1 and is freed
                    // there.
                    if (Midlet.typeTable[type][3] < Midlet.typeTable[type][4] - 1)
                    {
                        setFrame(type, index, Midlet.typeTable[type][3] + 1);
                    }

                    setAnimRange(type, index, Midlet.typeTable[type][4] - 1, Midlet.typeTable[type][5]);
                    deactivate(type, index, false);

                    if (Midlet.typeTable[type][16] == 0)
                    {
                        enemiesKilled++;
                    }

                    return i;
                }

                // A survivor flinches to frame typeTable[3] + 2 when typeTable[3] is below
                // typeTable[4] - 2, then animates back to typeTable[3].
                if (Midlet.typeTable[type][3] < Midlet.typeTable[type][4] - 2)
                {
                    setFrame(type, index, Midlet.typeTable[type][3] + 2);
                }

                setAnimRange(type, index, Midlet.typeTable[type][3], Midlet.typeTable[type][5]);
            }

            return 0;
        }
        else
        {
            return 0;
        }
    }

    /**
     * One tick for a slot in play: eased slide, attack timer, animation, lifetime and dust.
     */
    public void updateSprite(int type, int index)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;

        if ((sprites[type][index][0] & 2) == 0)
        {
            return;
        }

        if (sprites[type][index][8] > 0)
        {
            // e.g. start x 0 and target 100 at table index 24 (value 144) give x 56.
            sprites[type][index][4] = (short)(sprites[type][index][2] + ((sprites[type][index][6] - sprites[type][index][2]) * easeTable[sprites[type][index][8] >> 8] >> 8));
            sprites[type][index][5] = (short)(sprites[type][index][3] + ((sprites[type][index][7] - sprites[type][index][3]) * easeTable[sprites[type][index][8] >> 8] >> 8));
            sprites[type][index][8] = (short)(sprites[type][index][8] + sprites[type][index][9]);

            if ((sprites[type][index][8] >> 8) >= easeTable.length)
            {
                sprites[type][index][4] = sprites[type][index][6];
                sprites[type][index][5] = sprites[type][index][7];
                sprites[type][index][8] = 0;
            }
        }

        /* attack timer: first a flash effect, later an attack effect */
        if ((sprites[type][index][0] & 1) > 0 && (sprites[type][index][0] & 8) == 0 && (sprites[type][index][0] & 4) == 0 && sprites[type][index][14] > 0)
        {
            // i and j are the timer before and after this tick, in units of 16; reaching 256 wraps
            // it back to 1.
            i = sprites[type][index][14] >> 4;
            sprites[type][index][14] = (short)(sprites[type][index][14] + sprites[type][index][15]);
            j = sprites[type][index][14] >> 4;

            if (j >= 256)
            {
                sprites[type][index][14] = 1;
            }

            // Crossing 160 (types whose typeTable[19] is 64) or 80 (the rest) starts the flash;
            // crossing 250 starts the outline. Each fires once per cycle because both the old and
            // new values are tested.
            if (Midlet.typeTable[type][19] == 64)
            {
                l = i >= 160 || j < 160 ? 0 : 1;
            }
            else
            {
                l = i >= 80 || j < 80 ? 0 : 1;
            }

            if (l != 0)
            {
                hitEffects[hitEffectIndex][0] = 1;

                // For a sprite lower than y 11, the flash is shifted (typeTable[1] - 16) / 2 right
                // and sits 14 pixels above it; higher up, it goes at y 0, typeTable[1] - 10 to the
                // right.
                if (sprites[type][index][5] > 11)
                {
                    hitEffects[hitEffectIndex][1] = (byte)(sprites[type][index][4] + (Midlet.typeTable[type][1] - 16 >> 1) - cameraX);
                    hitEffects[hitEffectIndex][2] = (byte)(sprites[type][index][5] - 16 + 2);
                }
                else
                {
                    hitEffects[hitEffectIndex][1] = (byte)(sprites[type][index][4] + Midlet.typeTable[type][1] - 10 - cameraX);
                    hitEffects[hitEffectIndex][2] = 0;
                }

                hitEffectIndex = hitEffectIndex + 1 & 3;
            }
            else if (i < 250 && j >= 250)
            {
                // The outline starts at the sprite's aim point, the same point movePlayer snaps
                // to.
                hitEffects[hitEffectIndex][0] = 64;
                hitEffects[hitEffectIndex][1] = (byte)(sprites[type][index][4] + Midlet.typeTable[type][14] - cameraX);
                hitEffects[hitEffectIndex][2] = (byte)(sprites[type][index][5] + Midlet.typeTable[type][15]);
                hitEffectIndex = hitEffectIndex + 1 & 3;
            }
        }

        // Moves the frame toward the target by the step each tick; once the whole frame numbers
        // match, a dying slot is freed.
        if ((sprites[type][index][10] >> 8) != (sprites[type][index][11] >> 8))
        {
            if (sprites[type][index][10] <= sprites[type][index][11])
            {
                sprites[type][index][10] += sprites[type][index][12];
            }
            else
            {
                sprites[type][index][10] -= sprites[type][index][12];
            }
        }
        else if ((sprites[type][index][0] & 4) > 0)
        {
            deactivate(type, index, true);
        }

        // When the lifetime runs out the slot is freed, dying or not.
        if (sprites[type][index][13] > 0)
        {
            sprites[type][index][13]--;

            if (sprites[type][index][13] == 0)
            {
                deactivate(type, index, true);
            }
        }

        /* spawn dust effect */
        k = frameCounter + type + index;

        // (k & 7) staggers the puffs by type and slot, one every 8 ticks per sprite. Only slots
        // with bit 1 set and bit 8 clear qualify, and only while stationary and on frame
        // typeTable[3].
        if ((sprites[type][index][0] & 9) == 1 && (k & 7) == 0 && sprites[type][index][8] == 0 && Midlet.typeTable[type][19] == 64 && (sprites[type][index][10] >> 8) == Midlet.typeTable[type][3])
        {
            dustEffects[dustIndex][0] = 4;
            dustEffects[dustIndex][1] = (byte)(sprites[type][index][4] + Midlet.typeTable[type][14] - 8 - cameraX);
            dustEffects[dustIndex][2] = (byte)(sprites[type][index][5] + Midlet.typeTable[type][15] - 6);
            dustIndex = dustIndex + 1 & 3;
        }
    }

    /**
     * Draws a slot only if it is in play and on layer z. An attached group-7 slot is drawn around
     * it by recursion, with layer 3 before and layer 4 after, so each attachment shows either
     * behind or in front. Type 6 blinks: it is hidden on 4 of every 8 frames.
     */
    public void drawSprite(int type, int spriteIndex, int z)
    {
        int j = 0;

        if (sprites[type][spriteIndex][19] != z)
        {
            return;
        }

        if ((sprites[type][spriteIndex][0] & 2) == 0)
        {
            return;
        }

        if (type == 6 && (frameCounter & 4) == 0)
        {
            return;
        }

        if (sprites[type][spriteIndex][1] != 15)
        {
            drawSprite(7, sprites[type][spriteIndex][1], 3);
        }

        j = sprites[type][spriteIndex][18];

        if (j != 63)
        {
            // With a clip index, the draw is limited to that rectTable rectangle, shifted by the
            // camera.
            setClipAndDraw(sprites[type][spriteIndex][17] + (sprites[type][spriteIndex][10] >> 8), sprites[type][spriteIndex][4] - cameraX, sprites[type][spriteIndex][5], Midlet.rectTable[j][0] - cameraX, Midlet.rectTable[j][1], Midlet.rectTable[j][2], Midlet.rectTable[j][3]);
        }
        else
        {
            drawImageAt(sprites[type][spriteIndex][17] + (sprites[type][spriteIndex][10] >> 8), sprites[type][spriteIndex][4] - cameraX, sprites[type][spriteIndex][5]);
        }

        if (sprites[type][spriteIndex][1] != 15)
        {
            drawSprite(7, sprites[type][spriteIndex][1], 4);
        }
    }

    /* player manager */

    /* Transition out of screen */
    public void beginTransitionOut()
    {
        if (!playerLocked)
        {
            moveProgress = 1;
            moveStep = playerStats[3] << 8;
            startX = playerX;
            startY = playerY;
            targetX = 36;
            targetY = 73;
            playerLocked = true;
        }
    }

    /* Transition into screen */
    public void beginTransitionIn()
    {
        if (playerLocked)
        {
            moveProgress = 1;
            moveStep = playerStats[3] << 8;
            startX = playerX;
            startY = playerY;
            targetX = 36;
            targetY = 39;
            playerLocked = false;
        }
    }

    /**
     * Moves 6 pixels per unit and clamps to x -6..78, y -6..46. With no direction held, a sprite
     * whose aim point is within 8 pixels of the crosshair centre (+12) pulls the crosshair onto
     * itself, twice as fast as a normal slide. Types with typeTable[20] == 1 do not pull.
     */
    public void movePlayer(int dx, int dy)
    {
        int i;
        int j;

        // e.g. a right move at x 75 lands at 81 and is clamped to 78.
        if (!playerLocked)
        {
            playerX += dx * 6;
            playerY += dy * 6;

            if (playerX < -6)
            {
                playerX = -6;
            }

            if (playerX >= 78)
            {
                playerX = 78;
            }

            if (playerY < -6)
            {
                playerY = -6;
            }

            if (playerY >= 46)
            {
                playerY = 46;
            }
        }

        // Runs only while no direction is held. The first close enough sprite in group order wins,
        // and the slide uses playerStats[3] << 9, twice the transition speed.
        if (!moveHeld)
        {
            /* snap onto a nearby sprite */
            for (int l = 0; l < sprites.length - 1; l++)
            {
                for (int i1 = 0; i1 < sprites[l].length; i1++)
                {
                    if ((sprites[l][i1][0] & 2) <= 0 || Midlet.typeTable[l][20] == 1)
                    {
                        continue;
                    }

                    i = Midlet.typeTable[l][14] + sprites[l][i1][4] - cameraX - (playerX + 12);
                    j = Midlet.typeTable[l][15] + sprites[l][i1][5] - (playerY + 12);

                    if (Math.abs(i) <= 8 && Math.abs(j) <= 8)
                    {
                        moveProgress = 1;
                        startX = playerX;
                        startY = playerY;
                        targetX = sprites[l][i1][4] + Midlet.typeTable[l][14] - 12 - cameraX;
                        targetY = sprites[l][i1][5] + Midlet.typeTable[l][15] - 12;
                        moveStep = playerStats[3] << 9;

                        return;
                    }
                }
            }
        }
    }

    /**
     * Advances the player's slide, landing exactly on the target at the end, then tests hits at
     * the aim point if a shot was fired this tick.
     */
    public void updatePlayer()
    {
        if (moveProgress > 0)
        {
            playerX = startX + ((targetX - startX) * easeTable[moveProgress >> 8] >> 8);
            playerY = startY + ((targetY - startY) * easeTable[moveProgress >> 8] >> 8);

            moveProgress += moveStep;

            if ((moveProgress >> 8) < easeTable.length)
            {
                /* Keep moving. */
            }
            else
            {
                playerX = targetX;
                playerY = targetY;
                moveProgress = 0;
            }
        }

        if (firedThisFrame)
        {
            checkHits(playerX + 12, playerY + 12);
        }
    }

    /* Game management */

    public void enterLoadingState()
    {
        previousState = state;
        setState(6);
    }

    public void restorePreviousState()
    {
        setState(previousState);
    }

    /**
     * Draws the loading bar straight to the screen, filled to 80 * num / max pixels, e.g. 3 of 12
     * fills 20. The text is drawn twice through two clips, so it is black on the empty part and
     * white on the filled part. With num 0, image 0 is first redrawn behind the bar if it is
     * loaded.
     */
    public void showLoading(int num, int max)
    {
        int l = 0;

        repaint();
        serviceRepaints();

        l = 80 * num / max;

        if (num == 0 && imageData[0] != null)
        {
            screenGraphics.setClip(0, 0, 96, 64);
            drawImageRegion(screenDirect, 0, 0, 0, 0, imageTable[0][0], imageTable[0][1]);
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 20, 84, 24);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(9 + l, 21, 80 - l, 20);
        screenGraphics.fillRect(9, 21, 80, 20);
        screenGraphics.setColor(0);
        screenGraphics.drawString("Loading...", 26, 26, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0);
        screenGraphics.setClip(9, 21, l, 20);
        screenGraphics.fillRect(9, 21, 80, 20);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(9, 21, 79, 19);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawString("Loading...", 26, 26, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(0, 0, 96, 64);

        Thread.yield();
    }

    /**
     * Mode 0 marks a row and its mask as wanted, mode 1 unmarks them, and mode 2 frees every
     * unmarked row and reads every wanted row not yet in memory. pendingLoads counts wanted rows
     * with no data, so mode 2 skips reading when it is 0. index is not used in mode 2.
     */
    public void loadImage(int index, int mode)
    {
        int j = 0;
        int k = 0;
        int l = 0;

        // The first call allocates the data and flag arrays, one entry per imageTable row.
        if (imageData == null)
        {
            imageData = new byte[imageTable.length][];

            for (j = 0; j < imageTable.length; j++)
            {
                imageData[j] = null;
            }

            imageLoaded = new boolean[imageTable.length];
        }

        switch (mode)
        {
            case 0: /* Flag as used */
                if (!imageLoaded[index])
                {
                    imageLoaded[index] = true;

                    if (imageData[index] == null)
                    {
                        pendingLoads++;
                    }

                    if (imageTable[index][2] != -1 && !imageLoaded[imageTable[index][2]])
                    {
                        imageLoaded[imageTable[index][2]] = true;

                        if (imageData[imageTable[index][2]] == null)
                        {
                            pendingLoads++;
                        }
                    }
                }

                break;

            case 1: /* Flag as unused */
                if (imageLoaded[index])
                {
                    imageLoaded[index] = false;

                    if (imageData[index] == null)
                    {
                        pendingLoads--;
                    }

                    if (imageTable[index][2] != -1 && imageLoaded[imageTable[index][2]])
                    {
                        imageLoaded[imageTable[index][2]] = false;

                        if (imageData[imageTable[index][2]] == null)
                        {
                            pendingLoads--;
                        }
                    }
                }

                break;

            case 2: /* Free unused images and load flagged ones */
                enterLoadingState();

                for (j = 0; j < imageTable.length; j++)
                {
                    if (!imageLoaded[j] && imageData[j] != null)
                    {
                        imageData[j] = null;
                    }
                }

                // With nothing to read, it returns here after freeing, still in state 6.
                if (pendingLoads <= 0)
                {
                    return;
                }

                loadProgress = 0;
                loadTotal = 1;

                try
                {
                    showLoading(0, 1);
                }
                catch (Exception e)  {}

                try
                {
                    DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/ImageBank.bin"));

                    // Rows are visited in index order, which is also offset order, so the stream
                    // only moves forward. For example, with rows 3 and 8 wanted and nothing
                    // earlier, it skips 3198 bytes, reads 100, skips 2376 and reads 26.
                    for (int i1 = 0; i1 < imageTable.length; i1++)
                    {
                        if (imageLoaded[i1] && imageData[i1] == null)
                        {
                            imageData[i1] = new byte[imageTable[i1][4]];
                            System.gc();

                            int j1 = imageTable[i1][3];

                            if (k != j1)
                            {
                                dis.skipBytes(j1 - k);
                                k = j1;
                            }

                            dis.readFully(imageData[i1], 0, imageTable[i1][4]);

                            k += imageTable[i1][4];
                            loadProgress = l + 1;
                            loadTotal = pendingLoads;

                            try
                            {
                                l++;
                                // The bar advances one step per row read.
                                showLoading(l, pendingLoads);
                            }
                            catch (Exception e)  {}
                        }
                    }

                    dis.close();
                }
                catch (Exception e)  {}

                // A read error ends the pass without notice; the counter is reset and the
                // pre-loading state restored either way.
                pendingLoads = 0;
                restorePreviousState();

                break;

            default:
                break;
        }
    }

    /* RMS records */
    public void loadRecords()
    {
        int i = 6;

        try
        {
            recordStore = RecordStore.openRecordStore("/R6UC.sav", true);

            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            else if (recordStore.getNumRecords() == 1)
            {
                saveBuffer = recordStore.getRecord(1);

                for (int j = 0; j < playerStats.length; j++)
                {
                    // Stats start at byte 6.
                    playerStats[j] = saveBuffer[i];
                    i++;
                }

                int oldDifficulty = difficulty;
                boolean oldSound = soundOn;
                boolean oldVibration = vibrationOn;

                resumeLevel = saveBuffer[3];
                difficulty = saveBuffer[4];
                soundOn = (saveBuffer[5] & 1) > 0;
                vibrationOn = (saveBuffer[5] & 2) > 0;
                // Rebuilds the 24-bit frameCounter with a signed top byte, e.g. bytes 0x70, 0x11,
                // 0x01 give 70000 and 0xFF, 0xFF, 0xFF give -1 (no progress yet).
                frameCounter = (saveBuffer[0] & 0xff) + ((saveBuffer[1] & 0xff) << 8) + (saveBuffer[2] << 16);

                // The menu flags started out matching the default settings, so each setting that
                // changed is toggled once to match.
                if (oldDifficulty != difficulty)
                {
                    toggleMode();
                }

                if (oldSound != soundOn)
                {
                    toggleSound();
                }

                if (oldVibration != vibrationOn)
                {
                    toggleVibration();
                }
            }
        }
        catch (RecordStoreException e)
        {
            // A store failure makes state 1 show the error screen.
            storeError = true;
        }
        catch (Exception e) {}
    }

    /**
     * Writes the current progress and settings into the first record; any failure, such as a store
     * that never opened, is ignored.
     */
    public void saveRecords()
    {
        int i = 6;

        saveBuffer[0] = (byte)(frameCounter & 0xff);
        saveBuffer[1] = (byte)(frameCounter >> 8 & 0xff);
        saveBuffer[2] = (byte)(frameCounter >> 16 & 0xff);
        // Once a world is loaded, byte 3 becomes worldIndex * 3 (world 2 gives 6), so Continue
        // restarts at that level; before that, the loaded resumeLevel is written back unchanged.
        saveBuffer[3] = (byte)(worldIndex >= 0 ? worldIndex * 3 : resumeLevel);
        saveBuffer[4] = (byte)difficulty;
        // Sound goes in value 1 and vibration in value 2, as loadRecords reads them back.
        saveBuffer[5] = (byte)((soundOn ? 1 : 0) | (vibrationOn ? 2 : 0));

        for (int j = 0; j < playerStats.length; j++)
        {
            saveBuffer[i] = playerStats[j];
            i++;
        }

        try
        {
            recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
        }
        catch (Exception e)  {}
    }
}
