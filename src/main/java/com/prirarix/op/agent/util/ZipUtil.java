/*
 * Extracts a zip archive into a directory using Commons Compress, writing each entry beneath the
 * target and creating directories as needed. The one-argument form uses the archive's own parent
 * directory as the target and delegates to the two-argument form. Entries whose canonical path
 * would land outside the target are skipped.
 */
package com.prirarix.op.agent.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

public class ZipUtil {

    public static void unzip(String zipFileName) throws IOException {
        // For "/data/pkg/app.zip" the target becomes "/data/pkg/", so the contents are unpacked
        // beside the archive.
        File zipFile = new File(zipFileName).getAbsoluteFile();
        String targetPath = zipFile.getParent() + "/";
        unzip(zipFileName, targetPath);
    }

    public static void unzip(String from, String to) throws IOException {
        ZipFile zipFile = null;
        FileOutputStream fileOutStream = null;
        InputStream inputStream = null;
        File fromFile = new File(from);
        File toFile = new File(to);
        // A missing archive is not treated as an error, and the method returns without extracting
        // anything.
        if (!fromFile.exists()) {
            return;
        }
        try {
            zipFile = new ZipFile(fromFile);
            // The trailing separator makes the prefix check match only paths inside the directory,
            // so for target "/out" a path under "/out2" does not pass.
            String targetRoot = toFile.getCanonicalPath() + File.separator;
            for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                File file = new File(toFile, entry.getName());
                // skip entries that would resolve outside the target directory
                if (!file.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Directory entries create their whole path, and existing directories are left
                    // as they are.
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        // Parent directories are created for file entries even when the archive
                        // lists no directory entry for them.
                        parent.mkdirs();
                    }
                    try {
                        inputStream = zipFile.getInputStream(entry);
                        // An existing file at the same path is overwritten.
                        fileOutStream = new FileOutputStream(file);
                        IOUtils.copy(inputStream, fileOutStream);
                    } finally {
                        // Both streams are closed after each entry, so each open stream pair is
                        // released before the next entry is read.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(fileOutStream);
                    }
                }
            }
        } finally {
            // The archive is closed even if extraction fails partway, and files already written
            // stay on disk.
            ZipFile.closeQuietly(zipFile);
            IOUtils.closeQuietly(inputStream);
        }
    }
}
