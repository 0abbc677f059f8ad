// Stand-in for the host: file helpers.
package org.openspaces.core.util;

import java.io.File;

public class FileUtils {
    /**
     * Deletes a file, or a folder with all it holds; throws when something cannot be deleted.
     */
    public static void deleteFileOrDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Failed to delete " + file.getAbsolutePath());
        }
    }
}
