package com.obrolio.stellarascent.world.huge;

/**
 * Carries a player through the seam between two layers. Gravity turns around at a seam, so a
 * player who enters a shaft would otherwise stall in the weightless band or be pulled back; while
 * a crossing runs, gravity is held off and the entry speed along the body radius is kept until
 * the player is clearly past the seam, then the new layer's gravity takes over.
 */
public final class LayerCrossing {
    /** Gravity share and radial velocity (blocks per tick, positive outward) for this tick. */
    public record Step(double gravity, double radialVelocity) {}

    /** Slowest carry through the seam, in blocks per tick. */
    private static final double MIN_SPEED = 0.3;
    /** The crossing ends this far past the seam. */
    private static final double CLEARANCE = 2.0;
    /** A crossing that never clears the seam gives up after this many ticks. */
    private static final int TIMEOUT = 200;

    private boolean active;
    private double seam;
    private double velocity;
    private int started;

    /**
     * Starts a crossing between patches at the two origin heights; end tells whether the End
     * layer is on one side. The direction comes from the heights, the speed from the entry
     * velocity.
     */
    public void begin(boolean end, double radialVelocity, long fromHeight, long toHeight, int tick) {
        seam = end ? InteriorLayers.END_TOP : InteriorLayers.CRUST_SEAM;
        // Equal heights count as outward (+1); only a lower target height travels inward.
        double direction = toHeight < fromHeight ? -1.0 : 1.0;
        // The carry never drops below MIN_SPEED, so a stalled entry still crosses: entering inward
        // at 0.1 carries at -0.3, entering at 0.8 keeps 0.8.
        velocity = direction * Math.max(MIN_SPEED, Math.abs(radialVelocity));
        started = tick;
        active = true;
    }

    /** Drops the crossing at once, for example when the player sneaks to stop. */
    public void release() { active = false; }

    public Step step(double height, double radialVelocity, boolean onGround, int tick) {
        // With no crossing running, full gravity applies and the player's own velocity is left as
        // it is.
        if (!active) return new Step(1.0, radialVelocity);
        // Past the seam in the travel direction, on the ground, or timed out: normal movement.
        boolean cleared = velocity < 0 ? height < seam - CLEARANCE : height > seam + CLEARANCE;
        // Ground contact is ignored for the first two ticks after begin, so a player who starts
        // the crossing while standing is not released at once.
        if (cleared || (onGround && tick - started > 2) || tick - started > TIMEOUT) {
            active = false;
            return new Step(1.0, radialVelocity);
        }
        // Weightless, at the fixed carry velocity set in begin, whatever the player's own
        // velocity.
        return new Step(0.0, velocity);
    }
}
