// Stand-in for the studio's server: `java stubs/Studio.java PORT` (0: any free one) serves /api on
// 127.0.0.1 from memory. A line `PHONE TEXT` on standard input is the master's reply to that client.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Studio {
    static final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>(); // phone -> password, token -> phone
    static final Map<String, List<String>> chats = new HashMap<>(); // phone -> messages as JSON
    static int sequence, bookings;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> { Object reply = handle(exchange, exchange.getRequestBody().readAllBytes());
            byte[] bytes = (reply instanceof Integer ? "{}" : (String) reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply instanceof Integer ? (Integer) reply : 200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close(); });
        server.start(); System.out.println("listening on " + server.getAddress().getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) { String[] parts = line.trim().split(" ", 2); if (parts.length == 2) System.out.println("master " + add(parts[0], "master", parts[1]) + " " + parts[0]); }
    }
    // The reply's JSON text, or an Integer error status.
    static synchronized Object handle(HttpExchange exchange, byte[] body) {
        Headers headers = exchange.getRequestHeaders(); String text = new String(body, StandardCharsets.UTF_8), phone = field(text, "phone"), auth = headers.getFirst("Authorization"), type = headers.getFirst("Content-Type");
        String client = auth == null ? null : tokens.get(auth.substring(7)), booking = text;
        if (auth != null && client == null) return 401;
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "POST /api/register": if (passwords.containsKey(phone)) return 409; passwords.put(phone, field(text, "password")); return token(phone);
            case "POST /api/login": String known = passwords.get(phone); return known != null && known.equals(field(text, "password")) ? token(phone) : (Object) 401;
            case "GET /api/chat": return client == null ? (Object) 401 : "{\"messages\":[" + String.join(",", chats.getOrDefault(client, List.of())) + "]}";
            case "POST /api/booking": int files = 0;
                // Parts are split on the boundary in ISO-8859-1, which keeps every byte as it came.
                if (type.startsWith("multipart/")) for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + type.replaceFirst(".*boundary=", ""))) {
                    if (part.contains("name=\"media\"")) files++;
                    else if (part.contains("name=\"booking\"")) booking = new String(part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); }
                System.out.println("booking " + ++bookings + " files " + files + " " + booking);
                if (client != null) add(client, "client", "Заявка №" + bookings + ", файлов: " + files + ". " + booking.replaceAll("[{}\"]", ""));
                return "{\"id\":" + bookings + ",\"files\":" + files + "}";
            default: return 404;
        }
    }
    static String token(String phone) { String token = UUID.randomUUID().toString(); tokens.put(token, phone); return "{\"token\":\"" + token + "\"}"; }
    static synchronized String add(String phone, String role, String text) {
        chats.computeIfAbsent(phone, p -> new ArrayList<>()).add("{\"id\":\"msg" + ++sequence + "\",\"role\":\"" + role + "\",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"time\":" + System.currentTimeMillis() + "}");
        return "msg" + sequence;
    }
    // The string value of a key in the flat JSON objects that the app sends.
    static String field(String json, String key) { Matcher m = Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json); return m.find() ? m.group(1) : null; }
}
