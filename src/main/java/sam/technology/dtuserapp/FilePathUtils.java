/*
 * Makes a private copy of content picked through the content resolver and returns the copy's path.
 * Once the new copy is complete, every older profile_picture file is deleted, so a successful call
 * leaves only one.
 */
package sam.technology.dtuserapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a picked content Uri into a file path the app can read. */
class FilePathUtils {
    /**
     * Copies the picked content into the app's files and returns that copy's path. Throws, and
     * leaves an earlier copy as it was, when the content can't be read.
     */
    static String getPath(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't read " + uri);
        }
        // A new file for each pick: Glide caches pictures by path, so a reused path shows the earlier one.
        File file = File.createTempFile("profile_picture", null, context.getFilesDir());
        try (in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. Each pass writes only the bytes that read
            // filled.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A half-written copy is removed before the exception is rethrown, so no partial file
            // remains.
            file.delete();
            throw e;
        }
        // The prefix matches every temp file createTempFile made here, such as
        // profile_picture123.tmp. All of them except the new copy are deleted.
        for (File earlier : context.getFilesDir().listFiles((dir, name) -> name.startsWith("profile_picture"))) {
            if (!earlier.equals(file)) {
                earlier.delete();
            }
        }
        return file.getPath();
    }
}
