/*
 * Advances a spacecraft by one tick. step integrates gravity from an OrbitalField plus constant
 * propulsion, assisted blends that result toward motion that rotates and travels with a nearby
 * body, and controlled switches to a full-assist mode close to that body. building is a
 * gravity-free step that moves at the given velocity. Each Step carries the new gravitational
 * drift, the total velocity (drift plus propulsion) and the displacement over the tick.
 */
package com.obrolio.stellarascent.universe;

/** Integrates spacecraft motion under gravity and thrust, with an optional co-moving capture assist. */
public final class PoweredOrbit {
    /**
     * A field with no bodies, used when the assist takes over near a body.
     */
    private static final OrbitalField EMPTY = new OrbitalField(java.util.List.of(),
        net.minecraft.world.phys.Vec3.ZERO);

    public static Step controlled(OrbitalField field, net.minecraft.world.phys.Vec3 position,
                                  net.minecraft.world.phys.Vec3 drift,
                                  net.minecraft.world.phys.Vec3 propulsion, double starSeconds,
                                  double tickSeconds, Assist assist) {
        // Taken when both the current position and the position after this tick's propulsion lie
        // within 8 assist radii.
        if (assist != null && assist.weight(position) > 0
            && position.add(propulsion.scale(tickSeconds)).distanceTo(assist.center())
                < assist.radius() * 8) {
            // Close to the assisting body: drop the free field and drift, and widen the assist radius.
            var actualPlanet = new Assist(assist.center(), assist.velocity(), assist.omega(),
                assist.radius() * 4);
            // With the radius quadrupled, the weight stays 1 out to 8 original radii, so the step
            // follows the body completely.
            return assisted(EMPTY, position, net.minecraft.world.phys.Vec3.ZERO, propulsion,
                starSeconds, tickSeconds, actualPlanet);
        }
        return assisted(field, position, drift, propulsion, starSeconds, tickSeconds, assist);
    }

    public record Step(net.minecraft.world.phys.Vec3 drift,
                       net.minecraft.world.phys.Vec3 velocity,
                       net.minecraft.world.phys.Vec3 displacement) {}

    /**
     * Validates the same tick range as step and requires a finite velocity. There is no gravity,
     * so drift is zero and displacement is velocity × tick.
     */
    public static Step building(net.minecraft.world.phys.Vec3 velocity, double tickSeconds) {
        if (!Double.isFinite(tickSeconds) || tickSeconds < 0 || tickSeconds > 1
            || !Double.isFinite(velocity.lengthSqr())) {
            throw new IllegalArgumentException("Invalid build flight step");
        }
        return new Step(net.minecraft.world.phys.Vec3.ZERO, velocity, velocity.scale(tickSeconds));
    }

    /** Capture smoothly returns displacement to the locally co-moving orbit-matched frame. */
    public record Assist(net.minecraft.world.phys.Vec3 center,
                         net.minecraft.world.phys.Vec3 velocity,
                         net.minecraft.world.phys.Vec3 omega, double radius) {
        public double weight(net.minecraft.world.phys.Vec3 position) {
            return PoweredOrbit.assistWeight(position.distanceTo(center) / radius);
        }
    }
    public static double assistWeight(double radiiFromCenter) {
        // Weight is 1 within 2 radii, 0 beyond 8, and smoothstepped in between. For example, 5
        // radii gives raw 0.5 and weight 0.5.
        double raw = Math.clamp((radiiFromCenter - 2) / 6, 0, 1);
        return 1 - raw * raw * (3 - 2 * raw);
    }

    public static Step assisted(OrbitalField field, net.minecraft.world.phys.Vec3 position,
                                net.minecraft.world.phys.Vec3 drift,
                                net.minecraft.world.phys.Vec3 propulsion, double starSeconds,
                                double tickSeconds, Assist assist) {
        var base = step(field, position, drift, propulsion, starSeconds, tickSeconds);
        if (assist == null) return base;
        // Takes the smaller weight of the current position and the propulsion-advanced position,
        // so moving outward weakens the capture on this tick.
        double w = Math.min(assist.weight(position), assistWeight(position.subtract(assist.center)
            .add(propulsion.scale(tickSeconds)).length() / assist.radius));
        if (w == 0) return base;
        net.minecraft.world.phys.Vec3 radial = position.subtract(assist.center);
        // The rotation angle is the magnitude of omega times the tick length.
        double seconds = assist.omega.length() * tickSeconds;
        var axis = OrbitalField.unit(assist.omega);
        // Rotates the offset from the centre about omega's axis to carry the craft around with the
        // body. No rotation is applied when the angle is zero.
        var matchedRadial = seconds == 0 ? radial : UniverseTravel.rotate(
            new org.joml.Quaterniond().rotationAxis(seconds, axis.x, axis.y, axis.z), radial);
        var matchedPosition = matchedRadial.add(propulsion.scale(tickSeconds));
        // Rigid-body velocity at that point: the body's velocity plus omega × offset.
        var matchedDrift = assist.velocity.add(assist.omega.cross(matchedPosition));
        // Displacement is the body's translation, plus the rotation's change in offset, plus
        // propulsion.
        var matchedDisplacement = assist.velocity.scale(tickSeconds).add(matchedRadial.subtract(radial))
            .add(propulsion.scale(tickSeconds));
        // Drift and displacement move linearly from the free result (w = 0) to the co-moving one
        // (w = 1). Velocity is again drift plus propulsion.
        var drift2 = base.drift.lerp(matchedDrift, w);
        return new Step(drift2, drift2.add(propulsion),
            base.displacement.lerp(matchedDisplacement, w));
    }

    public static Step step(OrbitalField field, net.minecraft.world.phys.Vec3 position,
                            net.minecraft.world.phys.Vec3 drift,
                            net.minecraft.world.phys.Vec3 propulsion, double starSeconds,
                            double tickSeconds) {
        // Rejects non-finite ticks and ticks outside 0..1 seconds.
        if (!Double.isFinite(tickSeconds) || tickSeconds < 0 || tickSeconds > 1) {
            throw new IllegalArgumentException("Invalid flight step");
        }
        var displacement = net.minecraft.world.phys.Vec3.ZERO;
        // Kick-drift-kick sub-steps of at most 0.0125 s.
        int segments = Math.max(1, (int)Math.ceil(tickSeconds / 0.0125));
        // For example, 0.05 s gives 4 sub-steps of 0.0125 s, and 0.03 s gives 3 of 0.01 s.
        double dt = tickSeconds / segments;
        for (int i = 0; i < segments; i++) {
            // Half kick using the acceleration at the sub-step's start position and start time.
            var halfDrift = drift.add(field.acceleration(position.add(displacement),
                starSeconds + i * dt).scale(dt * .5));
            // Propulsion moves the craft but is never added into drift, so drift holds only the
            // gravitational velocity.
            displacement = displacement.add(halfDrift.add(propulsion).scale(dt));
            // Second half kick at the new position and the sub-step's end time.
            drift = halfDrift.add(field.acceleration(position.add(displacement),
                starSeconds + (i + 1) * dt).scale(dt * .5));
        }
        return new Step(drift, drift.add(propulsion), displacement);
    }
    private PoweredOrbit() {}
}
