// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.ForceGroup: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

/** A named kind of force (propulsion, drag, ...) whose totals are kept apart. */
public class ForceGroup {
}
