/*
 * Copies a bundled GPX asset into the app's private files directory once and returns its path, and
 * separately reads a whole asset into a UTF-8 string. extractGpxFile checks whether the target
 * file already exists; if it does not, it calls copyAsset, which creates the file, streams the
 * asset across and reports success as a boolean. Neither public method throws: a failed copy is
 * only logged and cleaned up, and a failed read returns null.
 */
package com.bralanex.driverapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ExtractAndroidAsset {

    final static String GPX_FILE_PATH = "master.gpx";
    final static String GPX_ASSET_FILE = "master.gpx";

    /**
     * Returns false as soon as opening the asset, opening the output or copying fails; it returns
     * true once the loop has finished, even if closing the streams throws.
     */
    private static boolean copyAsset(AssetManager assetManager,
                                     String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // The empty target file is created before the asset is opened, so a missing asset
            // leaves an empty file that the caller's delete then removes.
            new File(toPath).createNewFile();
            in = assetManager.open(fromAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            out = new FileOutputStream(toPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte[] buffer = new byte[1024];
        int read;
        try {
            // read returns -1 at end of stream, and only the bytes actually read are written. For
            // example, a 1324-byte asset is written as 1024 bytes and then 300.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public String extractGpxFile(Context context) {
        final String mFilePath = context.getFilesDir() + File.separator + GPX_FILE_PATH;
        Log.d("extractGpxFile", " -- " + mFilePath);

        File file = new File(mFilePath);
        // An existing file is returned as it is, so a changed asset is not copied over it.
        if (file.exists()) {
            return mFilePath;
        } else {
            // A failed copy leaves no file behind, so the next call copies again
            if (!copyAsset(context.getAssets(), GPX_ASSET_FILE, mFilePath)) {
                file.delete();
            }
        }
        // The path is returned even when the copy failed, so the file at that path may not exist.
        return mFilePath;
    }
    public String loadJSONFromAsset(Context context,String file) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(file);

            // The buffer is sized from available(), and a single read call fills it.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);


        } catch (Exception ex) {

            // Any exception, including a missing asset, gives null instead of partial text.
            return null;
        }
        return json;

    }
}
