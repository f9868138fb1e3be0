package com.htc.lib1.cs.httpclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a body holding one JSON object.
 */
public class JSONObjectInputStreamReader implements HttpConnection.HttpInputStreamReader<JSONObject> {

    /**
     * @throws IOException If the body cannot be read or is not a JSON object; a parse failure
     *             carries the {@link JSONException} as its cause.
     */
    @Override
    public JSONObject readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream inputStream) throws IOException {
        String body = new StringInputStreamReader().readFrom(statusCode, responseHeader, inputStream);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("The body is not a JSON object: " + e.getMessage(), e);
        }
    }
}
