package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A server answer of the shape {"self": {...}}, read by plain Gson.
 */
public class JsonResponse {

    public JsonObject self;
}
