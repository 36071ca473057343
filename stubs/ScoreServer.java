// Stand-in for the vendor's score server (not the real one): keeps its own top five in memory. Run: java stubs/ScoreServer.java [port]
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers GET or POST /score?game=1&n0=NAME&s0=123..&n4=..&s4=.. with its merged table: one
 * NAME-*-SCORE line per entry, each ending in CR LF, then an empty line.
 */
public final class ScoreServer {
    private static final String[] names = new String[5];
    private static final int[] scores = new int[5];

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", ScoreServer::answer);
        server.start();
        System.out.println("score server on port " + port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] sent = new String[5];
        int[] values = new int[5];
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 2 || (pair.charAt(0) != 'n' && pair.charAt(0) != 's')) {
                continue;
            }
            int i;
            try {
                i = Integer.parseInt(pair.substring(1, eq));
            } catch (NumberFormatException e) {
                continue;
            }
            if (i < 0 || i > 4) {
                continue;
            }
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.charAt(0) == 'n') {
                sent[i] = value;
            } else {
                try {
                    values[i] = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    sent[i] = null;
                }
            }
        }
        StringBuilder body = new StringBuilder();
        synchronized (names) {
            for (int i = 0; i < 5; i++) {
                if (sent[i] != null) {
                    merge(sent[i], values[i]);
                }
            }
            for (int i = 0; i < 5 && names[i] != null; i++) {
                body.append(names[i]).append("-*-").append(scores[i]).append("\r\n");
            }
        }
        byte[] bytes = body.append("\r\n").toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Puts the entry at its place in the top five, unless the table already holds it or it is too low. */
    static void merge(String name, int score) {
        int place = 0;
        while (place < 5 && names[place] != null && scores[place] >= score) {
            if (names[place].equals(name) && scores[place] == score) {
                return;
            }
            place++;
        }
        if (place == 5) {
            return;
        }
        System.arraycopy(names, place, names, place + 1, 4 - place);
        System.arraycopy(scores, place, scores, place + 1, 4 - place);
        names[place] = name;
        scores[place] = score;
    }
}
