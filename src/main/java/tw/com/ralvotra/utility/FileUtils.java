/*
 * Builds and checks paths on the file system: it creates a "content" folder in the app's external
 * files directory, makes folders, deletes files and folder trees, and splits a path into its
 * parent and its base name.
 */
package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static String getContentDir(Context ctx) {
        if (ctx == null)
            return null;

        String contentPath = new File(ctx.getExternalFilesDir(null), "content").getPath();
        if (!pathExists(contentPath)) {
            File dir = new File(contentPath);
            dir.mkdir();
        }

        // mkdir's result is ignored, so this re-check returns null if creation failed or a
        // non-directory already has that name.
        File dir = new File(contentPath);
        if (!dir.exists() || !dir.isDirectory())
            return null;

        return contentPath;
    }

    public static boolean ensureDir(String path) {
        if (pathExists(path))
            return true;

        File dir = new File(path);
        // mkdirs also creates any missing parent folders.
        if (dir.mkdirs())
            return true;
        return false;
    }

    static public void deleteRecursive(String dirName) {
        File dir = new File(dirName);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                if (file.isDirectory())
                    deleteRecursive(file.getAbsolutePath());
                else {
                    file.delete();
                }
            }
            // The folder is deleted last because File.delete removes only empty folders.
            dir.delete();
        }
    }

    static public boolean deleteFile(String pathName) {
        File file = new File(pathName);
        if (!file.exists())
            return false;

        return file.delete();
    }

    public static String parentPath(String path) {
        // The path must contain "/", e.g. "/a/b/c.txt" gives "/a/b".
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static String baseName(String path) {
        int dot = path.lastIndexOf(".");
        int slash = path.lastIndexOf("/");
        // A dot before the last slash belongs to a folder name, e.g. "/a.b/c" gives "c" and
        // "/a/b.txt" gives "b".
        if (dot <= slash)
            dot = path.length();
        return path.substring(slash + 1, dot);
    }

    static public boolean pathExists(String fullPath) {
        return fileExists(fullPath);
    }

    static public boolean fileExists(String fullPath) {
        File file = new File(fullPath);
        return file.exists();
    }
}
