package android.support.v4.content;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the support library's FileProvider (not served here): only getUriForFile, for the two roots
 * that the app's files lie under, the app's external files folder and the external storage folder.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String[] names = {"external_files", "external_storage"};
        // Roots are fixed here; the real FileProvider reads them from its paths XML resource.
        File[] roots = {context.getExternalFilesDir(null), Environment.getExternalStorageDirectory()};
        try {
            String path = file.getCanonicalPath();
            for (int i = 0; i < roots.length; i++) {
                String root = roots[i].getCanonicalPath() + File.separator;
                if (path.startsWith(root)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .path(names[i] + "/" + path.substring(root.length())).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
