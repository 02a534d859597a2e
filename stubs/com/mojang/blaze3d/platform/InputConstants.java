// Plain stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_K = 75;
    public static final int KEY_P = 80;
    public static final int KEY_F10 = 299;
    public static final int KEY_LSHIFT = 340;

    /** No keyboard exists: no key is held. */
    public static boolean isKeyDown(long window, int key) { return false; }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }
}
