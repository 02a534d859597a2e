package com.obrolio.stellarascent.client;

/** Tracks whether an avatar preview is being rendered; begin/end calls may nest. */
public final class AvatarPreview {
    private static int depth;

    public static boolean active() {
        return depth > 0;
    }

    public static void begin() {
        depth++;
    }

    public static void end() {
        depth--;
    }

    private AvatarPreview() {}
}
