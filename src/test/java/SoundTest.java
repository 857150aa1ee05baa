import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    /** A SoundPlayer loaded by a loader that records the resources it opens (play reads through getClass()). */
    public static class Probe extends SoundPlayer {
    }

    static final List<String> opened = new Vector<>();
    static final List<Integer> vibrations = new Vector<>();

    /** Puts a recording SoundPlayer in soundPlayer and turns sound on; opened lists the track files. */
    static SoundPlayer soundOn() throws Exception {
        // Only Probe is defined by this loader; every other class is delegated. Probe's
        // getClass().getResource therefore goes through the recording getResource below.
        ClassLoader loader = new ClassLoader(SoundTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("SoundTest$Probe")) return super.loadClass(name, resolve);
                try {
                    // Probe's bytes are read from the parent, so the same class is defined a
                    // second time under this loader.
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource("SoundTest$Probe.class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public URL getResource(String name) {
                // Only track files are recorded.
                if (name.startsWith("q15/")) opened.add(name);
                return super.getResource(name);
            }
        };
        SoundPlayer probe = (SoundPlayer) loader.loadClass("SoundTest$Probe").newInstance();
        GameCanvas.instance.soundPlayer = probe;
        opened.clear();
        // Count 2 set to 1 turns sound on.
        GameUtil.SaveData.setCount(2, 1);
        return probe;
    }

    @After
    public void back() throws Exception {
        // Sound, slot 3 and Game.mode are reset so the next test starts from the main menu with
        // defaults.
        GameUtil.SaveData.setCount(2, 0);
        GameUtil.SaveData.setCount(3, 0);
        Game.mode = 0;
        Device.mainMenu();
    }

    /** A sound id opens its own /q15 track and starts a player; with sound off nothing is opened. */
    @Test
    public void soundIdPlaysItsTrackOnlyWithSoundOn() throws Exception {
        Device.mainMenu();
        SoundPlayer sound = soundOn();
        GameUtil.playSound(7, false);
        assertEquals(Arrays.asList("q15/1507.mid"), opened);
        assertEquals(Player.STARTED, sound.player.getState());
        GameUtil.SaveData.setCount(2, 0);
        // With sound off nothing is opened, so the list keeps only the first track.
        GameUtil.playSound(4, true);
        assertEquals(Arrays.asList("q15/1507.mid"), opened);
    }

    /** The egg house starts its loop once and keeps it while it plays; once the player has stopped, it starts it again. */
    @Test
    public void loopRestartsOnlyWhenNothingPlays() throws Exception {
        Device.mainMenu();
        SoundPlayer sound = soundOn();
        MenuScreen.showEggHouse();
        Device.waitFor(() -> !opened.isEmpty());
        // While the loop plays, 30 frames go by without it being opened again.
        Device.frames(30);
        assertEquals(Arrays.asList("q15/1502.mid"), opened);
        sound.player.close(); // as MicroEmulator does when a one-shot ends
        Device.waitFor(() -> opened.size() == 2);
        assertEquals("q15/1502.mid", opened.get(1));
    }

    /** A pending vibration reaches the device, but not with slot 3 = 1, Game.mode 1 or in the picker demo. */
    @Test
    public void pendingVibrationReachesTheDisplay() throws Exception {
        Device.mainMenu();
        org.microemu.device.Device real = DeviceFactory.getDevice();
        // DeviceFactory keeps the device across tests, so it is wrapped only once and never wraps
        // its own proxy.
        if (!Proxy.isProxyClass(real.getClass())) {
            DeviceFactory.setDevice((org.microemu.device.Device) Proxy.newProxyInstance(real.getClass().getClassLoader(),
                    new Class[] {org.microemu.device.Device.class}, (p, m, a) -> {
                        if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
                        // Every call, vibrate included, is still passed on to the real device.
                        return m.invoke(real, a);
                    }));
        }
        vibrations.clear();
        // The pending id is the value handed to vibrate: 300 here.
        GameUtil.setPendingId(300);
        Device.frames(2);
        assertEquals(Arrays.asList(300), vibrations);
        // Slot 3 set to 1 stops the vibration.
        GameUtil.SaveData.setCount(3, 1);
        GameUtil.setPendingId(150);
        Device.frames(2);
        GameUtil.SaveData.setCount(3, 0);
        // Game.mode 1 stops it too.
        Game.mode = 1;
        GameUtil.setPendingId(150);
        Device.frames(2);
        Game.mode = 0;
        GameCanvas.instance.startScreen.setFlags(3000, 10000, 0, 0);
        Device.waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_PICKER && Scene.flags[0] == 100);
        // In the picker demo it is stopped as well, so only the first 300 is recorded.
        GameUtil.setPendingId(1000);
        Device.frames(2);
        assertEquals(Arrays.asList(300), vibrations);
    }
}
