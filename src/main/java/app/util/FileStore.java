/*
 * Static helpers for the init file. Each method turns an I/O failure into false or null instead of
 * throwing. The private open chooses assets or the file system by the path prefix, so checkFile
 * and readFile treat both kinds of path alike.
 */
package app.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the init file. A path starting with file:///android_asset/ is read from the
 * app's assets, any other path from the file system. The downloaded copy is kept in the app's
 * files directory.
 */
public final class FileStore {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String LOCAL_FILE = "qn_init_file.qn";

    private FileStore() {
    }

    public static boolean checkFile(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith(ASSET_PREFIX)) {
            // An asset cannot be tested through File, so it is opened and closed again; the open
            // succeeds only when the asset exists.
            try (InputStream ignored = open(context, path)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        // False for a directory or a missing path.
        return new File(path).isFile();
    }

    /** The file's text, or null when it cannot be read. */
    public static String readFile(Context context, String path) {
        // Reads in 4 KB chunks until the end of the stream, then decodes the whole as UTF-8.
        try (InputStream in = open(context, path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(Context context, String content) {
        // Truncates and rewrites the one local file; a null content throws inside the try and
        // gives false.
        try (FileOutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static String getLocalFilePath(Context context) {
        // Kept in the app's private files directory under a fixed name.
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }

    public static boolean hasLocalFile(Context context) {
        return new File(getLocalFilePath(context)).isFile();
    }

    private static InputStream open(Context context, String path) throws IOException {
        if (path.startsWith(ASSET_PREFIX)) {
            // The asset name is the rest of the path after the prefix, such as init.qn.
            return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        return new FileInputStream(path);
    }
}
