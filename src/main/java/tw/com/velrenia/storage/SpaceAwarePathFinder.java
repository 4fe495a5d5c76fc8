/*
 * Picks a writable directory with more than a requested number of free bytes, trying the same
 * three sources as FilePathResolver in the same order: the platform's external files directories,
 * app data directories on vfat volumes from the mount table, then PathConstants.ROOT_PATHS. The
 * first candidate that passes FileUtils.isWritableDir and has strictly more than size bytes
 * available is returned, otherwise null. Because isWritableDir creates missing directories,
 * probing can leave empty folders behind.
 */
package tw.com.velrenia.storage;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class SpaceAwarePathFinder {

    public static String findDirWithSpace(long size, Context context) {

        String result = null;

        if ((Build.VERSION.SDK_INT >= 19)) {
            result = findExternalDirWithSpace(size, context);
        }

        if (result == null) {
            result = findMountedDirWithSpace(context.getPackageName(), size);
        }

        if (result == null) {
            result = findStaticDirWithSpace(context.getPackageName(), size);
        }

        return result;
    }

    private static String findExternalDirWithSpace(long size, Context context) {
        File[] dirs = context.getExternalFilesDirs(null);

        for (int i = dirs.length - 1; i >= 0; i--) {
            if (dirs[i] == null) {
                continue;
            }

            String path = dirs[i].getAbsolutePath();
            // The test is strict: with size 4096000, a directory reporting exactly 4096000 free
            // bytes is rejected.
            if (FileUtils.isWritableDir(path) && FileUtils.getAvailableSize(path) > size) {
                return path;
            }
        }
        return null;
    }

    private static String findMountedDirWithSpace(String packageName, long size) {
        ArrayList<String> mountedVolume = FileUtils.findExternalDataDirs(FileUtils.getMountPoints(), packageName);

        for (int i = 0; i < mountedVolume.size(); i++) {

            String path = null;
            // An entry containing the package name is used as it is; any other entry gets the
            // package's files folder under DATA_DIR_PREFIX appended.
            if (mountedVolume.get(i).contains(packageName)) {
                path = mountedVolume.get(i);
            } else {
                path = mountedVolume.get(i) + PathConstants.SEPARATOR +
                        PathConstants.DATA_DIR_PREFIX + packageName + PathConstants.SEPARATOR + "files";
            }

            if (FileUtils.isWritableDir(path) && FileUtils.getAvailableSize(path) > size) {
                return path;
            }
        }
        return null;
    }

    private static String findStaticDirWithSpace(String packageName, long size) {

        for (int i = 0; i < PathConstants.ROOT_PATHS.length; i++) {
            File target = new File(PathConstants.ROOT_PATHS[i]);

            // Only the root must already exist; the DATA_DIR_PREFIX/package/files path beneath it
            // is created by isWritableDir if needed.
            if (!target.exists()) {
                continue;
            }


            String path = PathConstants.ROOT_PATHS[i] + PathConstants.SEPARATOR +
                    PathConstants.DATA_DIR_PREFIX + packageName + PathConstants.SEPARATOR
                    + "files";

            if (FileUtils.isWritableDir(path) && FileUtils.getAvailableSize(path) > size) {
                return path;
            }

        }
        return null;
    }
}
