/*
 * Reads a whole response body into one UTF-8 string, whatever the status code and headers are.
 */
package com.htc.lib1.cs.httpclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads a whole body as UTF-8 text.
 */
public class StringInputStreamReader implements HttpConnection.HttpInputStreamReader<String> {

    @Override
    public String readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Copies 4096-byte chunks until read returns -1; an empty body gives an empty string.
        while ((count = inputStream.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        // Decoding once at the end keeps a multi-byte character that straddles two chunks intact.
        return body.toString("UTF-8");
    }
}
