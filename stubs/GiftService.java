import java.util.Vector;

/**
 * Stand-in for the gift back end, which lies outside this program: the phone would send a gift
 * by SMS. It holds the gifts sent to this player (none at first) and keeps the gifts this player
 * sends in memory. Rows are String[5]: cell 2 the other player's number, 3 coins, 4 eggs (cells 0
 * and 1 are not read by the game). Nothing leaves the device.
 */
public class GiftService {
    static Vector received = new Vector();
    static Vector sent = new Vector();

    /** The gifts sent to this player; empty when there are none. */
    public static Vector received() {
        return received;
    }

    /** Sends coins and eggs to the player at phone. */
    public static void send(String phone, int coins, int eggs) {
        sent.addElement(new String[] {"", "", phone, "" + coins, "" + eggs});
    }
}
