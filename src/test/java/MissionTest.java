import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Challenge tasks: unlock pop-ups, the s.dat store, the task screens and the player server. */
public class MissionTest {
    static MissionScreen m() {
        return MissionScreen.instance;
    }

    /** Main menu, no tasks done: an empty s.dat read by a fresh start of the task part. */
    static void fresh() throws Exception {
        Device.start();
        // Once the title has settled it no longer writes the flags, so the menu waits below are
        // not disturbed.
        Device.frames(3); // the title has settled: it no longer writes the flags
        Device.mainMenu();
        // Any connection from an earlier test is dropped before the store goes.
        m().disconnect(0);
        GameUtil.deleteStore(MissionScreen.SAVE_FILE_NAME);
        // The task part is recreated so that it reads the emptied s.dat.
        MissionScreen.createInstance(MissionScreen.graphics, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /** Main menu item 5 (about): the task screens' top page. */
    static void openTasks() throws Exception {
        Device.press(Device.UP, () -> Scene.flags[3] == 6);
        Device.press(Device.UP, () -> Scene.flags[3] == 5);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 8000 && Scene.flags[1] == 1000);
    }

    /** A raw key into the task screens, then waits for what it leads to. */
    static void key(int code, Device.Condition until) throws Exception {
        Device.press(code, until);
    }

    /** Points the MIDlet attributes Player-Server-Host and -Port at a port of 127.0.0.1. */
    static void serverPort(int port) throws Exception {
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        // The MIDlet attributes sit in a private Manifest of Common, so they are reached by
        // reflection.
        Manifest m = (Manifest) jad.get(MIDletBridge.getMicroEmulator());
        m.getMainAttributes().putValue("Player-Server-Host", "127.0.0.1");
        m.getMainAttributes().putValue("Player-Server-Port", String.valueOf(port));
    }

    /** The stand-in, but one command is answered with the reply given, or drops the connection (null). */
    static class Faulty extends PlayerServer {
        String cmd = "none", reply;

        Faulty() throws Exception {
            // Port 0 lets the system pick a free port, which port() then reads back.
            super(0);
            start();
            Device.start();
            serverPort(port());
        }

        @Override
        synchronized String answer(String tag, String body) {
            if (!body.startsWith(cmd)) {
                return super.answer(tag, body);
            }
            if (reply == null) {
                // Throwing here drops the connection instead of replying.
                throw new IllegalStateException("connection dropped");
            }
            return reply;
        }
    }

    /** From the top page: row 1, connect, yes; then waits for what it leads to. */
    static void connect(Device.Condition until) throws Exception {
        // Row 1 is only moved to when the cursor is not already there.
        if (m().selectedIndex[0] != 1) {
            key('8', () -> m().selectedIndex[0] == 1);
        }
        key('5', () -> m().inputMode == 2);
        key('1', until);
    }

    static boolean drawEnabled() throws Exception {
        Field f = MissionScreen.class.getDeclaredField("drawEnabled");
        f.setAccessible(true);
        return f.getBoolean(m());
    }

    @Test
    public void anUnlockShowsItsPopUp() throws Exception {
        fresh();
        int eggs = GameUtil.SaveData.getCount(1);
        // Saving 100 eggs unlocks task 3. Saving the old count back does not clear its bit.
        GameUtil.SaveData.setCount(1, 100);
        GameUtil.SaveData.saveCounts();
        GameUtil.SaveData.setCount(1, eggs);
        GameUtil.SaveData.saveCounts();
        assertTrue(m().effectTimer > 0);
        Device.waitFor(() -> m().effectTimer == 0); // drawn rising and falling, one step a frame
        assertEquals(1 << 3, m().stats[4] & (1 << 3));
    }

    @Test
    public void aRestartKeepsUnlockedTasksWithoutAPopUp() throws Exception {
        fresh();
        MissionScreen.completeTask(4); // first coin purchase, 50 points
        byte[] saved = GameUtil.loadStore(MissionScreen.SAVE_FILE_NAME);
        // The done mask is read at byte offset 16 of s.dat: 1 << 4 for task 4.
        assertEquals(1 << 4, m().readInt32(saved, 16));
        MissionScreen.createInstance(MissionScreen.graphics, GameUtil.screenWidth, GameUtil.screenHeight);
        // The stats are points, tasks done, points reported, points not reported, done mask and
        // unreported mask. Task 4 gives 50, 1, 0, 50, 16, 16.
        assertArrayEquals(new int[] {50, 1, 0, 50, 1 << 4, 1 << 4}, m().stats);
        MissionScreen.completeTask(4);
        // Completing a task a second time shows no pop-up.
        assertEquals(0, m().effectTimer);
    }

    @Test
    public void elevenTasksBringTheTwelfthAndAllMake1000Points() throws Exception {
        fresh();
        for (int i = 0; i < 11; i++) {
            MissionScreen.completeTask(i);
        }
        // 0xfff is all twelve task bits: the eleven completed bring in the twelfth.
        Device.waitFor(() -> m().stats[4] == 0xfff);
        assertEquals(1000, m().stats[0]);
        assertEquals(12, m().stats[1]);
    }

    @Test
    public void theTaskScreensMoveAndReturn() throws Exception {
        fresh();
        openTasks();
        key('8', () -> m().selectedIndex[0] == 1);
        key('8', () -> m().selectedIndex[0] == 2);
        key('5', () -> m().menuState == 3); // what the tasks are
        key('6', () -> m().scrollOffset[1] == 1);
        key(Device.LEFT_SOFT, () -> m().menuState == 0);
        key('2', () -> m().selectedIndex[0] == 1);
        key('2', () -> m().selectedIndex[0] == 0);
        key('5', () -> m().menuState == 1 && m().itemCount == 6); // task list, page 1 of 2
        key('6', () -> m().scrollOffset[1] == 1 && m().itemNames[5].equals("[孵化蛋]"));
        key(Device.LEFT_SOFT, () -> m().menuState == 0);
        key(Device.LEFT_SOFT, () -> Scene.flags[2] == 1); // out of the tasks: the credit pages
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
    }

    @Test
    public void loginAddFriendAndReportOnlyNewTasks() throws Exception {
        PlayerServer server = new PlayerServer(0).start();
        server.addPlayer("other phone", "b");
        serverPort(server.port());
        fresh();
        MissionScreen.completeTask(3); // 60 points, not yet sent
        openTasks();
        key('8', () -> m().selectedIndex[0] == 1);
        key('5', () -> m().inputMode == 2); // connect? (call charges)
        key('1', () -> m().inputMode == 3 && m().dialogType == 1); // first login: S2, enter an id
        // '8' moves charIndex by 10 and '6' by 1, and '5' enters the character: 10 enters "a" and
        // 11 enters "b".
        key('8', () -> m().charIndex == 10);
        key('5', () -> m().inputLength == 1); // "a"
        key('8', () -> m().charIndex == 20);
        key('8', () -> m().charIndex == 30);
        key('8', () -> m().charIndex == 40);
        key('5', () -> m().menuState == 2 && m().inputMode == 0); // C3, S4, C1, S5: player info
        assertEquals("a", m().inputBuffers[0]);
        // Only the task completed before login is reported.
        assertEquals(Arrays.asList(34), server.lastReport);
        // After the report, points reported rise to 60 and the points and mask not yet reported
        // are 0.
        assertArrayEquals(new int[] {60, 1, 60, 0, 1 << 3, 0}, m().stats);
        assertEquals("1 困", m().rowTexts[2]); // rank

        key('8', () -> m().selectedIndex[1] == 1);
        key('5', () -> m().menuState == 5 && m().inputMode == 0 && m().itemCount == 0); // friends
        key('*', () -> m().inputMode == 3);
        key('8', () -> m().charIndex == 10);
        key('6', () -> m().charIndex == 11);
        key('5', () -> m().inputLength == 1); // "b"
        key('8', () -> m().charIndex == 21);
        key('8', () -> m().charIndex == 31);
        key('8', () -> m().charIndex == 41);
        key('5', () -> m().inputMode == 1 && m().dialogType == 5); // CC, SD: friend added
        key('5', () -> m().inputMode == 0 && m().itemCount == 1);
        assertEquals("b", m().itemNames[0]);

        MissionScreen.completeTask(4);
        assertEquals(1 << 4, m().stats[5]);
        // Task 4 adds 50 to the 60 reported: 110.
        key(Device.LEFT_SOFT, () -> m().stats[2] == 110 && m().inputMode == 0); // C1 again, S5
        assertEquals(Arrays.asList(35), server.lastReport);
        server.close();
    }

    @Test
    public void withNoServerRunningTheConnectionFails() throws Exception {
        // The port is opened and closed again, so nothing listens there.
        ServerSocket free = new ServerSocket(0);
        serverPort(free.getLocalPort());
        free.close();
        fresh();
        openTasks();
        key('8', () -> m().selectedIndex[0] == 1);
        key('5', () -> m().inputMode == 2);
        key('1', () -> m().inputMode == 1 && m().dialogType == 8); // "接续失败."
        key('5', () -> m().inputMode == 0);
    }

    /** A reply that comes in two parts is read whole: the first login asks for an id. */
    @Test
    public void aReplyInTwoPartsIsReadWhole() throws Exception {
        ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Device.start();
        serverPort(raw.getLocalPort());
        Thread server = new Thread(() -> {
            try (Socket s = raw.accept()) {
                s.getInputStream().read(new byte[192]); // C1
                OutputStream out = s.getOutputStream();
                // The reply is sent as "MS" and, 300 ms later, "0008S2". The client has to keep
                // reading until it has the whole reply.
                out.write("MS".getBytes());
                out.flush();
                Thread.sleep(300);
                out.write("0008S2".getBytes());
                out.flush();
                // The socket stays open so the client does not see the stream end.
                Thread.sleep(20000);
            } catch (Exception e) {
                // the test has ended
            }
        });
        server.setDaemon(true);
        server.start();
        fresh();
        openTasks();
        connect(() -> m().inputMode == 3 && m().dialogType == 1);
        raw.close();
    }

    /** A reply field that does not parse, or a connection dropped after a reply: the failure dialog, painting on. */
    @Test
    public void aBadReplyOrADroppedConnectionShowsTheFailure() throws Exception {
        Faulty server = new Faulty();
        fresh();
        server.addPlayer(m().clientTag, "12");
        openTasks();
        server.cmd = "C1";
        // "x" stands where the points are, so the reply does not parse.
        server.reply = "S512      x       "; // points not a number
        connect(() -> m().inputMode == 1 && m().dialogType == 8);
        assertTrue(drawEnabled());
        key('5', () -> m().inputMode == 0);
        server.cmd = "C6"; // the game list, after the player info came
        server.reply = null;
        connect(() -> m().menuState == 2 && m().inputMode == 0);
        // The connection is dropped on the game list, after the player info, and the failure shows
        // once the info page is left.
        key('5', () -> m().menuState == 0 && m().inputMode == 1 && m().dialogType == 8);
        server.close();
    }

    /** A friend refused with a message of more than eight lines, then with none: each shows, frames go on. */
    @Test
    public void longAndEmptyServerMessagesAreDrawn() throws Exception {
        Faulty server = new Faulty();
        fresh();
        server.addPlayer(m().clientTag, "a");
        openTasks();
        connect(() -> m().menuState == 2 && m().inputMode == 0);
        key('8', () -> m().selectedIndex[1] == 1);
        key('5', () -> m().menuState == 5 && m().inputMode == 0); // friends
        server.cmd = "CC";
        StringBuilder longMessage = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            longMessage.append("没有这个用户名.");
        }
        for (String message : new String[] {longMessage.toString(), ""}) {
            // The refusal reply is "FFCC" followed by the message, first a long one and then an
            // empty one.
            server.reply = "FFCC" + message;
            key('*', () -> m().inputMode == 3 && m().dialogType == 3);
            key('5', () -> m().inputLength == 1); // "0"
            key('8', () -> m().charIndex == 10);
            key('8', () -> m().charIndex == 20);
            key('8', () -> m().charIndex == 30);
            key('8', () -> m().charIndex == 40);
            key('5', () -> m().dialogType == 4 && message.equals(m().messageText));
            // Frames go on being drawn while the message shows.
            Device.frames(3);
            key(Device.LEFT_SOFT, () -> m().inputMode == 0);
        }
        server.close();
    }
}
