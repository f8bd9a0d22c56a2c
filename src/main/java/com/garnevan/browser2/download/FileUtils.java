/*
 * Helpers for files named by a folder and a file name, plus MIME type lookup by extension. address
 * joins folder and name with "/", and create, delete, size and getInputStream all build on it.
 * create and getInputStream print I/O errors instead of throwing them. getFileMimeType maps an
 * extension through Android's MimeTypeMap and falls back to MIME_TYPE_ANY, and
 * getCollectiveMimeType folds that result over many files.
 */
package com.garnevan.browser2.download;

import android.webkit.MimeTypeMap;

import com.garnevan.browser2.constant.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

public class FileUtils {
    public FileUtils() {
    }

    public static File create(String address, String fileName) {
        File file = new File(address(address, fileName));
        try {
            // createNewFile returns false and keeps the file if it already exists, and the File is
            // returned either way.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void delete(String address, String fileName) {
        File file = new File(address(address, fileName));
        file.delete();
    }

    public static String address(String address, String fileName) {
        return address + "/" + fileName;
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static String getFileExtension(String fileName) {
        String extension = "";
        // The extension is the text after the last dot, so "a.tar.gz" gives "gz", ".bashrc" gives
        // "bashrc" and a name with no dot gives "".
        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return extension;
    }

    public static String getFileMimeType(File file) {
        String extension = getFileExtension(file);
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String mime = map.getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = AppConstants.MIME_TYPE_ANY;
        }
        return mime;
    }

    public static String getCollectiveMimeType(Collection<File> files) {
        String possibleMime = null;
        String possibleGeneralMime = null;
        for (File file : files) {
            if (!file.isDirectory()) {
                String mime = getFileMimeType(file);
                if (mime != null) {
                    if (possibleMime == null) {
                        possibleMime = AppConstants.MIME_TYPE_ANY;
                        // A type with no '/' makes indexOf return -1, so substring throws and the
                        // method returns the MIME_TYPE_ANY set just above.
                        try {
                            possibleGeneralMime = mime.substring(0, mime.indexOf('/'));
                        } catch (Exception e) {
                            return possibleMime;
                        }
                        possibleMime = mime;
                    } else {
                        if (possibleMime.equalsIgnoreCase(mime)) {
                            continue;
                        } else if (mime.startsWith(possibleGeneralMime)) {
                            possibleMime = possibleGeneralMime + "/*";
                        } else {
                            return AppConstants.MIME_TYPE_ANY;
                        }
                    }
                }
            }
        }

        return (possibleMime != null) ? possibleMime : AppConstants.MIME_TYPE_ANY;
    }

    public static long size(String address, String fileName) {
        // File.length() returns 0 for a missing file, so a size of 0 does not by itself mean the
        // file exists.
        return new File(address(address, fileName)).length();
    }

    public static FileInputStream getInputStream(String address, String fileName) {
        // Returns null when the file cannot be opened, so callers must check for null before
        // reading.
        FileInputStream file = null;
        try {
            file = new FileInputStream(address(address, fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return file;
    }
}
