package com.cl253.smssdk.lib.util;

import com.cl253.smssdk.util.InputStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry of the zip under destDir, keeping its folders; existing files are
     * overwritten.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                // A loaded plug-in file is read-only: replace it rather than write into it.
                file.delete();
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(InputStreamUtils.InputStreamTOByte(in));
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
