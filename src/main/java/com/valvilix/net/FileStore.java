/*
 * Reads, writes and deletes UTF-8 text files in the app's private files directory, one file per
 * name, with no exception reaching the caller.
 */
package com.valvilix.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files under the app's files dir.
 */
public class FileStore {
    File dir;

    public FileStore(Context context) {
        dir = context.getFilesDir();
    }

    public boolean deleteFile(String name) {
        // False when the file is missing or cannot be deleted.
        return new File(dir, name).delete();
    }

    /** The file's text, or "" when it cannot be read. */
    public String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file also lands here, so callers cannot tell it from an empty file.
            return "";
        }
    }

    public void write(String name, String text) {
        try {
            // Replaces the whole file. A failed write is only logged.
            Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("ng", "File write " + Log.getStackTraceString(e));
        }
    }
}
