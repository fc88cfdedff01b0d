/*
 * Stand-in for the account registration server, a server that can't be had here. It is NOT part of
 * the app: POST /register takes the app's JSON and answers {"code":1} registered, {"code":2} e-mail
 * already registered (kept in memory, case-insensitive) or {"code":0} verification failed (empty
 * e-mail/password, or a reserved domain the verification mail can't be delivered to).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class RegisterServer {
    /** RFC 2606 / 6761 names: example.com/.net/.org and subdomains, and the .test .invalid .example .localhost TLDs. */
    private static final Pattern RESERVED =
            Pattern.compile(".*@((.+\\.)?example\\.(com|net|org)|(.+\\.)?(test|invalid|example|localhost))\\.?");
    private final String bindHost;
    private final int port;
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    public RegisterServer(String bindHost, int port) {
        this.bindHost = bindHost == null ? "127.0.0.1" : bindHost;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(bindHost, port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        if (!ex.getRequestURI().getPath().equals("/register")) { status = 404; reply = "Not Found"; }
        else if (!ex.getRequestMethod().equals("POST")) { status = 405; reply = "Method Not Allowed"; }
        else {
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            try {
                Json j = new Json(in.hasNext() ? in.next() : "");
                Object v = j.value();
                if (!(v instanceof Map) || j.peek() != 0) throw new IllegalArgumentException("not one JSON object");
                reply = "{\"code\":" + register(((Map<?, ?>) v).get("email"), ((Map<?, ?>) v).get("password")) + "}";
            } catch (IllegalArgumentException e) { status = 400; reply = "Malformed JSON"; }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** 0 for an empty e-mail/password, no domain, or a reserved domain; else 1 the first time, 2 after. */
    private int register(Object email, Object password) {
        String key = email instanceof String ? ((String) email).trim().toLowerCase(Locale.ROOT) : "";
        if (!(password instanceof String) || ((String) password).isEmpty() || !key.matches("[^@]+@[^@]+")
                || RESERVED.matcher(key).matches()) return 0;
        return registered.add(key) ? 1 : 2;
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers, true/false/null; IllegalArgumentException when malformed. */
    private static final class Json {
        private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private static final String ESC = "\"\\/bfnrt", CHARS = "\"\\/\b\f\n\r\t";
        private final String s;
        private int i; // read position

        Json(String s) { this.s = s; }

        char peek() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        Object value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new HashMap<>();
                List<Object> list = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                i++;
                if (peek() != end) {
                    do {
                        if (c == '[') { list.add(value()); continue; }
                        String k = string();
                        if (peek() != ':') throw new IllegalArgumentException("expected :");
                        i++;
                        map.put(k, value());
                    } while (peek() == ',' && ++i > 0);
                    if (peek() != end) throw new IllegalArgumentException("expected " + end);
                }
                i++;
                return c == '{' ? map : list;
            }
            Matcher m = LITERAL.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("bad value at " + i);
            i = m.end();
            return m.group();
        }

        private String string() {
            if (peek() != '"') throw new IllegalArgumentException("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c < 0x20 || (c == '\\' && ++i >= s.length())) break;
                if (c != '\\') b.append(c);
                else if (ESC.indexOf(s.charAt(i)) >= 0) b.append(CHARS.charAt(ESC.indexOf(s.charAt(i))));
                else if (s.startsWith("u", i) && s.length() > i + 4 && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else break;
            }
            throw new IllegalArgumentException("bad string");
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        new RegisterServer(host, port).start();
        System.out.println("RegisterServer stand-in on http://" + host + ":" + port + "/register");
    }
}
