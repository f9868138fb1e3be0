package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an object as a JSON body with Gson, so {@code @SerializedName} gives the key of a field;
 * fields that are {@code null} are left out.
 */
public class JsonOutputStreamWriter implements HttpConnection.HttpOutputStreamWriter {

    private final Object mData;

    /**
     * @param data Object to write, e.g. a payload class or a {@code Map}.
     */
    public JsonOutputStreamWriter(Object data) {
        mData = data;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(new Gson().toJson(mData).getBytes("UTF-8"));
    }
}
