import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/* Job 1: the Midlet as MicroEmulator starts it, on a phone that is not the registered one. */
public class LicenceTest
{
    @Test
    public void unregisteredPhoneShowsTheNoticeAndAKeyEndsTheGame() throws Exception
    {
        Phone.reset();
        System.setProperty("com.nokia.mid.imei", "35-209900-176148-1");
        Headless.main(new String[] { "--appclassloader", "system", "Midlet" });

        assertEquals(15, GameCanvas.state);

        // The game thread draws the notice on its first tick, once the canvas has been painted.
        long until = System.currentTimeMillis() + 10000;

        while (GameCanvas.stateTimer == 0 && System.currentTimeMillis() < until)
        {
            Thread.sleep(10);
        }

        MutableImage display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[96 * 64];
        display.getRGB(rgb, 0, 96, 0, 0, 96, 64);
        int black = 0;

        for (int i = 0; i < rgb.length; i++)
        {
            black += (rgb[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }

        assertEquals(0xFFFFFF, rgb[40 * 96 + 50] & 0xFFFFFF);
        assertTrue("the notice's text", black > 20 && black < 2000);

        // One pass of the loop each 40 ms at the most, however fast the machine.
        long t0 = System.currentTimeMillis();
        int ticks0 = GameCanvas.stateTimer;
        Thread.sleep(400);
        int ticks = GameCanvas.stateTimer - ticks0;
        long elapsed = System.currentTimeMillis() - t0;
        assertTrue(ticks + " passes in " + elapsed + " ms", ticks <= elapsed / 40 + 2);

        GameCanvas.instance.keyPressed(49);
        GameCanvas.gameThread.join(10000);

        assertEquals(17, GameCanvas.state);
        assertFalse(GameCanvas.gameThread.isAlive());
        assertNotSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
