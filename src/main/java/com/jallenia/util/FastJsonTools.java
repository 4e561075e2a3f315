/*
 * Thin helpers over fastjson: a JSON object to a map of strings, a JSON array to a list of
 * strings, and any object to JSON text.
 */
package com.jallenia.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastJsonTools {

    /**
     * Each value of the JSON object as text; a JSON null stays null.
     */
    public static HashMap<String, String> parseJsonToHashMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        JSONObject object = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            // A nested object or array becomes its JSON text, and a number or boolean its string
            // form, e.g. 5 becomes "5".
            map.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return map;
    }

    public static List<String> parseJsonToListString(String json) {
        return JSON.parseArray(json, String.class);
    }

    public static String createJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
