/*
 * Adds temp-file helpers to FileUtil. getTempDir reserves a unique name with createTempFile,
 * deletes that file and creates a directory in its place, throwing if mkdir fails. pack zips a
 * directory into a new temp file and leaves deleting it to the caller.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Extend the FileUtil with our own methods
 */
public class XRFileUtil extends FileUtil {

    public static File getTempDir() throws IOException {
        File tmp = File.createTempFile("zt-bug-report-", "-temp");
        forceDelete(tmp);
        if (tmp.mkdir()) {
            return tmp;
        } else {
            throw new IOException("Could not create temp file " + tmp);
        }
    }

    public static File pack(File rootDir) throws IOException {
        File tmp = File.createTempFile("zt-ticket-attachment", "-temp.zip");
        forceDelete(tmp);
        ZipUtil.pack(rootDir, tmp);
        return tmp;
    }
}
