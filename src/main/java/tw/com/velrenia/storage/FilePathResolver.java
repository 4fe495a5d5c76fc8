/*
 * Locates an existing file or directory named by a relative path, trying three sources in a fixed
 * order and stopping at the first hit: the app's external files directories from the platform, app
 * data directories on vfat volumes listed by the mount command, and the fixed roots in
 * PathConstants.ROOT_PATHS. Each finder joins a base, PathConstants.SEPARATOR and the relative
 * path, then checks the result with File.exists. With a null name the matching directory itself is
 * returned; with a name the result is the directory holding that file, so callers append the name
 * themselves.
 */
package tw.com.velrenia.storage;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class FilePathResolver {

    /**
     * Returns null when no source matches. The mounted-volume step runs the mount command and may
     * create directories and write a test file on each volume, so it runs only when the platform
     * lookup found nothing.
     */
    public static String resolveFile(String path, String name, Context context) {

        String result = null;

        // Context.getExternalFilesDirs exists only from API level 19, so older devices go straight
        // to the mount table.
        if (Build.VERSION.SDK_INT >= 19) {
            result = findExternalFilesDir(path, name, context);
        }

        if (result == null) {
            result = findInMountedVolumes(path, name, context.getPackageName());
        }

        if (result == null) {
            result = findInStaticPaths(path, name, context.getPackageName());
        }

        return result;
    }

    private static String findExternalFilesDir(String path, String name, Context context) {
        File[] dirs = context.getExternalFilesDirs(null);

        // Walks the array from its end, so secondary volumes are checked before the primary
        // storage at index 0; null entries stand for volumes that are not currently available.
        for (int i = dirs.length - 1; i >= 0; i--) {

            if (dirs[i] == null) {
                continue;
            }

            File destDir = null;
            if (name == null) {
                destDir = new File(dirs[i].getAbsolutePath() + PathConstants.SEPARATOR + path);
            }
            else {
                destDir = new File(dirs[i].getAbsolutePath() + PathConstants.SEPARATOR + path, name);
            }
            if (destDir.exists()) {
                if (name == null) {
                    return destDir.getAbsolutePath();
                }
                else {
                    // getParent of base/path/name gives base/path, the folder holding the match
                    // rather than the file itself.
                    return destDir.getParent();
                }
            }
        }
        return null;
    }

    private static String findInMountedVolumes(String path, String name, String packageName) {
        ArrayList<String> mountedVolume = FileUtils.findExternalDataDirs(FileUtils.getMountPoints(), packageName);

        for (int i = 0; i < mountedVolume.size(); i++) {
            File destDir = null;

            if (name == null) {
                destDir = new File(mountedVolume.get(i) + PathConstants.SEPARATOR + path);
            }
            else {
                destDir = new File(mountedVolume.get(i) + PathConstants.SEPARATOR + path, name);
            }
            if (destDir.exists()) {
                if (name == null) {

                    return destDir.getAbsolutePath();
                }
                else {
                    return destDir.getParent();
                }
            }

            // Second candidate for the same volume: the relative path under DATA_DIR_PREFIX, the
            // package name and a files folder, tried before moving on to the next volume.
            if (name == null) {
                destDir = new File(mountedVolume.get(i) + PathConstants.SEPARATOR +
                        PathConstants.DATA_DIR_PREFIX + packageName + PathConstants.SEPARATOR
                        + "files" + PathConstants.SEPARATOR + path);
            }
            else {
                destDir = new File(mountedVolume.get(i) + PathConstants.SEPARATOR +
                        PathConstants.DATA_DIR_PREFIX + packageName + PathConstants.SEPARATOR
                        + "files" + PathConstants.SEPARATOR + path, name);
            }
            if (destDir.exists()) {
                if (name == null) {
                    return destDir.getAbsolutePath();
                }
                else {
                    return destDir.getParent();
                }
            }

        }
        return null;
    }

    private static String findInStaticPaths(String path, String name, String packageName) {
        // Same two candidates as for mounted volumes, but over the fixed roots in array order; a
        // root that does not exist simply fails both exists checks.
        for (int i = 0; i < PathConstants.ROOT_PATHS.length; i++) {
            File destDir = null;
            if (name == null) {
                destDir = new File(PathConstants.ROOT_PATHS[i] + PathConstants.SEPARATOR + path);
            }
            else {
                destDir = new File(PathConstants.ROOT_PATHS[i] + PathConstants.SEPARATOR + path, name);
            }

            if (destDir.exists()) {
                if (name == null) {
                    return destDir.getAbsolutePath();
                }
                else {
                    return destDir.getParent();
                }
            }

            if (name == null) {
                destDir = new File(PathConstants.ROOT_PATHS[i] + PathConstants.SEPARATOR +
                        PathConstants.DATA_DIR_PREFIX + packageName
                        + PathConstants.SEPARATOR + "files" + PathConstants.SEPARATOR + path);
            }
            else {
                destDir = new File(PathConstants.ROOT_PATHS[i] + PathConstants.SEPARATOR +
                        PathConstants.DATA_DIR_PREFIX + packageName
                        + PathConstants.SEPARATOR + "files" + PathConstants.SEPARATOR + path, name);
            }
            if (destDir.exists()) {
                if (name == null) {
                    return destDir.getAbsolutePath();
                }
                else {
                    return destDir.getParent();
                }
            }
        }
        return null;
    }
}
