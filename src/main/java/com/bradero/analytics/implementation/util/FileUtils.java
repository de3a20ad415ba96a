package com.bradero.analytics.implementation.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The file with the given name in the app's private files folder.
     */
    public static File internalStorageFile(Context context, String name) {
        // Only builds the path; nothing is created or checked on disk.
        return new File(context.getFilesDir(), name);
    }
}
