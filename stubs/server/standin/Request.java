// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: its method, path and form fields. Fields come from the query string and from the
 * body, both read as application/x-www-form-urlencoded UTF-8 (the body wins on a repeated name).
 */
class Request {
    final String method;
    final String path;
    final String host;
    final Map<String, String> params = new LinkedHashMap<>();

    Request(String method, String path, String host, String query, byte[] body) {
        this.method = method;
        this.path = path;
        this.host = host;
        parseForm(query);
        if (body != null && body.length > 0)
            parseForm(new String(body, StandardCharsets.UTF_8));
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty())
            return;
        for (String part : form.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' that starts no escape: keep the text as it came.
            return s;
        }
    }

    /** The field's value, or "" when it was not sent. */
    String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    /** The field as an int (surrounding spaces and a ".0" allowed), or def when it is not one. */
    int getInt(String name, int def) {
        String value = get(name).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(value);
                if (d == Math.rint(d))
                    return (int) d;
            } catch (NumberFormatException ignored) {
            }
            return def;
        }
    }
}
