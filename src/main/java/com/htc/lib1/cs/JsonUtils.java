package com.htc.lib1.cs;

import com.google.gson.Gson;

/**
 * JSON helpers based on Gson.
 */
public class JsonUtils {

    /**
     * Parses a JSON document into an object of the given class.
     *
     * @param json The JSON text.
     * @param clazz The class of the object to create.
     * @return The object, or {@code null} if {@code json} is {@code null} or empty.
     * @throws com.google.gson.JsonSyntaxException If {@code json} is not valid for {@code clazz}.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
