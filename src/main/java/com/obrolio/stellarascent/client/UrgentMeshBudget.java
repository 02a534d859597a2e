package com.obrolio.stellarascent.client;

/** Per-frame budget for urgent mesh handoffs, with a one-time boat reservation. */
final class UrgentMeshBudget {
    /**
     * HANDOFF caps the counted handoffs per frame. BOAT is added on top when the boat reserves.
     */
    static final int HANDOFF = 8, BOAT = 2;
    private int handoffUsed;
    private boolean active, boatReserved;

    void begin() {
        handoffUsed = 0;
        boatReserved = false;
        active = true;
    }

    /** Counts a handoff while active, until the cap is reached or the boat is reserved. */
    void scheduled() {
        // Calls after the boat has reserved, or after the cap is reached, are not counted. This
        // keeps the used count at or below HANDOFF.
        if (active && !boatReserved && handoffUsed < HANDOFF) handoffUsed++;
    }

    /** Returns the remaining budget on the first call per frame and zero afterwards. */
    int reserveBoat() {
        // Outside begin() and end() there is no handoff count, so only the boat share is returned.
        if (!active) return BOAT;
        if (boatReserved) return 0;
        boatReserved = true;
        // For example, with 3 handoffs used, 8 + 2 - 3 = 7. The result is always between 2 and 10.
        return HANDOFF + BOAT - handoffUsed;
    }

    void end() {
        active = false;
        boatReserved = false;
        handoffUsed = 0;
    }
}
