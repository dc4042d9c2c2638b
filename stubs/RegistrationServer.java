// Stand-in for the carrier's registration server (not rebuilt): a local HTTP server on 127.0.0.1:PORT
// for runs and tests of the app, any method and path. Per request:
//   - body (UTF-8) not a JSON object -> 400 with a short text/plain reason;
//   - else 200 application/json: {"resultCode":"1","resultDesc":"missing A, B"} naming each of
//     MODEL, SWVER, REGICCID, REGIMSI, REGDATE (in that order) that is absent, null or a blank string,
//     otherwise {"resultCode":"0","resultDesc":"success"}. REGICCID and REGIMSI are asked for only
//     when the request carries either of them: a device without a SIM sends neither.
// Each request and its answer are printed to stdout, one line each.
// Run: java stubs/RegistrationServer.java PORT   (plain JDK 17, no dependencies)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer {

    private static final String[] REQUIRED = {"MODEL", "SWVER", "REGICCID", "REGIMSI", "REGDATE"};
    private static final List<String> SIM_FIELDS = List.of("REGICCID", "REGIMSI");

    /** Starts the server on 127.0.0.1 at the port given as the only argument. */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/RegistrationServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", RegistrationServer::handle);
        server.start();
        log("listening on http://127.0.0.1:" + port + "/");
    }

    /** Logs the request, applies the rules above, sends and logs the answer. */
    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + body);
            int status = 200;
            String answer;
            try {
                Object json = new Parser(body).document();
                if (!(json instanceof Map)) {
                    throw new IllegalArgumentException("not a JSON object");
                }
                answer = verdict((Map<?, ?>) json);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            } catch (IllegalArgumentException e) {
                status = 400;
                answer = "invalid request body: " + e.getMessage();
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            log("-> " + status + " " + answer);
        }
    }

    /** Returns the JSON answer naming the required fields that are absent, null or blank. */
    static String verdict(Map<?, ?> fields) {
        List<String> missing = new ArrayList<>();
        boolean hasSim = SIM_FIELDS.stream().anyMatch(fields::containsKey);
        for (String name : REQUIRED) {
            Object value = fields.get(name);
            if (!hasSim && SIM_FIELDS.contains(name)) {
                continue;
            }
            if (value == null || value instanceof String && ((String) value).isBlank()) {
                missing.add(name);
            }
        }
        String desc = missing.isEmpty() ? "success" : "missing " + String.join(", ", missing);
        return "{\"resultCode\":\"" + (missing.isEmpty() ? 0 : 1) + "\",\"resultDesc\":\"" + desc + "\"}";
    }

    /** Prints one line to stdout (line breaks inside it escaped) and flushes. */
    private static void log(String line) {
        System.out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
        System.out.flush();
    }

    /** Strict recursive-descent JSON parser: null stays null, errors throw IllegalArgumentException. */
    static final class Parser {
        private static final Pattern NUMBER =
                Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String s;
        private int i;
        private int depth;

        Parser(String s) {
            this.s = s;
        }

        /** Parses one value that must fill the whole text, apart from surrounding whitespace. */
        Object document() {
            Object value = value();
            skipWs();
            if (i != s.length()) {
                throw error("trailing data");
            }
            return value;
        }

        /** Parses any JSON value at the current position. */
        private Object value() {
            char c = skipWs();
            if (c == '{' || c == '[') {
                return container(c == '{');
            }
            if (c == '"') {
                return string();
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (m.lookingAt()) {
                i = m.end();
                return Double.valueOf(m.group());
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            throw error(c == 0 ? "unexpected end" : "unexpected character");
        }

        /** Parses an object (duplicate keys: last wins) or an array, from its opening bracket. */
        private Object container(boolean isObject) {
            if (++depth > 500) {
                throw error("nested too deeply");
            }
            i++;
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char close = isObject ? '}' : ']';
            boolean more = skipWs() != close;
            while (more) {
                if (!isObject) {
                    list.add(value());
                } else if (skipWs() == '"') {
                    String key = string();
                    skipWs();
                    expect(':');
                    map.put(key, value());
                } else {
                    throw error("expected a string key");
                }
                more = skipWs() == ',';
                i += more ? 1 : 0;
            }
            expect(close);
            depth--;
            return isObject ? map : list;
        }

        /** Parses a string from its opening quote, with escapes including \\uXXXX. */
        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                char c = peek();
                i++;
                if (c == '"') {
                    return sb.toString();
                } else if (c < 0x20) {
                    throw error(i > s.length() ? "unterminated string" : "control character in string");
                } else if (c != '\\') {
                    sb.append(c);
                } else if (peek() == 'u') {
                    String hex = s.substring(i + 1, Math.min(i + 5, s.length()));
                    if (!hex.matches("[0-9a-fA-F]{4}")) {
                        throw error("bad \\u escape");
                    }
                    sb.append((char) Integer.parseInt(hex, 16));
                    i += 5;
                } else if ("\"\\/bfnrt".indexOf(peek()) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(peek())));
                    i++;
                } else {
                    throw error("bad escape");
                }
            }
        }

        /** Skips JSON whitespace and returns the next character, or 0 at the end. */
        private char skipWs() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return peek();
        }

        /** Returns the current character, or 0 at the end. */
        private char peek() {
            return i < s.length() ? s.charAt(i) : 0;
        }

        /** Consumes the given character or fails. */
        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        /** Builds a parse error that mentions the offset. */
        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }
    }
}
