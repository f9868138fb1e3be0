/*
 * Sends a fixed string as a plain-text request body, encoding its bytes as UTF-8 to match the
 * charset named in the content type.
 */
package com.htc.lib1.cs.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a string as a UTF-8 body.
 */
public class StringOutputStreamWriter implements HttpConnection.HttpOutputStreamWriter {

    private final String mData;

    /**
     * @param data Body text.
     */
    public StringOutputStreamWriter(String data) {
        mData = data;
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A null string fails here, when the body is written, not at construction.
        outputStream.write(mData.getBytes("UTF-8"));
    }
}
