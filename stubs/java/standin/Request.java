// Part of the stand-in for the app's server, that can't be had.
// This file: one request, its query string and form body merged into one map of parameters,
// and the parts of a multipart body (as RegistrationActivity.upload writes it).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {

    public final String method;
    public final String path;
    /** Query string and body parameters (the body's win); multipart text parts are here too. */
    public final Map<String, String> params = new LinkedHashMap<>();
    /** Multipart file parts by part name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Multipart file names by part name. */

    Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        request.addForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
            request.addMultipart(body, boundary(type));
        else if (body.length > 0)
            request.addForm(new String(body, StandardCharsets.UTF_8));
        return request;
    }

    /** The parameter, or "" when absent. */
    public String get(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /** The first of the keys that is present (the app spells some keys two ways). */
    public String first(String... keys) {
        for (String key : keys)
            if (params.containsKey(key))
                return get(key);
        return "";
    }

    /** The parameter as an int, or fallback when absent or not a number. */
    public int intParam(String key, int fallback) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void addForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find())
            throw new IllegalArgumentException("multipart without a boundary: " + contentType);
        return m.group(1).trim();
    }

    /**
     * Splits the body on "--boundary". Each part is headers, a blank line and the content, which
     * ends at the CRLF before the next delimiter. Text parts are read as UTF-8, the charset that
     * their Content-Type declares. The app also writes one more CRLF after the addproof content,
     * which is taken off here.
     */
    private void addMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break; // closing delimiter
            start = skipCrlf(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            addPart(Arrays.copyOfRange(body, start, end));
            at = next;
        }
    }

    private void addPart(byte[] part) {
        int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        String headers = new String(part, 0, split < 0 ? part.length : split, StandardCharsets.ISO_8859_1);
        byte[] content = split < 0 ? new byte[0] : Arrays.copyOfRange(part, split + 4, part.length);
        String name = headerValue(headers, "name");
        String fileName = headerValue(headers, "filename");
        if (name == null)
            return;
        if (fileName == null) {
            params.put(name, new String(content, StandardCharsets.UTF_8));
            return;
        }
        if (name.equals("addproof") && endsWithCrlf(content))
            content = Arrays.copyOf(content, content.length - 2);
        files.put(name, content);
    }

    /** name="..." or filename="..." from the Content-Disposition line. */
    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static boolean endsWithCrlf(byte[] b) {
        return b.length >= 2 && b[b.length - 2] == '\r' && b[b.length - 1] == '\n';
    }

    private static int skipCrlf(byte[] b, int at) {
        return at + 1 < b.length && b[at] == '\r' && b[at + 1] == '\n' ? at + 2 : at;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
