// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A second-server reply, "key::value###key::value" in the order put. The app splits on "###" and
 * "::" without unescaping, so those sequences are taken out of values.
 */
class KeyValues {
    private final List<String> parts = new ArrayList<>();

    KeyValues put(String key, Object value) {
        parts.add(key + "::" + clean(value));
        return this;
    }

    static String clean(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        while (text.contains("###") || text.contains("::")) {
            text = text.replace("###", "#").replace("::", ":");
        }
        return text;
    }

    @Override
    public String toString() {
        return String.join("###", parts);
    }
}
