// Plain stand-in for Mojang's com.mojang.serialization.JsonOps: only what this project calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Values as gson JSON elements. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }
    @Override public JsonElement emptyMap() { return new JsonObject(); }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<JsonElement> set(JsonElement map, String key, JsonElement value) {
        if (!map.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + map);
        JsonObject copy = map.getAsJsonObject().deepCopy();
        copy.add(key, value);
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean is an error here, while Mojang's JsonOps reads true as 1 and false as 0.
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber() ? DataResult.success(input.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Any primitive is accepted, so the number 5 reads as "5", while Mojang's uncompressed
        // JsonOps rejects numbers as strings.
        return input.isJsonPrimitive() ? DataResult.success(input.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input.isJsonArray() ? DataResult.success(StreamSupport.stream(input.getAsJsonArray().spliterator(), false)) : DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<JsonElement> get(JsonElement map, String key) {
        JsonElement value = map.isJsonObject() ? map.getAsJsonObject().get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + map);
    }
}
