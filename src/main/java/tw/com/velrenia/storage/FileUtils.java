/*
 * Storage helpers: recursive deletion, a two-step file search, free-space queries through StatFs,
 * and discovery of vfat-mounted volumes. getMountPoints produces raw mount-table lines that
 * findExternalDataDirs filters into per-package data directories passing isWritableDir; the path
 * finders in this package call that pair, then test candidates with File.exists or
 * getAvailableSize.
 */
package tw.com.velrenia.storage;

import android.content.Context;
import android.os.StatFs;

import tw.com.velrenia.log.DebugLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileUtils {

    private static byte[] buffer = null;

    /**
     * Delete the given file If it is directory, delete all file in it If it is
     * just file, delete it
     */
    public static boolean delete(File target) {

        // Children go first, depth first, because File.delete fails on a non-empty directory; the
        // returned value reflects only the target's own deletion.
        if (target.isDirectory()) {
            // listFiles returns null when the directory cannot be read; its children are then
            // skipped, and the final delete returns false.
            File[] childs = target.listFiles();

            for (File child : childs != null ? childs : new File[0]) {
                delete(child);
            }

        }

        return target.delete();
    }

    /** Looks for the file in the resolved directory first, then below the given root directory. */
    public static String findFile(String fileName, String dirName, String rootDir, Context context) {

        // The resolver returns the folder holding fileName, so the name is appended again; if that
        // file is gone, the search falls through to rootDir/dirName/fileName.
        if (FilePathResolver.resolveFile(dirName, fileName, context) != null) {
            File local = new File(FilePathResolver.resolveFile(dirName, fileName, context)
                    + PathConstants.SEPARATOR + fileName);
            if (local.exists()) {
                return local.getPath();
            }
        }
        File target = new File(rootDir + PathConstants.SEPARATOR + dirName + PathConstants.SEPARATOR + fileName);
        if (target.exists()) {
            return target.getPath();
        }

        return null;
    }

    public static long getAvailableSize(File dir) {

        long availableSize = 0;

        // A missing directory reports 0 bytes instead of letting StatFs run on it.
        if (!dir.exists()) {
            availableSize = 0;
        } else {
            StatFs statFs = new StatFs(dir.getPath());
            long blockSize = statFs.getBlockSize();
            // Free space is the count of blocks available to applications times the block size,
            // e.g. 1000 blocks of 4096 bytes give 4096000.
            availableSize = statFs.getAvailableBlocks() * blockSize;
            DebugLog.logDebug("AnyFileUtils::getAvaiableSizeInBytes", dir.getAbsolutePath() + " = " + availableSize);
        }

        return availableSize;
    }

    public static long getAvailableSize(String filePath) {

        File file = new File(filePath);
        long availableSize = 0;

        if (!file.exists()) {
            availableSize = 0;
        } else {
            availableSize = getAvailableSize(file);
            DebugLog.logDebug("AnyFileUtils::getAvaiableSizeInBytes", file.getAbsolutePath() + " = " + availableSize);
        }

        return availableSize;
    }

    public static String[] getMountPoints() {

        String[] result = null;
        try {
            // Runs mount with stderr merged into stdout, waits for it to exit, reads the whole
            // output in 1024-byte chunks and splits it into lines; any exception yields null.
            ProcessBuilder pb = new ProcessBuilder();
            pb.command("mount");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            process.waitFor();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            String output = "";
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                output += new String(buffer, 0, count);
            }
            inputStream.close();

            result = output.split("\n");

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;

    }

    public static ArrayList<String> findExternalDataDirs(String[] mountPoints,
                                                         String packageName) {

        ArrayList<String> result = new ArrayList<String>();

        if ((mountPoints == null) || (mountPoints.length == 0)) {

            return result;
        }
        for (int i = 0; i < mountPoints.length; i++) {
            // Only lines mentioning vfat are kept; their second whitespace-separated field is
            // taken as the mount point, following the device-then-mount-point layout of mount
            // output.
            if (-1 != mountPoints[i].indexOf("vfat")) {
                String mountPoint = mountPoints[i].split("\\s")[1];
                String externalDataDir = mountPoint + PathConstants.SEPARATOR + "Android" + PathConstants.SEPARATOR
                        + "data" + PathConstants.SEPARATOR + packageName
                        + PathConstants.SEPARATOR;
                // isWritableDir creates the directory when missing, so this scan can leave new
                // package folders on each vfat volume it keeps.
                if(isWritableDir(externalDataDir)) {

                    result.add(externalDataDir);
                }
            }
        }
        return result;
    }

    /** Checks whether a directory is writable, creating it if missing */
        public static Boolean isWritableDir(String dirPath) {
            // mkdirs is tried first and its result ignored; a directory that still cannot be
            // written makes FileWriter throw, giving false. The probe file is deleted in finally
            // after either outcome.
            Boolean isWritable = false;
            File dirToTest = new File(dirPath);
            if (!dirToTest.exists()) {
                dirToTest.mkdirs();
            }
        try {
            File tempFile = new File(dirPath, "writetest");
            BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
            out.write("Yes, I can write");
            out.close();
            isWritable = true;
        } catch (IOException e) {
            isWritable = false;
        } finally {
            File tempFile = new File(dirPath, "writetest");
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        return isWritable;
    }
}
