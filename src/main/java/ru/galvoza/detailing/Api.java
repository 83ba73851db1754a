/*
 * Sends requests to the app's server and turns the replies into JSON objects. `call` makes one GET
 * or POST request, turns error statuses into user-facing messages, and parses the reply body.
 * `booking` sends the booking fields either as plain JSON or, when media files are attached, as a
 * multipart body built in memory. `text` and `bytes` do the UTF-8 conversions for both.
 */
package ru.galvoza.detailing;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class Api {
    /**
     * `SITE` is put in front of every request path and is also sent as the Origin header on POSTs;
     * the system property `lumina.site` points it at another server, such as the stub in stubs/.
     * `EXPIRED` is the 401 message for any path that does not end in /login.
     */
    static final String SITE = System.getProperty("lumina.site", "https://lumina.example"), EXPIRED = "Войдите в кабинет ещё раз.";
    /**
     * A null body makes a GET request, and `type` is then ignored. A null token sends no
     * Authorization header. The connection is released in the finally block even when an exception
     * is thrown.
     */
    static JSONObject call(String path, String token, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SITE + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(90000);
            // Redirects are not followed, so any 3xx status falls outside 200–299 and becomes an
            // error below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Lumina/2.0)");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body length is fixed in advance, so the body is streamed with that exact
                // Content-Length instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Origin", SITE);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
            }
            int code = connection.getResponseCode();
            // A 401 means bad credentials on the login path and an expired session on every other
            // path.
            if (code == 401) throw new IOException(path.endsWith("/login") ? "Проверьте номер и пароль." : EXPIRED);
            if (code == 409 && path.endsWith("/register")) throw new IOException("Номер уже зарегистрирован. Выберите вход.");
            // A 404, for example, produces the generic message containing "404", while a 429 gets
            // the wait-and-retry text instead.
            if (code < 200 || code >= 300) throw new IOException(code == 429 ? "Подождите немного и попробуйте ещё раз." : "Сервер вернул ошибку " + code + ".");
            // The reply must be a JSON object. Non-JSON text makes the JSONObject constructor
            // throw to the caller.
            return new JSONObject(text(connection.getInputStream()));
        } finally { connection.disconnect(); }
    }
    /**
     * `token` must not be null because `isEmpty` is called on it. An empty token sends the booking
     * without authorization.
     */
    static JSONObject booking(Context context, JSONObject fields, List<Uri> media, String token) throws Exception {
        if (media.isEmpty()) return call("/api/booking", token.isEmpty() ? null : token, "application/json", bytes(fields.toString()));
        // Attachments are sent as multipart/form-data with a random boundary.
        String separator = "lumina" + UUID.randomUUID(), dash = "--"; ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first part, named booking, carries the fields' JSON text.
        body.write(bytes(dash + separator + "\r\nContent-Disposition: form-data; name=\"booking\"\r\n\r\n" + fields + "\r\n"));
        // Counts bytes across all attachments together, not per file.
        int total = 0;
        for (Uri file : media) {
            String type = context.getContentResolver().getType(file);
            String[] accepted = {"image/jpeg", "image/png", "image/webp", "image/heic", "image/heif", "video/mp4", "video/quicktime", "video/webm"};
            // An unknown or null MIME type gives index -1 and is rejected. The extension comes
            // from the parallel array, so video/quicktime (index 6) becomes auto.mov.
            String[] names = {"jpg", "png", "webp", "heic", "heif", "mp4", "mov", "webm"}; int index = Arrays.asList(accepted).indexOf(type);
            if (index < 0) throw new IOException("Выберите JPG, PNG, WebP, HEIC, HEIF, MP4, MOV или WebM.");
            body.write(bytes(dash + separator + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"auto." + names[index] + "\"\r\nContent-Type: " + type + "\r\n\r\n"));
            // The limit is checked before each chunk is written. A single 13 MB file therefore
            // fails once more than 12582912 bytes have been read, and nothing is sent.
            try (InputStream in = context.getContentResolver().openInputStream(file)) { byte[] buffer = new byte[16384]; for (int c; (c=in.read(buffer)) != -1;) { total += c; if (total > 12 * 1024 * 1024) throw new IOException("Общий размер вложений должен быть до 12 МБ."); body.write(buffer, 0, c); } }
            body.write(bytes("\r\n"));
        }
        // The closing delimiter carries trailing dashes to end the multipart body.
        body.write(bytes(dash + separator + dash + "\r\n"));
        return call("/api/booking", token.isEmpty() ? null : token, "multipart/form-data; boundary=" + separator, body.toByteArray());
    }
    /**
     * Closes the stream it is given and decodes the collected bytes as UTF-8.
     */
    static String text(InputStream in) throws IOException { try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; for (int c; (c = input.read(buffer)) != -1;) out.write(buffer, 0, c); return out.toString("UTF-8"); } }
    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
