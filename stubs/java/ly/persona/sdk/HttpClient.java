// Stand-in for the Persona.ly SDK's HttpClient: plain GETs and JSON POSTs to its ad service (see Host).
package ly.persona.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class HttpClient {
    static final class Response {
        private final int code;
        private final String body;

        Response(int code, String body) { this.code = code; this.body = body; }

        int getResponseCode() { return code; }
        String getBody() { return body; }
    }

    /** The body of a GET, or null when the answer is not 200. */
    static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
    }

    static Response post(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        return new Response(code, code == 200 ? new String(read(c.getInputStream()), StandardCharsets.UTF_8) : null);
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) o.write(buf, 0, n);
            return o.toByteArray();
        }
    }
}
