/*
 * Maps an engaged flag and a power signal to the next engaged state under one of four modes.
 */
package com.obrolio.stellarascent.world.automation;

public enum PilotInput {
    FOLLOW,
    TOGGLE,
    ENABLE,
    DISABLE;

    public boolean apply(boolean engaged, boolean powered) {
        // FOLLOW copies power; the others keep engaged while unpowered, and when powered they
        // toggle, set or clear it.
        return this == FOLLOW ? powered : !powered ? engaged : switch (this) {
            case TOGGLE -> !engaged;
            case ENABLE -> true;
            case DISABLE -> false;
            case FOLLOW -> powered;
        };
    }

    public static PilotInput read(int ordinal) {
        // Out-of-range stored ordinals fall back to FOLLOW.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FOLLOW;
    }
}
