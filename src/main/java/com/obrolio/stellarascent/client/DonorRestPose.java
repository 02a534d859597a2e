/*
 * Parses GeckoLib-style animation JSON and picks one standing animation, returning each bone's
 * rotation, position and scale from that animation. Names are scored idle 0, walk 10, fly 20;
 * anything mentioning death, intro, wall, cinematic or attack, or matching none, scores 100 and is
 * dropped. The lowest score wins, with ties broken alphabetically. Missing sections give an empty
 * map, and a malformed vector becomes null for that channel only.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Reads a standing bind pose from GeckoLib animation data. */
final class DonorRestPose {
    /**
     * Any array may be null when its channel is missing or unreadable; rotation values are
     * degrees.
     */
    record Bone(float[] rotation, float[] position, float[] scale) {}

    /**
     * Malformed JSON or a non-object root throws a RuntimeException, which the caller absorbs.
     */
    static Map<String, Bone> read(String json) {
        final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("animations")) {
            return Map.of();
        }
        final var animations = root.getAsJsonObject("animations");
        final var choices = new ArrayList<String>();
        // Example: "animation.walk" and "animation.idle" give idle, while "attack_idle" scores 100
        // and is never chosen.
        animations.keySet().stream().filter(name -> score(name) < 100)
                .sorted(Comparator.comparingInt(DonorRestPose::score).thenComparing(name -> name))
                .forEach(choices::add);
        if (choices.isEmpty()) {
            return Map.of();
        }
        final var animation = animations.getAsJsonObject(choices.getFirst());
        if (!animation.has("bones")) {
            return Map.of();
        }
        final var out = new HashMap<String, Bone>();
        for (final var channel : animation.getAsJsonObject("bones").entrySet()) {
            // Caps the map at 8,192 bones and skips bone entries that are not objects.
            if (out.size() >= 8_192 || !channel.getValue().isJsonObject()) {
                continue;
            }
            final var object = channel.getValue().getAsJsonObject();
            out.put(channel.getKey(), new Bone(vector(object.get("rotation")),
                    vector(object.get("position")), vector(object.get("scale"))));
        }
        return Map.copyOf(out);
    }

    private static int score(String name) {
        final var n = name.toLowerCase(Locale.ROOT);
        if (n.contains("death") || n.contains("intro") || n.contains("wall") || n.contains("cinematic")
                || n.contains("attack")) {
            return 100;
        }
        return n.contains("idle") ? 0 : n.contains("walk") ? 10 : n.contains("fly") || n.contains("flying") ? 20 : 100;
    }

    private static float[] vector(JsonElement value) {
        if (value == null) {
            return null;
        }
        if (value.isJsonObject()) {
            final var object = value.getAsJsonObject();
            // A keyframe object with "post" or "vector" resolves through that field first.
            if (object.has("post")) {
                return vector(object.get("post"));
            }
            if (object.has("vector")) {
                return vector(object.get("vector"));
            }
            JsonElement first = null;
            var best = Double.POSITIVE_INFINITY;
            // Otherwise keys are read as times and the smallest non-negative one wins, e.g.
            // {"0.5": a, "0.0": b} gives b. Non-numeric keys are ignored.
            for (final var e : object.entrySet()) {
                try {
                    final var t = Double.parseDouble(e.getKey());
                    if (t >= 0.0D && t < best) {
                        best = t;
                        first = e.getValue();
                    }
                } catch (final NumberFormatException ignored) {
                }
            }
            return first == null ? null : vector(first);
        }
        // Only a 3-element array is a vector.
        if (!value.isJsonArray() || value.getAsJsonArray().size() != 3) {
            return null;
        }
        final JsonArray a = value.getAsJsonArray();
        final var result = new float[3];
        for (var i = 0; i < 3; i++) {
            try {
                if (!a.get(i).isJsonPrimitive() || !a.get(i).getAsJsonPrimitive().isNumber()) {
                    return null;
                }
                result[i] = a.get(i).getAsFloat();
                // A non-finite component or one beyond ±10,000 rejects the whole vector.
                if (!Float.isFinite(result[i]) || Math.abs(result[i]) > 10_000.0F) {
                    return null;
                }
            } catch (final RuntimeException bad) {
                return null;
            }
        }
        return result;
    }

    private DonorRestPose() {}
}
