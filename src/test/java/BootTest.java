/*
 * Boots the game through Phone with its thread suspended and checks what each updateState pass
 * leaves in GameCanvas's statics and on the 96x64 screen image: first from an emptied save through
 * the logo to the blinking title prompt, then with a record store manager that refuses every open,
 * restored afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class BootTest
{
    /* Job 2: the resources, the menu image, the record store, the logo's two screens, the title. */
    @Test
    public void bootLoadsThenShowsTheLogoAndTheTitle() throws Exception
    {
        // fresh deletes the save first, so the one record counted below was made by this boot.
        GameCanvas canvas = Phone.fresh();

        assertEquals(7, GameCanvas.sounds.length);
        assertNotNull(GameCanvas.sounds[6]);
        assertEquals(1776, GameCanvas.imageData[0].length);
        assertEquals(1152, GameCanvas.imageData[1].length);
        assertNull("image 124 is freed once drawn", GameCanvas.imageData[124]);
        assertEquals(65, GameCanvas.menuImage.getHeight());
        assertEquals(1, RecordStore.openRecordStore("/R6UC.sav", false).getNumRecords());
        assertEquals(1, GameCanvas.state);

        // Logo: a black screen with the blank first picture (white) at rows 7..55.
        Phone.step(canvas, 2);
        // Two passes a screen: the first logo screen is checked after 2 passes, the second after
        // 4, and the title (state 2) comes after 6.
        assertEquals(0, Phone.pixel(50, 3));
        assertEquals(0xFFFFFF, Phone.pixel(50, 30));
        Phone.step(canvas, 2);
        assertEquals("second screen: black between its two parts", 0, Phone.pixel(50, 34));
        Phone.step(canvas, 2);
        assertEquals(2, GameCanvas.state);
        assertFalse(GameCanvas.imageLoaded[1]);

        // Title: row 141 on of the title picture is made black, so the prompt shows black.
        java.util.Arrays.fill(GameCanvas.imageData[0], 141 * 12, 1776, (byte)-1);
        // Bytes of -1 set every bit, which draws black; image 70 becomes a new all-set array the
        // size of image 0, whose fill above starts at row 141, byte 141 * 12 = 1692.
        java.util.Arrays.fill(GameCanvas.imageData[70] = new byte[1776], (byte)-1);
        boolean[] shown = new boolean[16];

        for (int i = 0; i < 16; i++)
        {
            Phone.step(canvas, 1);
            // The slot is stateTimer's low four bits, so 16 passes that each advance the timer by
            // one fill one whole blink cycle.
            shown[GameCanvas.stateTimer & 15] = Phone.pixel(70, 60) == 0;
        }

        assertArrayEquals(new boolean[] { false, false, false, false, true, true, true, true,
            true, true, true, true, true, true, true, true }, shown);
    }

    /* Job 21: a store that can't be opened shows the prebuilt menu image; a key goes to the logo. */
    @Test
    public void storeErrorShowsTheMenuImageThenTheLogo() throws Exception
    {
        Phone.boot();
        Common emulator = (Common)MIDletBridge.getMicroEmulator();
        // Kept for the finally block, since the emulator is booted once and reused by later tests.
        RecordStoreManager store = emulator.getRecordStoreManager();

        emulator.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException
            {
                throw new RecordStoreNotFoundException(name);
            }
        });

        try
        {
            // start, not fresh, because fresh opens the store itself and would throw here.
            GameCanvas canvas = Phone.start();

            Phone.step(canvas, 1);
            assertEquals(18, GameCanvas.state);
            assertEquals(0, Phone.pixel(50, 10));
            assertEquals("image 124 at row 18", 0xFFFFFF, Phone.pixel(50, 30));

            Phone.key(canvas, 35);
            assertEquals(1, GameCanvas.state);
            Phone.step(canvas, 6);
            assertEquals(2, GameCanvas.state);
        }
        finally
        {
            emulator.setRecordStoreManager(store);
        }
    }
}
