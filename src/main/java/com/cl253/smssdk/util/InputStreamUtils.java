/*
 * Gathers an input stream's bytes into one array, 1024 at a time, until read returns -1; an empty
 * stream gives an empty array, and the stream is left open.
 */
package com.cl253.smssdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    private static final int BUFFER_SIZE = 1024;

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] InputStreamTOByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(data)) != -1) {
            out.write(data, 0, len);
        }
        return out.toByteArray();
    }
}
