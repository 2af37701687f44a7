// Part of the stand-in for the app's server, that can't be had.
// This file: replies (JSON, HTML pages, files and documents) and how they are sent.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A whole HTML page around the body markup. */
    static Reply html(String title, String bodyMarkup) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#222}h1{font-size:20px;color:#8a5a00}"
                + "table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px 8px;text-align:left}</style>"
                + "</head><body>\n<h1>" + escape(title) + "</h1>\n" + bodyMarkup + "\n</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A document to save, named by Content-Disposition. */
    static Reply attachment(String contentType, String fileName, byte[] bytes) {
        Reply reply = new Reply(200, contentType, bytes);
        reply.headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        return reply;
    }

    /** A placeholder file under stubs/files, by its path relative to that folder. */
    static Reply file(File root, String relative) throws IOException {
        File file = new File(root, relative).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile())
            return notFound("/files/" + relative);
        return new Reply(200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static Reply notFound(String path) {
        JSONObject json = new JSONObject();
        put(json, "error", "Not found: " + path);
        return new Reply(404, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(Exception e) {
        JSONObject json = new JSONObject();
        put(json, "error", String.valueOf(e));
        return new Reply(500, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A server's error page, not JSON, as a failing server answers. */
    static Reply brokenPage() {
        return new Reply(500, "text/html; charset=utf-8", "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        for (Map.Entry<String, String> header : headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String typeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".pdf"))
            return "application/pdf";
        if (lower.endsWith(".html"))
            return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
