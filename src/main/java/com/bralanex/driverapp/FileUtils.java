package com.bralanex.driverapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image's Uri into a readable file path.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    /** Folder under the cache directory that holds copies of picked content. */
    private static final String PICKED_DIR = "picked";

    /**
     * A file path for the image at uri whose last segment is the image's real file name, since the
     * caller uses that name for its duplicate check and as the upload's file name.
     * <ul>
     * <li>file: URIs give their own path.</li>
     * <li>content: (and any other) URIs are copied into the cache directory, under the provider's
     * OpenableColumns.DISPLAY_NAME (the last path segment when the provider gives none, with an
     * extension from the MIME type when the name has none). A copy from an earlier pick of the
     * same name is replaced.</li>
     * </ul>
     * Never null: when the content cannot be read the result is "", which the caller's later
     * checks reject as an unusable image.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                String path = uri.getPath();
                return path == null ? "" : path;
            }

            ContentResolver resolver = context.getContentResolver();
            String name = getFileName(context, uri);

            File dir = new File(context.getCacheDir(), PICKED_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "cannot create " + dir);
                return "";
            }
            File target = new File(dir, name);

            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return "";
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Log.e("error", "file path issue in FileUtils", e);
            return "";
        }
    }

    /**
     * The provider's display name, else the Uri's last segment, else "image"; path separators are
     * replaced so the name stays inside the cache folder, and an extension from the MIME type is
     * added when the name has none.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "display name query failed for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.trim().isEmpty()) {
            name = "image";
        }
        name = name.replace('/', '_').replace('\\', '_');
        if (name.equals(".") || name.equals("..")) {
            name = "image";
        }

        if (name.lastIndexOf('.') <= 0) {
            String extension = null;
            try {
                String mimeType = context.getContentResolver().getType(uri);
                if (mimeType != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
            } catch (Exception e) {
                Log.e(TAG, "mime type lookup failed for " + uri, e);
            }
            if (extension != null && !extension.isEmpty()) {
                name = name + "." + extension;
            }
        }
        return name;
    }
}
