package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Base of the models: reads a JSON value as a string without throwing, and saves the model.
 */
public abstract class AbstractModel {

    public AbstractModel() {
    }

    public abstract void saveToBD(Context context);

    /**
     * The value at key as a string (numbers as their text, objects and arrays as JSON text), or ""
     * when the key is missing or null.
     */
    protected static String getWithEH(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /**
     * Same contract as the org.json variant, for Gson objects (JsonNull gives "").
     */
    protected static String getWithEH(JsonObject json, String key) {
        if (json == null || key == null || !json.has(key)) {
            return "";
        }
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    /**
     * "1", "true" and "yes" are true; anything else is false.
     */
    protected static boolean toBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    protected static int toInt(String value) {
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
