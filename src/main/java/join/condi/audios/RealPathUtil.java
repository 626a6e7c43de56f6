/*
 * Two static file helpers. getRealPath maps a picked URI to a filesystem path, and
 * generatePicturePath creates a fresh file for a camera capture to be written into.
 */
package join.condi.audios;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * File paths for picked and captured photos.
 */
public class RealPathUtil {

    /**
     * A file URI gives its path; a content URI gives the MediaStore DATA column. Null when the
     * path is unknown.
     */
    public static String getRealPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every scheme other than file goes to the content-URI lookup.
        return Helper.getMusicPathFromContentUri(Application.context, uri);
    }

    /**
     * A new empty image file in the app's external pictures folder, or in its cache folder when
     * there is no external storage. Null if none can be created.
     */
    public static File generatePicturePath() {
        try {
            File dir = Application.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = Helper.getCacheDir();
            }
            // The result of mkdirs is not checked. If the folder cannot be made, the failure
            // surfaces as an exception from createTempFile, which returns null below.
            dir.mkdirs();
            // createTempFile puts a unique part between the prefix and the suffix, so each call
            // gets a new file name.
            return File.createTempFile("IMG_", ".jpg", dir);
        } catch (Throwable e) {
            return null;
        }
    }
}
