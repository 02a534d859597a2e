/*
 * Classifies alien sound actions: movement marks step, swim, jump, tail and wing sounds, and gain
 * gives each action's volume factor, with 1.0 for any action not listed.
 */
package com.obrolio.stellarascent.world.huge;

public final class AlienAmbience {
    public static boolean movement(AlienVoice.Action action) {
        return switch (action) { case STEP, SWIM, JUMP, TAIL, WING -> true; default -> false; };
    }

    public static float gain(AlienVoice.Action action) {
        return switch (action) {
            case STEP, SWIM, TAIL -> 0.1F;
            case JUMP -> 0.2F;
            case WING -> 0.06F;
            case VOCAL -> 0.3F;
            default -> 1.0F;
        };
    }

    private AlienAmbience() {}
}
