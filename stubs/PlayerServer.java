import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the player server of the challenge tasks (MissionScreen's client). A separate
 * Java SE program, not part of the MIDlet, which never references it. It listens on 127.0.0.1 and
 * keeps players (client tag, id), their done tasks (hence points) and friends in memory only.
 *
 * Start: java -cp target/classes PlayerServer [port]   (port 8008 by default)
 *
 * Requests: "MS", total length (4), "LGT", client tag (10), then the body: a command and its
 * fields, ASCII, space-padded. Replies: "MS", total length (4), then a tag and fixed-width fields
 * in the platform's default encoding, each reply written whole. Answers:
 * C1 (report tasks): S2 when the tag has no id yet, else S5 (id, points, rank, games, friends,
 * done task ids). C3 (new id): S4, or FFC3 when the id is taken. C6 (games of an id): S7.
 * C8 (tasks of a game): S9. CA (own friends): SB. CC (add friend): SD, or FFCC with a message.
 * CE (remove friend): SF. DU: no reply (the client expects none).
 * Points are the sum of the done tasks' points of GameConstants.entryTable (1000 for all 12).
 */
public class PlayerServer implements Runnable {
    static final int GAME_ID = 2;

    static class Player {
        String tag;
        String id;
        TreeSet<Integer> done = new TreeSet<Integer>();
        List<String> friends = new ArrayList<String>();

        int points() {
            int sum = 0;
            for (int i = 0; i < GameConstants.entryCount; i++) {
                if (done.contains(GameConstants.entryTable[i][0])) {
                    sum += GameConstants.entryTable[i][2];
                }
            }
            return sum;
        }
    }

    final ServerSocket server;
    final Map<String, Player> byTag = new HashMap<String, Player>();
    final Map<String, Player> byId = new LinkedHashMap<String, Player>();
    /** The task ids of the last C1 received, in the order sent. */
    List<Integer> lastReport = new ArrayList<Integer>();

    public PlayerServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Adds a player with no tasks done, as a registration from another phone would. */
    public synchronized Player addPlayer(String tag, String id) {
        Player p = new Player();
        p.tag = tag;
        p.id = id;
        byTag.put(tag, p);
        byId.put(id, p);
        return p;
    }

    public static void main(String[] args) throws IOException {
        PlayerServer s = new PlayerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
        System.out.println("Player server stand-in on 127.0.0.1:" + s.port());
        s.run();
    }

    /** Starts the server on a thread of its own. */
    public PlayerServer start() {
        Thread t = new Thread(this, "PlayerServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread() {
                    public void run() {
                        serve(socket);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] prefix = new byte[6];
                in.readFully(prefix);
                byte[] rest = new byte[Integer.parseInt(new String(prefix, 2, 4, "US-ASCII").trim()) - 6];
                in.readFully(rest);
                String tag = new String(rest, 3, 10, "US-ASCII");
                String body = new String(rest, 13, rest.length - 13, "US-ASCII");
                System.out.println("PlayerServer < " + tag + " " + body);
                String reply = answer(tag, body);
                if (reply != null) {
                    byte[] bytes = reply.getBytes();
                    byte[] frame = ("MS" + pad(String.valueOf(bytes.length + 6), 4)).getBytes();
                    byte[] whole = new byte[frame.length + bytes.length];
                    System.arraycopy(frame, 0, whole, 0, frame.length);
                    System.arraycopy(bytes, 0, whole, frame.length, bytes.length);
                    out.write(whole);
                    out.flush();
                    System.out.println("PlayerServer > " + reply);
                }
            }
        } catch (Exception e) {
            // the client closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Field i of width w from position p of the body, trimmed. */
    static String field(String body, int p, int w) {
        return body.substring(p, Math.min(body.length(), p + w)).trim();
    }

    synchronized String answer(String tag, String body) {
        String cmd = body.substring(0, 2);
        Player me = byTag.get(tag);
        if (cmd.equals("C1")) {
            lastReport = new ArrayList<Integer>();
            int count = Integer.parseInt(field(body, 6, 4));
            for (int i = 0; i < count; i++) {
                lastReport.add(Integer.parseInt(field(body, 10 + 4 * i, 4)));
            }
            if (me == null) {
                return "S2";
            }
            me.done.addAll(lastReport);
            int rank = 1;
            for (Player p : byId.values()) {
                if (p.points() > me.points()) {
                    rank++;
                }
            }
            StringBuilder s = new StringBuilder("S5").append(pad(me.id, 8)).append(pad("" + me.points(), 8))
                    .append(pad("" + rank, 8)).append(pad("1", 4)).append(pad("" + me.friends.size(), 4))
                    .append(pad("" + me.done.size(), 4));
            for (int id : me.done) {
                s.append(pad("" + id, 4));
            }
            return s.toString();
        }
        if (cmd.equals("C3")) {
            String id = field(body, 2, 8);
            if (byId.containsKey(id)) {
                return "FFC3";
            }
            addPlayer(tag, id);
            return "S4";
        }
        if (me == null) {
            return "FF" + cmd;
        }
        String name = field(body, 2, 8);
        Player who = byId.get(name);
        if (cmd.equals("C6")) {
            if (who == null) {
                return "FFC6";
            }
            // One game: this one, whose flag (game id) comes back in C8.
            return "S7" + pad(who.id, 8) + pad("1", 4) + pad("1", 4)
                    + pad(GameConstants.gameTitle, 16) + pad("" + who.points(), 4) + pad("" + GAME_ID, 4);
        }
        if (cmd.equals("C8")) {
            if (who == null || Integer.parseInt(field(body, 10, 4)) != GAME_ID) {
                return "FFC8";
            }
            int page = Integer.parseInt(field(body, 14, 4)) - 1;
            StringBuilder s = new StringBuilder("S9").append(pad(GameConstants.gameTitle, 16))
                    .append(pad("" + GameConstants.entryCount, 4)).append(pad("2", 4));
            for (int i = page * 6; i < Math.min(GameConstants.entryCount, page * 6 + 6); i++) {
                int[] e = GameConstants.entryTable[i];
                int flag = 10 * e[1] + (who.done.contains(e[0]) ? 1 : 0);
                s.append(pad(GameConstants.titleNames[i], 32)).append(pad("" + e[2], 4))
                        .append(pad(GameConstants.tipTexts[i], 64)).append(flag < 10 ? "0" + flag : "" + flag);
            }
            return s.toString();
        }
        if (cmd.equals("CA")) {
            int page = Integer.parseInt(field(body, 2, 4)) - 1;
            int n = me.friends.size();
            StringBuilder s = new StringBuilder("SB").append(pad("" + n, 4)).append(pad("" + n, 4))
                    .append(pad("" + Math.max(1, (n + 5) / 6), 4));
            for (int i = page * 6; i < Math.min(n, page * 6 + 6); i++) {
                Player f = byId.get(me.friends.get(i));
                s.append(pad(f.id, 8)).append(pad("" + f.points(), 8));
            }
            return s.toString();
        }
        if (cmd.equals("CC")) {
            if (who == null || who == me) {
                return "FFCC" + "没有这个用户名.";
            }
            if (me.friends.contains(who.id)) {
                return "FFCC" + "已经是朋友了.";
            }
            me.friends.add(who.id);
            return "SD";
        }
        if (cmd.equals("CE")) {
            me.friends.remove(name);
            return "SF";
        }
        return null; // DU
    }

    /** Left-aligned in width bytes of the default encoding: cut by whole characters, space-padded. */
    static String pad(String s, int width) {
        while (s.getBytes().length > width) {
            s = s.substring(0, s.length() - 1);
        }
        StringBuilder b = new StringBuilder(s);
        for (int i = s.getBytes().length; i < width; i++) {
            b.append(' ');
        }
        return b.toString();
    }
}
