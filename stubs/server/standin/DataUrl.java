// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import java.util.Base64;
import java.util.Locale;

/**
 * A "data:img/<ext>;base64,<data>" value as the app sends images. The extension may keep its dot
 * (".jpg"); the base64 may hold newlines, and spaces (a '+' sent unencoded) are read as '+'.
 */
class DataUrl {
    final String extension;
    final byte[] bytes;

    private DataUrl(String extension, byte[] bytes) {
        this.extension = extension;
        this.bytes = bytes;
    }

    /** The parsed value, or null when it is not a base64 data URL. */
    static DataUrl parse(String value) {
        if (value == null)
            return null;
        String text = value.trim();
        int comma = text.indexOf(',');
        if (!text.startsWith("data:") || comma < 0)
            return null;
        String head = text.substring(5, comma);
        if (!head.endsWith(";base64"))
            return null;
        String type = head.substring(0, head.length() - ";base64".length());
        int slash = type.indexOf('/');
        String extension = cleanExtension(slash < 0 ? "" : type.substring(slash + 1));
        String data = text.substring(comma + 1).replace(' ', '+');
        try {
            return new DataUrl(extension, Base64.getMimeDecoder().decode(data));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "img/.JPG" style extensions made plain: "jpg"; "jpeg" stays; anything odd becomes "". */
    static String cleanExtension(String ext) {
        String clean = ext.trim().toLowerCase(Locale.ROOT);
        while (clean.startsWith("."))
            clean = clean.substring(1);
        if (!clean.matches("[a-z0-9]{1,8}"))
            return "";
        return clean;
    }

    static String contentType(String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "webp":
                return "image/webp";
            default:
                return "application/octet-stream";
        }
    }
}
