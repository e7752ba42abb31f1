package com.mellevel.yafa.helper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Turns the request models into JSON; the models' field names, written in PascalCase, are the
 * JSON keys as they stand.
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    /**
     * The model as a JSON object; its toString() is the text a request sends. Null fields are
     * left out.
     */
    public static JsonObject toJsonObject(Object model) {
        return gson.toJsonTree(model).getAsJsonObject();
    }
}
