package com.zennevex.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * JSON text to plain maps and lists through Gson. Numbers come back as Double.
 */
public class GsonUtils {
    private static Gson gson = new Gson();

    public static Map<String, Object> changeGsonToMaps(String json) {
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static List<Map<String, Object>> changeGsonToListMaps(String json) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }
}
