package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.IOException;

/**
 * Small file helpers for the SDK's own files.
 */
public class SdkFileIO {

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * Creates the folder and its parents unless it is there; true when it is there afterwards.
     */
    public static boolean mkdirsIfNeed(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the file and its folder unless the file is there; true when it is there afterwards.
     */
    public static boolean touchIfNeed(File file) {
        if (file.isFile()) {
            return true;
        }
        try {
            File parent = file.getParentFile();
            return (parent == null || mkdirsIfNeed(parent)) && file.createNewFile();
        } catch (IOException e) {
            AlLog.e(e, "touch %s failed", file);
            return false;
        }
    }

    /**
     * Deletes the file; true when it is gone afterwards.
     */
    public static boolean rm(File file) {
        return !file.exists() || file.delete();
    }
}
