// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.ForceTotal: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

public class ForceTotal {
}
