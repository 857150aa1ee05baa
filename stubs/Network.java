import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the friend-recommendation service (outside this program): the player types a
 * friend's phone number, and '#' then yes hands it on. The numbers handed on are kept in memory
 * and listed back by fetchHosts; nothing leaves the device.
 */
public class Network {
    private static StringBuffer number = new StringBuffer();
    private static Vector sent = new Vector();

    /** Draws the number typed so far; the service is always there, so this never fails. */
    public static boolean drawStatus(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        g.drawString(number.toString() + "_", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
        return true;
    }

    /** Digits are typed into the number; the left soft key (8) is handled by the caller. */
    public static void handleKey(int key) {
        int digit = GameUtil.getDigitKey(key);
        if (digit >= '0' && digit <= '9' && number.length() < 11) {
            number.append((char) digit);
        }
    }

    /** Ready to send once a whole phone number has been typed. */
    public static boolean isReady() {
        return number.length() >= 10;
    }

    /** Hands the typed number on and returns every number recommended so far, newest first. */
    public static String[][] fetchHosts() {
        sent.insertElementAt(number.toString(), 0);
        number.setLength(0);
        String[][] hosts = new String[sent.size()][1];
        for (int i = 0; i < hosts.length; i++) {
            hosts[i][0] = (String) sent.elementAt(i);
        }
        return hosts;
    }

    /** A box of lines; r 1 shows one button, 2 and 3 two buttons with the cursor on 0 or 1. */
    public static void drawMessage(Graphics g, String[] lines, int w, int h, int r) {
        int lineHeight = g.getFont().getHeight();
        int y = h / 2 - (lines.length + 2) * lineHeight / 2;
        g.setColor(0x303030);
        g.fillRect(w / 2 - 85, y - 4, 170, (lines.length + 2) * lineHeight + 8);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w / 2, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        y += (lines.length + 1) * lineHeight;
        if (r == 1) {
            g.drawString("OK", w / 2, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(r == 2 ? "[Yes]  No" : "Yes  [No]", w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Clears what was typed when the page is left. */
    public static void close() {
        number.setLength(0);
    }
}
