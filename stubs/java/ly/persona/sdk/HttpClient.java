// Stand-in for the Persona.ly SDK's HttpClient: only its Response type is used; nothing is sent.
package ly.persona.sdk;

final class HttpClient {
    static final class Response {
        private final int code;
        private final String body;

        Response(int code, String body) { this.code = code; this.body = body; }

        int getResponseCode() { return code; }
        String getBody() { return body; }
    }
}
