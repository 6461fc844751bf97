/*
 * Provides file helpers: taking the name from a URL, reading a file fully into bytes, and
 * recursive deletion. delAllFile and delFolder call each other. delAllFile deletes plain files and
 * hands each subdirectory to delFolder, which empties the directory and then removes it.
 */
package com.calnerel.robot.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtils {
    public static String getFileNameByUrl(String url) {
        // With no '/', lastIndexOf gives -1, so the whole string is returned; a URL ending in '/'
        // yields "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Reads 32 bytes at a time into a growing buffer; any I/O exception goes to the caller.
     */
    public static byte[] fileToBytes(String path) throws Exception {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
        byte[] b = new byte[32];
        int len;
        while ((len = fis.read(b)) != -1) {
            baos.write(b, 0, len);
        }
        fis.close();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * 删除文件夹下所有文件
     */
    public static boolean delAllFile(String path) {
        // Stays false unless at least one subdirectory is found, so a folder holding only plain
        // files reports false even after they are deleted.
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // File.delete removes only empty directories, so each subdirectory is emptied
                // before delFolder removes it.
                delAllFile(path + "/" + tempList[i]);
                delFolder(path + "/" + tempList[i]);
                flag = true;
            }
        }
        return flag;
    }


    /**
     * 删除文件夹
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);
            // Runs after delAllFile because the directory must be empty first; the boolean result
            // of delete is ignored.
            new File(folderPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
