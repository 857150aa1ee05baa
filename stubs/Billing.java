/**
 * Stand-in for the coin-purchase (billing) back end, which lies outside this program: the phone
 * would pay through the operator. It offers a fixed small catalogue of coin packs and answers
 * every purchase unpaid ("F0" and a message), so no coins are added, unless a test's own call sets
 * paid. Nothing is charged and nothing leaves the device.
 */
public class Billing {
    /** Set only by a test's own call; the game never sets it. */
    static boolean paid = false;

    /** The catalogue: a status, then triples of pack id, coins and price. */
    public static Object[] list() {
        return new Object[] {"S0", "P300", "300", "2", "P800", "800", "5", "P1500", "1500", "8"};
    }

    /** The answer to buying a pack: "F0", the pack id and the message the player sees. */
    public static Object[] buy(String id) {
        if (paid) {
            return new Object[] {"S0", id};
        }
        return new Object[] {"F0", id, "没有完成支付,没有购买金币."};
    }
}
