import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's own server, which is not rebuilt: a plain HTTP server on 127.0.0.1 that
 * answers PageBrowser's pages (the rank upload and the forum), computed from the requests it got.
 * Its main starts it, points the game at it (system property game.server) and then starts
 * MicroEmulator with the arguments given.
 */
public class GameServer {
    /** Recorded results: uid, song, combo, score. */
    public static final List<String[]> ranks = new ArrayList<String[]>();
    /** Forum posts: uid, text. */
    public static final List<String[]> posts = new ArrayList<String[]>();

    public static void main(String[] args) throws Exception {
        System.setProperty("game.server", "http://127.0.0.1:" + start(0) + "/");
        org.microemu.app.Main.main(args);
    }

    /** Listens on the port (0: any free one) and returns it. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::answer);
        server.start();
        return server.getAddress().getPort();
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        List<String> lines = new ArrayList<String>();
        if (path.endsWith("music/music.php") && "1".equals(query.get("gengxin"))) {
            rank(query, lines);
        } else if (path.endsWith("index.php") && "forum".equals(query.get("action"))) {
            forum(query, lines);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder page = new StringBuilder().append(lines.size()).append('#');
        for (String line : lines) {
            page.append(line.replace("\n", "\\n")).append('\u0007');
        }
        byte[] body = page.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void rank(Map<String, String> query, List<String> lines) {
        String uid = query.get("uid");
        String song = query.get("speed");
        for (int i = ranks.size() - 1; i >= 0; i--) {
            if (ranks.get(i)[0].equals(uid) && ranks.get(i)[1].equals(song)) {
                ranks.remove(i);
            }
        }
        ranks.add(new String[] {uid, song, query.get("lianji"), query.get("quality")});
        List<String[]> board = new ArrayList<String[]>();
        for (String[] record : ranks) {
            if (record[1].equals(song)) {
                board.add(record);
            }
        }
        board.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
        lines.add("积分已上传！\n" + song + " 排行");
        for (int i = 0; i < board.size(); i++) {
            String[] record = board.get(i);
            lines.add((i + 1) + ". " + record[0] + "\n连击 " + record[2] + " 积分 " + record[3]);
        }
        lines.add("[返回游戏]<link=9#>");
    }

    private static void forum(Map<String, String> query, List<String> lines) {
        if (query.get("txt") != null) {
            posts.add(new String[] {query.get("uid"), query.get("txt")});
        }
        lines.add("精品推荐 留言板 (" + posts.size() + ")");
        for (String[] post : posts) {
            lines.add(post[0] + "：\n" + post[1]);
        }
        lines.add("[我要留言]<link=1#index.php?action=forum&gengxin=1>");
        lines.add("[返回上页]<link=8#>");
        lines.add("[返回游戏]<link=9#>");
    }
}
