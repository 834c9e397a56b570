// Stand-in for the FCM server (legacy HTTP API): takes POSTs of {"to": ..., "notification":
// {"title": ..., "body": ...}}, answers as FCM does, prints one line per message and keeps the
// messages for tests. JDK only, so it also runs as `java stubs/fcm/FcmServer.java PORT`.
// In-process: FcmServer.start(port) (0 = any free port), getPort(), getMessages(), stop().
package fcm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class FcmServer {
    /** One message received: its target ("to": a token or /topics/NAME), title and body. */
    public static final class Message {
        public final String to;
        public final String title;
        public final String body;

        Message(String to, String title, String body) {
            this.to = to;
            this.title = title;
            this.body = body;
        }

        @Override
        public String toString() {
            return "to=" + to + " title=" + oneLine(title) + " body=" + oneLine(body);
        }
    }

    private final HttpServer server;
    private final List<Message> messages = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    private FcmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port; see getPort()). */
    public static FcmServer start(int port) throws IOException {
        return new FcmServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to POST to, e.g. http://127.0.0.1:PORT/fcm/send. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/fcm/send";
    }

    /** A copy of the messages received so far, oldest first. */
    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Real FCM answers 401 when the Authorization: key=... header is missing, but this stub reads
     * no headers and answers on any path, not only /fcm/send.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "Only POST");
                return;
            }
            Object json;
            try {
                json = new Parser(read(exchange.getRequestBody())).document();
            } catch (RuntimeException e) {
                reply(exchange, 400, "JSON_PARSING_ERROR: " + e.getMessage());
                return;
            }
            // FCM also accepts registration_ids and condition as targets, but this stub reads only
            // "to", so those requests get MissingRegistration.
            Object to = json instanceof Map ? ((Map<?, ?>) json).get("to") : null;
            Object note = json instanceof Map ? ((Map<?, ?>) json).get("notification") : null;
            Map<?, ?> n = note instanceof Map ? (Map<?, ?>) note : new LinkedHashMap<>();
            long id = ids.incrementAndGet();
            String result;
            // FCM checks the token and answers InvalidRegistration or NotRegistered for bad ones,
            // but here any non-empty string succeeds. A /topics/ target gets the same results
            // array as a token, while FCM answers a topic send with a bare message_id.
            if (to instanceof String && !((String) to).isEmpty()) {
                Message m = new Message((String) to, str(n.get("title")), str(n.get("body")));
                synchronized (this) {
                    messages.add(m);
                }
                System.out.println(m);
                result = "\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"0:" + id + "%stand-in\"}]";
            } else {
                result = "\"success\":0,\"failure\":1,\"canonical_ids\":0,\"results\":[{\"error\":\"MissingRegistration\"}]";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            reply(exchange, 200, "{\"multicast_id\":" + id + "," + result + "}");
        } finally {
            exchange.close();
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String oneLine(String s) {
        return s == null ? null : s.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Minimal JSON reader: objects (LinkedHashMap), arrays (List), strings, numbers (as text), true/false/null. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object document() {
            Object v = value();
            space();
            if (i != s.length()) throw new IllegalArgumentException("extra text at " + i);
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') {
                    i++;
                    return m;
                }
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (next() == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                } while (more(']'));
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (!word.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) throw new IllegalArgumentException("bad value at " + start);
            return word;
        }

        private boolean more(char close) {
            char c = next();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw new IllegalArgumentException("expected , or " + close + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // " \ /
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        FcmServer server = start(port);
        System.out.println("FCM stand-in listening on " + server.getUrl());
    }
}
