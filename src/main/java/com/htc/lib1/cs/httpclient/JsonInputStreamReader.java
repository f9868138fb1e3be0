package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Parses a JSON body with Gson into {@code T}. Create it as an anonymous subclass, e.g.
 * {@code new JsonInputStreamReader<List<Foo>>() {}}, so that {@code T} can be read from the
 * subclass's generic superclass at run time. An empty body gives {@code null}.
 *
 * @param <T> Type of the parsed body.
 */
public abstract class JsonInputStreamReader<T> implements HttpConnection.HttpInputStreamReader<T> {

    private final Type mType;

    protected JsonInputStreamReader() {
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * @throws IOException If the body cannot be read or does not match {@code T}.
     */
    @Override
    public T readFrom(int statusCode, Map<String, List<String>> responseHeader,
            BufferedInputStream inputStream) throws IOException {
        try {
            return new Gson().fromJson(new InputStreamReader(inputStream, "UTF-8"), mType);
        } catch (JsonParseException e) {
            throw new IOException("The body does not match " + mType + ": " + e.getMessage(), e);
        }
    }
}
